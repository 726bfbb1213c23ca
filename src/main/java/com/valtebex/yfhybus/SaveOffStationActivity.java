/*
 * Lets the user choose the stop where they want to get off a bus line, so that the app can remind
 * them one stop early. initComponent takes the stop list and the line from the launching Intent,
 * fills the header and binds the list. A stop tap stores that stop's beaconID and the previous
 * stop's beaconID in BusCommon, or clears both if the same stop is tapped again. The right button
 * clears both ids, and the back button sends a refresh broadcast before closing. After each change
 * the adapter is redrawn so the marked row matches BusCommon.
 */
package com.valtebex.yfhybus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.SaveStationAdapter;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineSite;
import com.valtebex.yfhybus.global.BusCommon;

import java.util.ArrayList;
import java.util.List;

public class SaveOffStationActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    private ListView                             mListView;                      // 数据列表
    private String                               mSelectSiteID     = "";         // 选择的站点id
    private int                                  pos               = -1;
    /**
     * Starts empty rather than null, so the adapter can still be built when no stop list extra was
     * passed.
     */
    private List<BusLineSite>                    mBusSiteList      = new ArrayList<BusLineSite>();
    private BusLine                              mBusLine;
    private TextView                             mStartEndSite;
    private TextView                             mStartEndTime;
    private SaveStationAdapter                   mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_off_station_layout);
        mContext = this;
        initComponent();
    }

    /**
     * 初始化控件
     */
    private void initComponent()
    {
        if(getIntent().getSerializableExtra("busSiteList") != null)
        {
            // The extra is cast unchecked to a list of stops and copied into the existing list.
            mBusSiteList.addAll((List<BusLineSite>)getIntent().getSerializableExtra("busSiteList"));
        }
        if(getIntent().getSerializableExtra("busLine") != null)
        {
            mBusLine = (BusLine)getIntent().getSerializableExtra("busLine");
        }
        setRightText(R.drawable.back_btn, "取消提醒", "选择下车站");
        mLeftBtn.setOnClickListener(this);
        // The right text button, labelled for cancelling the reminder, is handled in onClick.
        mRightTextBtn.setOnClickListener(this);
        mStartEndSite = (TextView)findViewById(R.id.start_end_site);
        mStartEndTime = (TextView)findViewById(R.id.start_end_time);
        mListView = (ListView)findViewById(R.id.list);
        mListView.setDivider(null);
        mListView.setBackground(null);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        if(mBusSiteList != null)
        {
            mAdapter = new SaveStationAdapter(mContext, mBusSiteList);
            mListView.setAdapter(mAdapter);
        }
        if(mBusLine != null)
        {
            // The route line appears only when a start name exists; the end name is appended as
            // is.
            if(!TextUtils.isEmpty(mBusLine.startSiteName))
                mStartEndSite.setText(mBusLine.startSiteName + "→" + mBusLine.overSiteName);
            // Each part is appended only if it is present. For example, times "06:00" and "22:00"
            // and fare "2" give first_bus+"06:00 "+end_bus+"22:00 "+price+"2"+yuan. If the start
            // time is empty, the text begins with a space.
            String startEndTime = "";
            if(!TextUtils.isEmpty(mBusLine.startTime))
                startEndTime = startEndTime + mContext.getString(R.string.first_bus) + mBusLine.startTime;
            if(!TextUtils.isEmpty(mBusLine.overTime))
                startEndTime = startEndTime + " " + mContext.getString(R.string.end_bus) + mBusLine.overTime;
            if(!TextUtils.isEmpty(mBusLine.lineMoney))
                startEndTime = startEndTime + " " + mContext.getString(R.string.price) + mBusLine.lineMoney
                        + mContext.getString(R.string.yuan);
            mStartEndTime.setText(startEndTime);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // The back button always sends the refresh broadcast. The confirmation toast appears
            // only when a drop-off stop is set.
            case R.id.left_btn:
                if(!TextUtils.isEmpty(BusCommon.getStationNotify()))
                {
                    Toast.makeText(mContext, "选择站点成功,程序会提前一站提醒你", Toast.LENGTH_LONG).show();
                }
                // The broadcast carries no extras, so a receiver has to read the chosen stop from
                // BusCommon itself.
                mContext.sendBroadcast(new Intent("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_OFF_BUS"));
                finish();
                break;
            case R.id.right_text_btn:
                // With no reminder set, this button does nothing and gives no feedback.
                if(!TextUtils.isEmpty(BusCommon.getStationNotify()))
                {
                    BusCommon.setStationNotify("");
                    BusCommon.setPreSiteId("");
                    Toast.makeText(mContext, "已取消下车提醒功能", Toast.LENGTH_LONG).show();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Ignores rows past the end of the stop list. With an empty list the bound is -1, so no
        // tap is handled.
        if(position <= mBusSiteList.size() - 1)
        {
            // The first stop is refused because it has no previous stop, and position - 1 would be
            // -1 at the pre-site lookup below.
            if(position == 0)
            {
                Toast.makeText(mContext, "不能选择起始站为下车站", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Tapping the stop that is already stored turns the reminder off, which makes each
                // row a toggle.
                if(BusCommon.getStationNotify().equals(mBusSiteList.get(position).beaconID))
                {
                    BusCommon.setStationNotify("");
                    BusCommon.setPreSiteId("");
                }
                else
                {
                    // Example: tapping position 3 stores stop 3's beaconID as the drop-off and
                    // stop 2's as the pre-site. That pair is what lets the reminder fire one stop
                    // early.
                    BusCommon.setStationNotify(mBusSiteList.get(position).beaconID);
                    BusCommon.setPreSiteId(mBusSiteList.get(position - 1).beaconID);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
