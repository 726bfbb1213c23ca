/*
 * Shows a bus payment screen for the line handed over in the launching Intent and submits the
 * payment on a background thread. A pay click queues a loading message, then submitBusPay runs the
 * network call on a worker thread. The worker stores the reply in busPayResult and reports back to
 * mHandler with a numeric message code. The handler runs on the main thread, hides the progress
 * dialog and either opens the result screen or shows a toast. Two bottom-sheet dialog builders
 * list bus lines or directions; picking a direction rewrites the direction and integral labels.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.adapter.BaseEntityAdapter;
import com.valtebex.yfhybus.adapter.BusSearchLineAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusPayResult;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

import java.util.ArrayList;
import java.util.List;

public class BusPayActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
	private TextView mBuslineText, mBusStationText, mIntegralText, mDirText;
	private Button mPayBtn;
   
	private List<BusLine> mBusLineList=new ArrayList<BusLine>();
	/**
	 * Refilled by showBusDirDialog and used as the backing list of its adapter, so item clicks
	 * index into it by position.
	 */
	List<BaseEntity> baseEntities = new ArrayList<BaseEntity>();
	/**
	 * lineId is set only when a direction is picked in the direction dialog; nowSiteID holds the
	 * Intent extra of the same name.
	 */
	private String lineId="", nowSiteID="";

	/**
	 * Stays null when the "busLine" extra is missing, which the pay click checks before
	 * submitting.
	 */
	private BusLine busLine;
	
	/**
	 * Written by the worker thread and read by the handler on message 11113, which the worker
	 * sends only after this field is assigned.
	 */
	private BusPayResult busPayResult;
 
	/**
	 * Built in a field initializer, so it is bound to the thread that constructs the activity.
	 * Codes: 11112 shows progress with obj as text, 11113 is success, 11307 is a request failure,
	 * 11306 is no network, 11818 is a rejected or empty reply.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 11112:
				showProgressDialog((String) msg.obj);
			break;
			// Passes the payment record to the result screen and finishes, so Back does not return
			// to this payment form.
			case 11113:
				hideProgressDialog();
				Toast.makeText(mContext, mContext.getString(R.string.pay_seccess), Toast.LENGTH_SHORT).show();
				 
				Intent reIntent = new Intent(mContext, BusPayResultActivity.class);
				reIntent.putExtra("busPayRecord", busPayResult.mBusPayRecord);
				startActivity(reIntent);
				finish(); 
			break;
			case 11307:
				hideProgressDialog();
				String message = (String) msg.obj;
				// A null or empty obj falls back to the timeout text.
				if (message == null || message.equals("")) {
					message = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			break;
			case 11306:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
			break;
			case 11818:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				// The worker sends 11818 without obj when the reply, its state or its errorMsg is
				// missing or empty, so the generic submit_failed text is shown.
				if(error_Detail == null||error_Detail.equals("")){
					Toast.makeText(mContext, R.string.submit_failed, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}
			break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_pay);
		// mContext must be set before initComponent, which reads it for strings and views.
		mContext = this;
		registerFinishReceiver();
		initComponent();
	}
	
	private void initComponent(){
		getSharedPreferences("selected_city_shared", MODE_PRIVATE);
		setRightText(R.drawable.back_btn, mContext.getString(R.string.pay_record),mContext.getString(R.string.bus_pay));
		
		// mLeftBtn and mRightTextBtn are inherited fields; their clicks land in onClick below.
		mLeftBtn.setOnClickListener(this);
		mRightTextBtn.setOnClickListener(this);
		
		mPayBtn=(Button) findViewById(R.id.pay);
		mPayBtn.setOnClickListener(this);

		 mBuslineText=(TextView)findViewById(R.id.busline);
		 mBusStationText=(TextView)findViewById(R.id.busstation);
		 mIntegralText=(TextView)findViewById(R.id.integral);
		 mDirText=(TextView)findViewById(R.id.busdir);
		 
		 //接收参数
		 busLine = (BusLine) getIntent().getSerializableExtra("busLine");
		 // Any missing extra leaves the matching label with its layout text.
		 mBusStationText.setText(getIntent().getStringExtra("nowStation"));
		 nowSiteID = getIntent().getStringExtra("nowSiteID");
		 if(busLine!=null){
			 if(!TextUtils.isEmpty(busLine.lineName)){
				 // Example: lineName "12" shows "12路", and lineIntegral "5" shows the
				 // require_consume text followed by "5分".
				 mBuslineText.setText(busLine.lineName+"路");
			 }
			 if(!TextUtils.isEmpty(busLine.startSiteName)&&!TextUtils.isEmpty(busLine.overSiteName)){
				 mDirText.setText(busLine.startSiteName+" 开往 "+busLine.overSiteName);
			 }
			 if(!TextUtils.isEmpty(busLine.lineIntegral)){
				 mIntegralText.setText(mContext.getString(R.string.require_consume)+busLine.lineIntegral+"分");
			 }
		 }
	}
	
 
	@Override
	protected void onDestroy() {
		 // Dismissed here so no progress dialog is left showing once the activity is destroyed.
		 hideProgressDialog();
	     System.gc();
		super.onDestroy();
	}
	
	public void hideKeyboard(Activity activity){
		InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing is hidden when no view has focus, because there is no window token to pass.
		if(inputManager != null && activity.getCurrentFocus() != null){
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
		}
		
	}

	@Override
	public void onClick(View v) {
		DBHelper.getInstance(mContext).getReadableDatabase();
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_text_btn:
			Intent reIntent = new Intent(mContext, BusPayRecordActivity.class);
			startActivity(reIntent);
			break;
			
		case R.id.pay:
			// Paying needs a line with a non-empty lineID; otherwise only a toast is shown and
			// nothing is sent.
			if(busLine == null || TextUtils.isEmpty(busLine.lineID)){
				Toast.makeText(mContext, mContext.getString(R.string.please_input_busline_first), Toast.LENGTH_SHORT).show();
			}else{
				Message message=new Message();
				message.obj = mContext.getResources().getString(R.string.add_more_loading);
				message.what = 11112;
				// Queued before the worker starts, so the progress dialog is handled before any
				// result message the worker posts later.
				mHandler.sendMessage(message);
				submitBusPay(busLine.lineID);
			}
			break;

		default:
			break;
		}
	}

	 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the soft keyboard on the first touch of a gesture, only when a focused view has a
		// window token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (  getCurrentFocus() != null  && this.getCurrentFocus().getWindowToken() != null ) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}
		// The event counts as consumed only if the activity's own onTouchEvent returns true.
		return super.onTouchEvent(event);
	}

	
	/**
	 * 弹出线路窗口
	 * @param context
	 * @param busLineList
	 */
	private void showBusLineDialog(final Context context,final List<BusLine> busLineList) {
    	
    	// Bottom-anchored sheet: the minimum width of 10000 makes the layout stretch to the full
    	// window width.
    	final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bus_search_list_dialog, null);
		layout.setMinimumWidth(10000);
		ListView listView = (ListView)layout.findViewById(R.id.lv_weibo);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				busLineList.get(position);
			} 
			
		});
 
		
		BusSearchLineAdapter adapter=new BusSearchLineAdapter(mContext, busLineList);
		listView.setAdapter(adapter);
		
		Button cancelBtn=(Button) layout.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		// With the cancel button hidden, the sheet is closed by touching outside it, by Back, or
		// by picking a row.
		cancelBtn.setVisibility(View.GONE);
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0; // 新位置X坐标
		lp.y = -1000; // 新位置Y坐标
	 
		lp.gravity = Gravity.BOTTOM;

		// The position and gravity changes reach the window through this call, made before show.
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();
    	
    }
	
	
private void submitBusPay(final String lineID){
		
		
		// When offline, 11306 is sent right away and no thread is started.
		if(BusCommon.verifyNetwork(mContext)){
			
			new Thread() {
				public void run() {
					try{
						// Blocking network call, kept off the main thread.
						busPayResult=BusCommon.getFimilarInfo().submitBusPay(lineID);
					 
						// Success needs a reply, a state and code 0. Example: code 3 with errorMsg
						// "x" sends 11818 carrying "x", and a reply with no state sends 11818 with
						// no text.
						if(busPayResult==null||busPayResult.mState==null||busPayResult.mState.code!=0){
							Message message = new Message();
							message.what = 11818;
							//请求错误
							if(busPayResult!=null&& busPayResult.mState!=null && busPayResult.mState.errorMsg !=null&& !busPayResult.mState.errorMsg.equals("")){
									message.obj = busPayResult.mState.errorMsg;
							 }
							mHandler.sendMessage(message);
						}else{
							//请求成功	
							mHandler.sendEmptyMessage(11113);
						}
					} catch (BusException e) {
							// Every BusException is reported to the user as a timeout through
							// 11307.
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 11307;
							msg.obj = mContext.getString(R.string.timeout);
							mHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			mHandler.sendEmptyMessage(11306);
		}

	}

	/**
	 * Rebuilds baseEntities from sameNameLines before showing them. Each entry has id lineID, name
	 * "start→over" and type lineIntegral; for example, start "A" and over "B" give "A→B".
	 */
	private void showBusDirDialog(final Context context,final List<BusLine> sameNameLines) {
		
		if(baseEntities!=null){
			baseEntities.clear();
		}
		
		for(int i = 0;i<sameNameLines.size();i++){
			baseEntities.add(new BaseEntity(sameNameLines.get(i).lineID,
					sameNameLines.get(i).startSiteName+"→"+sameNameLines.get(i).overSiteName,
					sameNameLines.get(i).lineIntegral));
		}
		
    	final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bus_search_list_dialog, null);
		layout.setMinimumWidth(10000);
		ListView listView = (ListView)layout.findViewById(R.id.lv_weibo);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				
				// Rows with a non-null id update the direction label, lineId and the integral
				// text; a row with a null id only closes the sheet.
				if(baseEntities.get(position).id!=null){
					mDirText.setText(baseEntities.get(position).name);
					lineId=baseEntities.get(position).id;
					mIntegralText.setText(mContext.getString(R.string.require_consume)+baseEntities.get(position).type+"分");
				}
				
			}
		});
 
		
		BaseEntityAdapter adapter=new BaseEntityAdapter(mContext, baseEntities);
		listView.setAdapter(adapter);
		
		Button cancelBtn=(Button) layout.findViewById(R.id.cancelbtn);
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cancelBtn.setVisibility(View.GONE);
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0; // 新位置X坐标
		lp.y = -1000; // 新位置Y坐标
	 
		lp.gravity = Gravity.BOTTOM;

		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();
    	
    }
	
}
