/*
 * Lets the user pick a bus line, then a direction, then a station, each from a bottom-anchored
 * list dialog filled from the local SQLite line and site tables. It then fetches the buses
 * approaching that station and opens the detail screen. Each pick clears the fields after it, and
 * each later dialog refuses to open until the field before it has text. The chosen direction sets
 * lineId, which drives both the station query and the search; the station name is mapped back to a
 * beacon ID only when the search starts. Network work runs on a plain thread and reports back
 * through mHandler messages that show or hide the progress dialog and toast errors.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.BusSiteTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.adapter.BaseEntityAdapter;
import com.valtebex.yfhybus.adapter.BusSearchAdapter;
import com.valtebex.yfhybus.adapter.BusSearchLineAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineNear;
import com.valtebex.yfhybus.entity.BusLineNearList;
import com.valtebex.yfhybus.entity.BusLineSite;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

import java.util.ArrayList;
import java.util.List;

public class BusSearchActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener
{
	public SharedPreferences mPreferences;
	private LinearLayout mLinelayout,mDirLayout,mStationLayout;
	private RelativeLayout mRootLayout;
	private TextView mLineText,mDirText,mStationText;
	private Button mSearchBtn;
	private List<String> mSiteNames=new ArrayList<String>();
	/**
	 * Line ID of the chosen direction. It is set from the incoming BusLine or from the direction
	 * dialog, never from the line dialog, and is read by the station query and the search.
	 */
	private String lineId="";
	/**
	 * Filled when the line field is tapped; if that query throws, it keeps its previous contents.
	 */
	private List<BusLine> mBusLineList = new ArrayList<BusLine>();
	/**
	 * Sites of lineId as last loaded when the station dialog opened; the search looks up the
	 * beacon ID here.
	 */
	private List<BusLineSite> mBusSiteList = new ArrayList<BusLineSite>();
	private BusLine mBusLine;
	private String mBeaconName;
	private String mOldPwd,mPwd;
	private User user;
	/**
	 * Rows of the direction dialog, rebuilt in place on each opening so the adapter and the click
	 * listener read the same list.
	 */
	List<BaseEntity> baseEntities=new ArrayList<BaseEntity>();
	/**
	 * Beacon ID of the matched station, passed to searchNearBus.
	 */
	private String siteID="";
	/**
	 * City key that filters both line queries.
	 */
	private String cityID="";
	/**
	 * Name of the chosen line; the direction dialog queries every line in the city sharing this
	 * name.
	 */
	private String lineName="";
	/**
	 * Station name picked in the dialog. It is not reset when the line or direction changes, but
	 * the station text is, so a search is blocked until a fresh pick.
	 */
	private String mSiteName="";
	private int mDir=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_search);
		mContext=this;
		registerFinishReceiver();
		initComponent();
	}
	private void initComponent() {
		user = BusCommon.getLoginResult(mContext);
		setTitleContent(R.drawable.back_btn,0,mContext.getString(R.string.query));
		mLeftBtn.setOnClickListener(this);

		// A missing key falls back to a fixed default city string.
		SharedPreferences preferences = getSharedPreferences("selected_city_shared", Activity.MODE_PRIVATE);
		cityID = preferences.getString("selected_city", "成都市");

		mSearchBtn = (Button) findViewById(R.id.search);
		mSearchBtn.setOnClickListener(this);
		mLinelayout = (LinearLayout) this.findViewById(R.id.line_layout);
		mLinelayout.setOnClickListener(this);

		mDirLayout = (LinearLayout) this.findViewById(R.id.dir_layout);
		mDirLayout.setOnClickListener(this);
		mStationLayout = (LinearLayout) this.findViewById(R.id.station_layout);
		mStationLayout.setOnClickListener(this);

		mLineText = (TextView) findViewById(R.id.line);
		mDirText = (TextView) findViewById(R.id.dir);
		mStationText = (TextView) findViewById(R.id.station);

		// When started with a BusLine extra, line and direction are prefilled and lineId is set,
		// so the user can go straight to the station dialog.
		if(getIntent().getSerializableExtra("busLine")!=null) {
			mBusLine = (BusLine) getIntent().getSerializableExtra("busLine");
			mLineText.setText(mBusLine.lineName);
			lineName=mBusLine.lineName;
			mDirText.setText(mBusLine.startSiteName + "→" + mBusLine.overSiteName);
			lineId=mBusLine.lineID;
		}
		
	}
	@Override
	protected void onDestroy() {
		// Dismisses any progress dialog still showing before the window goes away.
		hideProgressDialog();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// On key press the back key sets RESULT_FINISH for the caller and finishes, consuming the
		// event; the title back button only finishes, without setting a result.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			setResult(LoginActivity.RESULT_FINISH);
			finish();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * The window token comes from the focused view, so nothing is hidden when no view has focus.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Created on the activity's thread, so the worker thread in searchNearBus posts UI changes
	 * here instead of touching views itself.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				// show the progress dialog with the given text
				case 11112:
				{
					String dialogMsg=(String)msg.obj;
					showProgressDialog(dialogMsg);
					break;
				}
				// Sent by the worker on success, just before the detail screen starts.
				case 11113:
				{
					hideProgressDialog();
					break;
				}
				// Sent when no network is available, so no request was made.
				case 11306:
				{
					hideProgressDialog();
					Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					break;
				}
				case 11307:
				{
					hideProgressDialog();
					String message = (String) msg.obj;
					// A null or empty text falls back to the timeout string.
					if(message==null||message.equals("")){
						message=mContext.getString(R.string.timeout);
					}
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
					break;
				}
				// Sent when the reply has no state or a nonzero code; shows the server's error
				// text if any, otherwise a generic load error.
				case 11818:
				{
					hideProgressDialog();
					String error_Detail = (String) msg.obj;
					if(error_Detail!=null && !error_Detail.equals("")){
						Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
					}
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		// A readable database is opened on every click, even the back button, and each case builds
		// its table helper on it.
		SQLiteDatabase db = DBHelper.getInstance(mContext).getReadableDatabase();
		switch(v.getId())
		{
			case R.id.left_btn:
			{
				finish();
				break;
			}
			case R.id.line_layout:
			{
				try {
					BusLineTable busLineTable = new BusLineTable(db);

					// If the query throws, the dialog shows the list from the last successful
					// query, which starts empty.
					mBusLineList = busLineTable.queryAll(cityID);
				} catch (Exception e) {
					e.printStackTrace();

				}
				showBusLineDialog(mContext,mBusLineList);
				break;
			}
			case  R.id.dir_layout:
			{
				// Checks the displayed text, so a line prefilled from the intent also counts.
				if (TextUtils.isEmpty(mLineText.getText().toString().trim()))
				{
					Toast.makeText(mContext,mContext.getString(R.string.please_input_busline_first), Toast.LENGTH_SHORT).show();
					return;
				}
				List<BusLine> sameNameLines = new ArrayList<BusLine>();
				BusLineTable busLineTable = new BusLineTable(db);
				// Each line sharing the chosen name stands for one direction.
				sameNameLines= busLineTable.queryByLineName(cityID,lineName);

				// A null result opens no dialog.
				if(sameNameLines!=null) {
					showBusDirDialog(mContext, sameNameLines);
				}
				break;
			}

			case R.id.station_layout:
			{
				if (TextUtils.isEmpty(mDirText.getText().toString().trim()))
				{
					Toast.makeText(mContext,mContext.getString(R.string.please_input_busdir_first), Toast.LENGTH_SHORT).show();
					return;
				}
				// 查询线路的站点
				try {
					BusSiteTable busSiteTable= new BusSiteTable(db);
					// Loads the forward sites of whatever lineId the current direction set.
					mBusSiteList = busSiteTable.queryOneLineForward(lineId);
					// Clearing first keeps repeated openings from appending duplicates; if the
					// query above throws, this is skipped and the previous names are shown.
					if (mSiteNames!= null)
					{
						mSiteNames.clear();
					}
					// Sites with empty names are left out of the dialog.
					for (int i = 0; i < mBusSiteList.size(); i++)
					{
						if (!TextUtils.isEmpty(mBusSiteList.get(i).siteName))
						{
							mSiteNames.add(mBusSiteList.get(i).siteName);
						}	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showBusSiteDialog(mContext, mSiteNames);

				break;
			}
			case R.id.search:
			{
				if (TextUtils.isEmpty(mStationText.getText().toString().trim()))
				{
					Toast.makeText(mContext,mContext.getString(R.string.please_input_busstation_first), Toast.LENGTH_SHORT).show();
					return;
				}
				// The station is matched by name, not by the dialog position, because mSiteNames
				// skips sites with empty names and so its indices can differ from mBusSiteList. If
				// no site in the last loaded list matches, siteID keeps whatever value it held
				// before.
				for(int i=0;i<mBusSiteList.size();i++){

					if(mSiteName.equals(mBusSiteList.get(i).siteName)){
						siteID=mBusSiteList.get(i).beaconID;
						break;
					}
				}
				// The progress dialog goes up before the thread starts; the worker hides it
				// through 11113, 11307 or 11818.
				Message signMessage = new Message();
				signMessage.obj=mContext.getResources().getString(R.string.add_more_loading);
				signMessage.what = 11112;
				mHandler.sendMessage(signMessage);
				// The direction argument is passed as an empty string.
				searchNearBus(lineId,"",siteID);
				break;

			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On touch down the keyboard is hidden from the focused view, and the event is then passed
		// on to onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	

	
	//---------------------------选择线路------------------------------ 

		private void showBusLineDialog(final Context context,final List<BusLine> busLineList) {
			
			// Choosing a line sets its text and name and clears direction and station, since those
			// belong to the old line; lineId only changes once a direction is picked.
			final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
			LayoutInflater inflater = (LayoutInflater) context
				    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
				    R.layout.bus_search_list_dialog, null);
			// The minimum width is far larger than any screen, so the list spreads over the full
			// width the dialog allows.
			layout.setMinimumWidth(10000);
			
			ListView listView = (ListView) layout.findViewById(R.id.lv_weibo);		
			listView.setCacheColorHint(0);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					dlg.dismiss();
					if (busLineList.get(position)!= null)
					{
						mBusLine=busLineList.get(position);
						mLineText.setText(mBusLine.lineName);
						lineName=mBusLine.lineName;
						mDirText.setText("");
						mStationText.setText("");
					}
				}
			});
			
			BusSearchLineAdapter adapter = new BusSearchLineAdapter(mContext, busLineList);
			listView.setAdapter(adapter);
			
			Button cancelBtn = (Button)layout.findViewById(R.id.cancelbtn);
			cancelBtn.setText(mContext.getString(R.string.cancel));
			// With the cancel button hidden, the sheet closes by back or by a touch outside, both
			// enabled below.
			cancelBtn.setVisibility(View.GONE);
			
			Window w = dlg.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = 0;
			lp.y = -1000;
			// Bottom gravity anchors the sheet to the bottom edge of the screen.
			lp.gravity = Gravity.BOTTOM;
			dlg.onWindowAttributesChanged(lp);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setCancelable(true);
			dlg.setContentView(layout);
			dlg.show();
		}
	

	 //---------------------------选择站点------------------------------
		private void showBusSiteDialog(final Context context,final List<String> siteNames) {
			// Positions index siteNames, which is mSiteNames, so the click reads the same list the
			// adapter shows.
			final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.bus_search_list_dialog, null);
			layout.setMinimumWidth(10000);

			ListView listView = (ListView) layout.findViewById(R.id.lv_weibo);
			listView.setCacheColorHint(0);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					dlg.dismiss();
					if (siteNames.get(position) != null) {
						mStationText.setText(siteNames.get(position));
						// Kept for the name lookup that the search performs.
						mSiteName=siteNames.get(position);

					}
				}
			});

			BusSearchAdapter adapter = new BusSearchAdapter(mContext, siteNames);
			listView.setAdapter(adapter);

			Button cancelBtn = (Button)layout.findViewById(R.id.cancelbtn);
			cancelBtn.setText(mContext.getString(R.string.cancel));
			cancelBtn.setVisibility(View.GONE);

			Window w = dlg.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = 0;
			lp.y = -1000;
			lp.gravity = Gravity.BOTTOM;
			dlg.onWindowAttributesChanged(lp);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setCancelable(true);
			dlg.setContentView(layout);
			dlg.show();

		}


	//---------------------------选择方向------------------------------
	private void showBusDirDialog(final Context context,final List<BusLine> sameNameLines) {
		// For lines A→B and B→A sharing one name, this builds two rows, each carrying its own
		// lineID and its arrow label.
		if (baseEntities != null) {
			baseEntities.clear();
		}
		for (int i=0;i<sameNameLines.size();i++){

				baseEntities.add(new BaseEntity(sameNameLines.get(i).lineID,sameNameLines.get(i).startSiteName + "→" + sameNameLines.get(i).overSiteName));

		}
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.bus_search_list_dialog, null);
		layout.setMinimumWidth(10000);

		ListView listView = (ListView) layout.findViewById(R.id.lv_weibo);
		listView.setCacheColorHint(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
				dlg.dismiss();
				// Picking a direction switches lineId to that line and clears the station, since
				// its sites differ.
				if (baseEntities.get(position).id != null) {
					mDirText.setText(baseEntities.get(position).name);
					lineId = baseEntities.get(position).id;
					mStationText.setText("");

				}
			}
		});

		BaseEntityAdapter adapter = new BaseEntityAdapter(mContext, baseEntities);
		listView.setAdapter(adapter);

		Button cancelBtn = (Button)layout.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setVisibility(View.GONE);

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();

	}

	/**
	 * 查询附近的车
	 * */
	private void searchNearBus(final String lineid,String dir,final String siteid){
		// The buses coming to that station of that line; the detail screen then shows them from
		// that station, as when a stop is tapped there. The first bus also tells whether the user
		// collected the line.
		if (BusCommon.verifyNetwork(mContext)) {
			new Thread() {
				@Override
				public void run() {
					try {
						BusLineNearList busLineNearList = BusCommon.getFimilarInfo().getBusDetail(lineid, siteid);
						// A reply counts as success only with a state whose code is 0.
						if (busLineNearList != null && busLineNearList.mState != null && busLineNearList.mState.code == 0) {
							BusLineNear busLineNear = new BusLineNear();
							// With an empty bus list, a blank BusLineNear is still sent, carrying
							// only the two IDs set below.
							if (busLineNearList.mBusLineNearList != null && !busLineNearList.mBusLineNearList.isEmpty()) {
								busLineNear = busLineNearList.mBusLineNearList.get(0);
							}
							busLineNear.lineID = lineid;
							busLineNear.nowsiteID = siteid;
							// The progress dialog is hidden before the detail screen opens.
							mHandler.sendEmptyMessage(11113);
							Intent intent = new Intent(mContext, BusDetailActivity.class);
							intent.putExtra("busLineNear", busLineNear);
							intent.putExtra("refreshType", 1);
							startActivity(intent);
						} else {
							Message msg = new Message();
							msg.what = 11818;
							// errorMsg may be null, in which case the handler falls back to its
							// generic message.
							if (busLineNearList != null && busLineNearList.mState != null) {
								msg.obj = busLineNearList.mState.errorMsg;
							}
							mHandler.sendMessage(msg);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 11307;
						msg.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11306);
		}
	}

}
