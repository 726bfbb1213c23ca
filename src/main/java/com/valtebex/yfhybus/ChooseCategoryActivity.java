/*
 * Shows a list of categories loaded from the backend and returns the tapped one to the caller as
 * an activity result. onCreate calls initComponent, which reads the "type" and "sort" extras,
 * queues a loading message and starts getCategoryList. Background threads fill mCategoryList and
 * post numeric codes to mHandler on the main thread, which closes the progress dialog and either
 * binds the adapter or shows a toast. mSort picks both which list is fetched and the adapter mode,
 * while mType picks the title and whether an "all" row is added first.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.CategoryAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.DishCategoryList;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

import java.util.ArrayList;
import java.util.List;

public class ChooseCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	private ListView mListView;
	/**
	 * Written by the worker thread and read by the adapter once code 11113 arrives, so rows appear
	 * only after the whole fetch finishes.
	 */
	private List<BaseEntity> mCategoryList = new ArrayList<BaseEntity>();
	private CategoryAdapter mAdapter;
	/**
	 * From the "type" extra: 0 gives the category title and an extra "all" row, and any other
	 * value gives the switch_shop title with no extra row.
	 */
	private int mType;
	/**
	 * 0 fetches getShopCategoryList and builds the adapter in mode 0; any other value fetches
	 * getBaoDiangoryList.
	 */
	private int mSort = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		mContext = this;
		registerFinishReceiver();
		initComponent();
	}
	
	private void initComponent()
	{
		mType = getIntent().getIntExtra("type", 0);
	    String title;
	    if (mType == 0) {
	        title = mContext.getString(R.string.category);
	    } else {
	        title = mContext.getString(R.string.switch_shop);
	    }
		setTitleContent(R.drawable.back_btn, 0, title);
		mLeftBtn.setOnClickListener(this);
		mSort = getIntent().getIntExtra("sort", 0);
		mListView = (ListView)findViewById(R.id.search_list);
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(this);
        // Queuing the dialog message before the fetch thread starts puts it ahead of any result
        // message, so the dialog is always shown before a result code hides it.
        Message message = new Message();
        message.what = 11112;
        message.obj = mContext.getString(R.string.add_more_loading);
        mHandler.sendMessage(message);
		getCategoryList();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		Intent intent = new Intent();
		// Position indexes mCategoryList directly, so with type 0 position 0 returns the "all"
		// entry whose id is the empty string.
		intent.putExtra("category", mCategoryList.get(position));
		setResult(Activity.RESULT_OK, intent);
		finish();
    }

	@Override
    public void onClick(View v)
    {
	    switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;

            default:
                break;
        }
    }
	
	private void updateListView()
	{
	    if (mCategoryList != null)
	    {
	        // Only sort values 0 and 1 build a new adapter; any other value leaves mAdapter as it
	        // was before setAdapter runs.
	        if (mSort == 1) {
	            mAdapter = new CategoryAdapter(mContext, mCategoryList, 1);
	        } else if (mSort == 0) {
	            mAdapter = new CategoryAdapter(mContext, mCategoryList, 0);
	        }
	        mListView.setAdapter(mAdapter);
	    }
	}
	
	/**
	 * Created during field setup on the main thread, so it handles messages there. Codes: 11112
	 * shows the dialog, 11113 shows the list, 11306 means no network, 11307 means a timeout and
	 * 11818 means a load error.
	 */
	private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case 11112:
                showProgressDialog((String) msg.obj);
                break;

            case 11306:
                hideProgressDialog();
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;

            case 11818:
                hideProgressDialog();
                String error_Detail;
                error_Detail = (String) msg.obj;
                // The null-response path sends 11818 with no obj, so this falls back to the
                // load_error string.
                if (error_Detail == null || error_Detail.equals(""))
                {
                    error_Detail = mContext.getString(R.string.load_error);
                }
                Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                break;

            case 11307:
                hideProgressDialog();
                String time_Out = (String) msg.obj;
                if (time_Out == null || time_Out.equals(""))
                {
                    // Falls back to the timeout string when no text was attached.
                    time_Out = mContext.getString(R.string.timeout);
                }
                Toast.makeText(mContext, time_Out, Toast.LENGTH_LONG).show();
                break;
            case 11113:
                hideProgressDialog();
                updateListView();
                break;
            default:
                break;
            }
        }

    };

    /**
     * The outer thread checks the network and the inner thread runs the blocking fetch; both
     * report only through mHandler messages.
     */
    private void getCategoryList()
    {
        new Thread() {
            @Override
            public void run()
            {
                if (BusCommon.verifyNetwork(mContext))
                {
                    new Thread() {
                        public void run()
                        {
                            Message msg;
                            try {
                                DishCategoryList dishCategoryList;
                                if (mSort == 0) {
                                    dishCategoryList = BusCommon.getFimilarInfo()
                                          .getShopCategoryList();
                                } else {
                                    dishCategoryList = BusCommon.getFimilarInfo()
                                              .getBaoDiangoryList();
                                }
                                
                                if (dishCategoryList != null)
                                {
                                    // A state code of 0 means success. If the list in the response
                                    // is null, 11113 is still sent and the list shows no rows, not
                                    // even "all".
                                    if (dishCategoryList.mState != null && dishCategoryList.mState.code == 0)
                                    {
                                        if (dishCategoryList.mCategoryList != null)
                                        {
                                            if (mType == 0) {
                                                // For example, with type 0 and three categories from
                                                // the server the list holds four rows, with "all" at
                                                // position 0.
                                                mCategoryList.add(new BaseEntity("", mContext.getString(R.string.all)));
                                            }
                                            mCategoryList.addAll(dishCategoryList.mCategoryList);
                                        }
                                        mHandler.sendEmptyMessage(11113);
                                    } else
                                    {
                                        msg = new Message();
                                        msg.what = 11818;
                                        // The server's errorMsg is used when it is present and not
                                        // empty; otherwise load_error is sent.
                                        if (dishCategoryList.mState != null && dishCategoryList.mState.errorMsg!= null &&
                                                !dishCategoryList.mState.errorMsg.equals(""))
                                        {
                                            msg.obj = dishCategoryList.mState.errorMsg;
                                        } else
                                        {
                                            msg.obj = mContext.getString(R.string.load_error);
                                        }
                                        mHandler.sendMessage(msg);
                                    }
                                } else
                                {
                                    mHandler.sendEmptyMessage(11818);
                                }
                            } catch (BusException e) {
                                e.printStackTrace();
                                msg = new Message();
                                msg.what = 11307;
                                msg.obj = mContext.getString(R.string.timeout);
                                mHandler.sendMessage(msg);
                            }

                        }
                    }.start();
                } else
                {
                    // No request is made without a network; the handler hides the dialog and shows
                    // network_error.
                    mHandler.sendEmptyMessage(11306);
                }
            }
        }.start();
    }
}
