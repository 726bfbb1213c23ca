/*
 * Shows a selectable list of bus cities read from a local SQLite table, under a header row holding
 * the current city name kept in BusCommon. Text typed in the search box filters the cities by
 * substring into a second list, which then replaces the list's adapter. Picking a city, from the
 * list or from the header, broadcasts it, stores its cityID under "selected_city" and closes the
 * screen. A location fix is reverse-geocoded through mSearch, and the resulting city is saved and
 * broadcast. A receiver for ACTION_REFRESH_CITY then rewrites the header from BusCommon, while
 * background status reaches the UI as numbered messages on mHandler.
 */
package com.valtebex.yfhybus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valtebex.yfhybus.DB.BusCityTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.adapter.BusCityAdapter;
import com.valtebex.yfhybus.adapter.LevelAdapter;
import com.valtebex.yfhybus.entity.BusCity;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类名称：BusCitySelect
 * 
 * 类描述：公交城市列表
 * 
 */
public class BusCitySelect extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private MyPullToRefreshListView mContainer;
    private StringsApp mApp;
    private TextView mPresentCity;
    private EditText mContentEdit;
    private MapController mMapController;
    private MKSearch mSearch;
    private SharedPreferences sharedPreferences;

    // 定位相关
    private LocationClient mLocClient;
    private MKSearch nSearch;
    public MyLocationListenner mMyListener = new MyLocationListenner();
    private int mZoomLevel = 20;
    private View mHeaderView;

    private BusCityAdapter mAdapter;
    private LinearLayout mFootView;
    private boolean mNoMore = true;
    /**
     * Full city list from the database. It stays empty if the query throws, and both onItemClick
     * and the header click search it.
     */
    private List<BusCity> mBusCityList = new ArrayList<BusCity>();
    private ListView mListView;
    /**
     * Filtered copy rebuilt on every edit of the search box. It is cleared and refilled in place,
     * never reassigned.
     */
    private List<BusCity> mSearchList = new ArrayList<BusCity>();
    /**
     * Request code that onActivityResult checks before refreshing mContainer.
     */
    private static final int PUBLISH_REFRESH = 54131;
    public static final String ACTION_REFRESH_CITY = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_CITY";

    /**
     * MyLocationListenner 实现百度地图的监听服务
     * 
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                if (mLocClient != null)
                    mLocClient.stop();
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // GeoPoint takes microdegrees, so a latitude of 30.5 becomes 30500000. The int
                // cast drops anything beyond six decimals.
                GeoPoint point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
                Toast.makeText(mContext, String.valueOf(location.getLatitude()), Toast.LENGTH_SHORT)
                        .show();
                // Starts the reverse geocode whose answer arrives later in onGetAddrResult, then
                // asks the handler to hide the progress dialog.
                getData(point);
                mHandler.sendEmptyMessage(11113);
            } else {
                if (mLocClient != null)
                    mLocClient.stop();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Set only after registerReceiver succeeds, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean mIsRegisterReceiver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_city_select_layout);

        mContext = BusCitySelect.this;

        // The receiver is registered before the views are built, so a refresh broadcast can arrive
        // while the header is already on screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_CITY);
        registerReceiver(mReceiver, filter);
        mIsRegisterReceiver = true;
        initComponent();
    }

    private void initComponent() {

        setRightText(R.drawable.back_btn, null, mContext.getString(R.string.select_city));
        // This private preference file holds both the located "city" and the chosen
        // "selected_city" ID.
        sharedPreferences = getSharedPreferences("selected_city_shared", MODE_PRIVATE);
        mLeftBtn.setOnClickListener(this);

        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.bus_city_select_headerview,
                null);
        // The header is inflated on its own and its text view is looked up on it, because the
        // header lives inside the list rather than in the activity layout.
        mPresentCity = (TextView)mHeaderView.findViewById(R.id.present_city_name);
        // An empty address leaves the header with its layout text, which is what the header click
        // later matches against city names.
        if (!TextUtils.isEmpty(BusCommon.getAddr())) {
            mPresentCity.setText(BusCommon.getAddr());
        }
        mContentEdit = (EditText)findViewById(R.id.searchcontent);

        mPresentCity.setOnClickListener(this);

        mListView = (ListView)findViewById(R.id.lv_weibo);
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        mContentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing is filtered while the city list is empty, so typing then leaves the list
                // unchanged.
                if (mBusCityList != null && mBusCityList.size() > 0) {
                    List<BusCity> tempList = new ArrayList<BusCity>();
                    // An empty query copies the whole list back. Otherwise matching is a
                    // case-sensitive substring test, so typing "an" keeps every city whose name
                    // contains "an".
                    if (s.toString() == null || s.toString().equals("")) {
                        tempList.addAll(mBusCityList);
                    } else {
                        for (int i = 0; i < mBusCityList.size(); i++) {
                            if (mBusCityList.get(i).cityName.contains(s.toString())) {
                                tempList.add(mBusCityList.get(i));
                            }
                        }
                    }
                    if (mSearchList != null) {
                        mSearchList.clear();
                    }
                    // tempList is built first, so mSearchList changes only once the new set of
                    // matches is complete.
                    mSearchList.addAll(tempList);
                    // 更新数据源
                    updateListView();
                }

            }
        });
        try {
            // If the query throws, mBusCityList keeps its earlier empty list, and the adapter is
            // still set up with no rows.
            SQLiteDatabase dbDatabase = DBHelper.getInstance(mContext).getReadableDatabase();
            BusCityTable busCityTable = new BusCityTable(dbDatabase);
            mBusCityList = busCityTable.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result from the query skips the adapter, leaving the list with neither header nor
        // rows.
        if (mBusCityList != null) {
            mAdapter = new BusCityAdapter(mContext, mBusCityList, mHandler);
            // The header is added only once. Because of it, list positions are shifted by one,
            // which onItemClick allows for by asking the list for the item at its position.
            if (mListView.getHeaderViewsCount() == 0) {

                mListView.addHeaderView(mHeaderView);
                // setAdapter follows addHeaderView so the list wraps the adapter together with the
                // header.
                mListView.setAdapter(mAdapter);
            }

        }
    }

    /**
     * 用户输入 时 更新数据源
     */
    private void updateListView() {
        // The list is shown only when the filter found something. An empty result leaves its
        // visibility as it was.
        if (mSearchList != null && mSearchList.size() != 0) {
            mListView.setVisibility(View.VISIBLE);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mSearchList != null) {
            // The replacement adapter gets no handler, unlike the first one. The header added
            // earlier stays in place, so positions are still shifted by one.
            mAdapter = new BusCityAdapter(mContext, mSearchList, null);
            mListView.setAdapter(mAdapter);
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The address is read from BusCommon rather than from the intent, so a sender must
            // update BusCommon before broadcasting.
            if (intent.getAction().equals(ACTION_REFRESH_CITY)) {

                mPresentCity.setText(BusCommon.getAddr());

            }
        }

    };

    public void getData(GeoPoint point) {

        // The call is asynchronous, and its result is delivered to onGetAddrResult in
        // mMySearchListener.
        mSearch.reverseGeocode(point);

    }

    /**
     * Only the address callback does any work; every other search result is ignored.
     */
    private MKSearchListener mMySearchListener = new MKSearchListener() {

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult result, int error) {

        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {

        }

        @Override
        public void onGetPoiResult(MKPoiResult result, int type, int error) {

        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int error) {

        }

        @Override
        public void onGetAddrResult(MKAddrInfo info, int error) {
            // A missing or empty formatted address skips the update entirely, even when a city
            // component is present.
            if (info != null && info.strAddr != null && !info.strAddr.equals("")) {
                String city = info.addressComponents.city;
                BusCommon.setCurrentAddr(city);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // String.valueOf stores the text "null" when the city component is null.
                editor.putString("city", String.valueOf(city));
                editor.commit();
                Toast.makeText(mContext, info.addressComponents.city, Toast.LENGTH_SHORT).show();
                // Receivers of this action can read the new city from BusCommon or from the "city"
                // preference, both of which are written just above.
                mContext.sendBroadcast(new Intent(
                        "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_BUS_LIST"));
            }
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This branch runs only while mNoMore is false. It hands the footer view to the handler
        // under code 11105 to load more rows.
        if (position == mBusCityList.size() && !mNoMore) {

            if (mFootView != null) {
                Message message = new Message();
                message.what = 11105;
                message.obj = mFootView;
                mHandler.sendMessage(message);
            }
        } else if (position > 0 && position <= mBusCityList.size()) {
            // position 0 is the header view
            Intent busintent = new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_CITY_BUS");
            // Position 1 is the first city, which the list maps to the adapter's item 0. After
            // filtering, the item comes from mSearchList, while the bound above still uses the
            // full list's size.
            busintent.putExtra("busCity", (BusCity) parent.getItemAtPosition(position));
            mContext.sendBroadcast(busintent);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // commit writes the ID synchronously, so it is stored before the activity finishes.
            editor.putString("selected_city", ((BusCity) parent.getItemAtPosition(position)).cityID);
            editor.commit();
            finish();
        }

    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 11106 resets the load-more footer, 11306 and 11307 report network failures, and
            // 11818 reports a load failure. 11112 shows a progress dialog with the text in obj,
            // and 11113 hides it.
            switch (msg.what) {
                case 11106:

                    if (mFootView != null) {
                        ProgressBar progressBar = (ProgressBar)mFootView
                                .findViewById(R.id.hometab_addmore_progressbar);
                        progressBar.setVisibility(View.GONE);
                        TextView moreView = (TextView)mFootView.findViewById(R.id.hometab_footer_text);
                        moreView.setText(R.string.add_more);
                    }
                    // The footer text just reset to "add more" is overwritten here according to
                    // mNoMore.
                    if (mNoMore) {
                        TextView textView = (TextView)mFootView
                                .findViewById(R.id.hometab_footer_text);
                        textView.setText(mContext.getString(R.string.no_more_data));
                    } else {
                        TextView textView = (TextView)mFootView
                                .findViewById(R.id.hometab_footer_text);
                        textView.setText(mContext.getString(R.string.add_more));
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 11306:
                    hideProgressDialog();
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                case 11307:
                    hideProgressDialog();
                    String errorMsg = (String)msg.obj;
                    // A missing or empty message falls back to the timeout text.
                    if (errorMsg == null || errorMsg.equals("")) {
                        errorMsg = mContext.getString(R.string.timeout);
                    }
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                    break;
                case 11818:
                    hideProgressDialog();
                    String tipString = (String)msg.obj;
                    // The same fallback pattern applies here, using the generic load-error text.
                    if (tipString == null || tipString.equals("")) {
                        Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, tipString, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 11112:
                    String loadMsg = (String)msg.obj;
                    showProgressDialog(loadMsg);
                    break;
                case 11113:
                    hideProgressDialog();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_btn:
                showMoreDialog(mContext);
                break;
            case R.id.left_btn:
                finish();

                break;
            case R.id.present_city_name:
                // The header may carry a "市" suffix that the stored names lack, so "X市" matches a
                // city named X as well as an exact name.
                String name = mPresentCity.getText().toString().trim();
                for (int i = 0; i < mBusCityList.size(); i++) {
                    if (mBusCityList.get(i).cityName.equals(name)
                            || name.equals(mBusCityList.get(i).cityName + "市")) {
                        // This repeats the list-click path: broadcast the city, store its cityID,
                        // then finish, returning so the toast below is skipped.
                        Intent busintent = new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_CITY_BUS");
                        busintent.putExtra("busCity", mBusCityList.get(i));
                        mContext.sendBroadcast(busintent);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("selected_city", mBusCityList.get(i).cityID);
                        editor.commit();
                        finish();
                        return;
                    }
                }
                // Reached only when no city matched; the screen stays open.
                Toast.makeText(mContext, "该城市暂未开通，无法使用", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBusCityList != null) {
            for (int i = 0; i < mBusCityList.size(); i++) {
            }
        }

        // The flag keeps unregisterReceiver from being called for a receiver that was never
        // registered.
        if (mIsRegisterReceiver) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PUBLISH_REFRESH:
                if (resultCode == RESULT_OK) {
                    // Only a successful return for PUBLISH_REFRESH triggers the refresh; other
                    // results are ignored.
                    mContainer.clickrefresh();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 显示更多对话框
     * 
     * @param context
     */

    private void showMoreDialog(Context context) {
        final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
        LinearLayout layout = (LinearLayout)((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.friend_list_dialog, null);
        // A minimum width far wider than any screen makes the sheet stretch across the full width
        // the dialog allows.
        layout.setMinimumWidth(10000);
        ListView listView = (ListView)layout.findViewById(R.id.lv_weibo);
        listView.setCacheColorHint(0);
        // The option labels come from a string array resource, and LevelAdapter renders one row
        // per entry.
        String[] levelArray = mContext.getResources().getStringArray(R.array.card_user_more);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Every option only closes the dialog; the chosen position is not used.
                dlg.dismiss();
            }

        });
        LevelAdapter adapter = new LevelAdapter(mContext, levelArray);
        listView.setAdapter(adapter);

        Button cancelBtn = (Button)layout.findViewById(R.id.cancelbtn);
        cancelBtn.setText(mContext.getString(R.string.cancel));
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();

            }
        });

        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Bottom gravity with no horizontal offset anchors the sheet to the lower edge of the
        // screen.
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        // The edited attributes are applied to the window before the content is set and the dialog
        // is shown.
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        dlg.setContentView(layout);
        dlg.show();
    }
}
