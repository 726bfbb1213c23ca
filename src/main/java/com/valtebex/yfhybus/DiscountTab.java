/*
 * Shows two child activities as swipeable pages of a ViewPager inside one ActivityGroup, with a
 * radio group kept in step with the current page. The first page is DiscountActivity (type "1")
 * and the second is DiscountShopActivity (type "0"), both started through the
 * LocalActivityManager. The sort dialog and the category chooser update the shared orderType and
 * categoryid fields, then broadcast ACTION_REFRESH_DISCOUNT_LIST carrying both values. A
 * registered receiver refreshes the points label from BusCommon's login result. onDestroy
 * unregisters that receiver and removes the child activities.
 */
package com.valtebex.yfhybus;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.LevelAdapter;
import com.valtebex.yfhybus.adapter.ViewPagerAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;

import java.util.ArrayList;

public class DiscountTab extends ActivityGroup implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	private ViewPagerAdapter mPageAdapter;
	private ViewPager mViewPager;
	private RadioGroup mSecondMenuGroup;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private RadioButton mDiscount, mShop;
	private RelativeLayout mSearchLayout, mRightLayout;
	private TextView mRightTextBtn, mLeftTextBtn, mAllIntegral;
	/**
	 * Set once the receiver is registered, so onDestroy only unregisters a receiver that was
	 * actually registered.
	 */
	private boolean mIsRegisterReceiver = false;
	private User login;

	public static final int MSG_LOCATION_ERROR = 21;
	/**
	 * Every broadcast of this action carries both the current orderType and the current
	 * categoryid, so a receiver always gets the full filter state.
	 */
	public static final String ACTION_REFRESH_DISCOUNT_LIST = "com.valtebex.yfhybus.intent.action.ACTION_REFRESH_DISCOUNT_LIST";
	/**
	 * Holds the index of the chosen sort entry as a string. It stays empty until the user picks an
	 * entry in the sort dialog.
	 */
	public String orderType = "";
	/**
	 * Empty until a category is returned; onActivityResult compares new ids against it to skip
	 * repeats.
	 */
	public String categoryid = "";
	private static final int CATEGORY_REQUEST = 16171;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.consume_layout);

		mContext = this;

		initComponent();

		// The receiver is registered after initComponent, so mAllIntegral already exists when a
		// refresh arrives.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL");
		registerReceiver(mReceiver, filter);

		mIsRegisterReceiver = true;
	}

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		mRightTextBtn = ( TextView ) findViewById( R.id.right_text_btn );
		mRightTextBtn.setText(mContext.getString(R.string.default_order));
		mLeftTextBtn = ( TextView ) findViewById(R.id.left_text_btn);
		mLeftTextBtn.setText(mContext.getString(R.string.filter));
		mLeftTextBtn.setOnClickListener(this);
		mLeftTextBtn.setVisibility(View.GONE);

		mSearchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
		mSearchLayout.setOnClickListener(this);
		
		mRightLayout = (RelativeLayout) findViewById(R.id.rightlayout);
		mRightLayout.setOnClickListener(this);
		
		mSecondMenuGroup = (RadioGroup) findViewById(R.id.order_group);
		mSecondMenuGroup.setOnCheckedChangeListener(this);
		mDiscount = (RadioButton) findViewById(R.id.cash);
		mShop = (RadioButton) findViewById(R.id.integral);
		mAllIntegral = (TextView) findViewById(R.id.all_integral);
		// Alpha runs from 0 to 255, so 180 leaves the label background about 70% opaque.
		mAllIntegral.getBackground().setAlpha(180);
		login = BusCommon.getLoginResult(mContext);
		// TextUtils.isEmpty is true for both null and "", so the label keeps its layout text
		// unless points are present.
		if(!TextUtils.isEmpty(login.integral))
			mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);

		// The button labels are set before initMenu builds the pages.
		setUIValue();
		initMenu();
	}

	/**
	 * 设置UI显示值
	 */
	private void setUIValue() {
		mDiscount.setText(mContext.getString(R.string.discount_tab));
		mShop.setText(mContext.getString(R.string.shop));
	}

	/**
	 * 显示等待进度对话框
	 * 
	 * @param message
	 */
	public void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * 隐藏等待进度对话框
	 * 
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 初始化顶部菜单
	 */
	private void initMenu() {

		ArrayList<View> views = new ArrayList<View>();

		// Page order is fixed by the order of views.add: index 0 is Discount and index 1 is Shop.
		// onCheckedChanged and onPageSelected both rely on this order.
		Intent discountIntent = new Intent(mContext, DiscountActivity.class);
		discountIntent.putExtra("type", "1");
		// Each child is started under its own id ("Discount", "Shop"), and its decor view becomes
		// the page content.
		views.add(getLocalActivityManager().startActivity("Discount",
				discountIntent).getDecorView());
		Intent shopIntent = new Intent(mContext, DiscountShopActivity.class);
		shopIntent.putExtra("type", "0");
		views.add(getLocalActivityManager().startActivity("Shop", shopIntent)
				.getDecorView());

		mPageAdapter = new ViewPagerAdapter(views);
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setCurrentItem(0);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android
	 * .widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The cash button selects page 0 and the integral button selects page 1. When
		// onPageSelected re-checks an already checked button, this listener is not fired again, so
		// the two listeners do not loop.
		switch (checkedId) {
		case R.id.integral:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.cash:
			mViewPager.setCurrentItem(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		// The filter button appears only on the shop page (index 1) and is hidden on the discount
		// page.
		switch (index) {
		case 0:
			mDiscount.setChecked(true);
			mLeftTextBtn.setVisibility(View.GONE);
			break;
		case 1:
			mShop.setChecked(true);
			mLeftTextBtn.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchlayout:
			Intent searchIntent = new Intent(mContext, DiscountSearchShopActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.rightlayout:
			showOrderDialog(mContext);
			break;
		case R.id.left_text_btn:
			// The category chooser is started for a result and is answered in onActivityResult
			// under CATEGORY_REQUEST.
			Intent categoryIntent = new Intent(mContext, ChooseCategoryActivity.class);
			categoryIntent.putExtra("sort", 0);
			categoryIntent.putExtra("type", 0);
			startActivityForResult(categoryIntent, CATEGORY_REQUEST);
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CATEGORY_REQUEST:
			// Nothing is broadcast unless the chooser returns RESULT_OK with a category whose id
			// differs from the current one. For example, with categoryid "" and a chosen id "5",
			// categoryid becomes "5" and the broadcast carries "5" with the current orderType.
			// Picking "5" again sends nothing.
			if(resultCode == RESULT_OK){
				BaseEntity entity = (BaseEntity) data.getSerializableExtra("category");
				if(entity != null && !entity.id.equals(categoryid)) {
					categoryid = entity.id;
					Intent intent = new Intent( ACTION_REFRESH_DISCOUNT_LIST );
					intent.putExtra("orderType", orderType);
					intent.putExtra("categoryid", categoryid);
					mContext.sendBroadcast(intent);
				}
			}
			break;
		}
		// super is called for every request code, including CATEGORY_REQUEST.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 选择type对话框
	 */
	private void showOrderDialog( Context context ) {
		// 构造对话框
		final Dialog dlg = new Dialog( context, R.style.MMThem_DataSheet );
		// 更改这里的xml即可修改对话框显示的内容
		LinearLayout layout = ( LinearLayout ) ( ( LayoutInflater ) context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate(
				R.layout.friend_list_dialog, null );
		layout.setMinimumWidth( 10000 );
		
		ListView listView = ( ListView ) layout.findViewById( R.id.lv_weibo );
		listView.setCacheColorHint( 0 );

		// The list position indexes this array. Tapping the third entry sets the button text to
		// orderArray[2] and orderType to "2".
		final String[] orderArray = mContext.getResources().getStringArray(R.array.discount_shop_order);
		
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view,
					int position, long id ) {
				// The dialog is dismissed first, then the label and orderType are updated. The
				// broadcast reuses the current categoryid, so changing the sort keeps the category
				// filter.
				dlg.dismiss();
				mRightTextBtn.setText(orderArray[position]);
				orderType = String.valueOf(position);
				Intent intent = new Intent( ACTION_REFRESH_DISCOUNT_LIST );
				intent.putExtra("orderType", orderType);
				intent.putExtra("categoryid", categoryid);
				mContext.sendBroadcast(intent);
			}

		} );

		LevelAdapter adapter = new LevelAdapter(mContext, orderArray);
		listView.setAdapter( adapter );

		android.widget.Button cancelBtn = ( android.widget.Button ) layout
				.findViewById( R.id.cancelbtn );
		cancelBtn.setText(mContext.getString(R.string.cancel));
		// With the cancel button hidden, the dialog closes through an item tap, a touch outside or
		// the back key, since both cancel flags are set below.
		cancelBtn.setVisibility(View.GONE);

		// 一下为代码控制对话框样式
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();

		// A zero offset combined with CENTER gravity places the dialog in the middle of the
		// window.
		lp.x = 0; // 新位置X坐标
		lp.y = 0; // 新位置Y坐标

		lp.gravity = Gravity.CENTER;

		// The edited attributes are pushed back to the dialog window before it is shown.
		dlg.onWindowAttributesChanged( lp );

		dlg.setCanceledOnTouchOutside( true );
		dlg.setCancelable( true );
		dlg.setContentView( layout );

		dlg.show();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		BusCommon.appOnStop(mContext);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BusCommon.appOnResume(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// the flag is checked first.
		if( mIsRegisterReceiver )
			unregisterReceiver(mReceiver);

		// Tears down the child activities started in initMenu along with this group.
		LocalActivityManager manager = getLocalActivityManager();
		if (manager != null){
			manager.removeAllActivities();
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The login result is re-read from BusCommon on every broadcast instead of reusing the
			// value cached in onCreate.
			if (intent.getAction().equals("com.valtebex.yfhybus.intent.action.ACTION_REFRESH_INTEGRAL")) {
				login = BusCommon.getLoginResult(mContext);
				if(!TextUtils.isEmpty(login.integral))
					mAllIntegral.setText(mContext.getString(R.string.integral) + login.integral);
			}
		}
	};

	/**
	 * Message 11112 shows the progress dialog with msg.obj as its text. Messages 11113 and
	 * MSG_LOCATION_ERROR both hide the dialog, show the radio group and rebuild the pages, and the
	 * error case also shows a long toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11112:
				showProgressDialog((String) msg.obj);
				break;
			case 11113:
				hideProgressDialog();
				mSecondMenuGroup.setVisibility(View.VISIBLE);
				initMenu();
				break;
			case DiscountTab.MSG_LOCATION_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.location_error,
						Toast.LENGTH_LONG).show();
				mSecondMenuGroup.setVisibility(View.VISIBLE);
				initMenu();
				break;
			default:
				break;
			}
		}
	};
}
