/*
 * Lets a user complete a profile: it prefills fields from the User passed in the launching intent,
 * collects a header image, two ID-card photos, a birthday, a sex and text fields, checks them, and
 * uploads everything on a background thread. Image picks run as a chain of activity results keyed
 * by request code. The picType field decides whether a picked image goes to a square crop for the
 * header or to RotateImageActivity for the front or back ID photo. picType, the temp file name and
 * the three saved image paths are set by earlier steps and read by later ones, so one pick must
 * finish before another starts. The upload thread reports progress and errors through mHandler,
 * which shows or hides the progress dialog and shows toasts on the main thread.
 */
package com.valtebex.yfhybus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.SexAdapter;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.LoginResult;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;
import com.valtebex.yfhybus.widget.CustomProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 完善信息
 */
public class CompleteActivity extends BaseActivity implements OnClickListener{

	/**
	 * Request code for the crop result; the crop returns the bitmap itself in the "data" extra
	 * because startPhotoZoom asks for return-data.
	 */
	public final static int REQUEST_GET_BITMAP = 124;//裁剪头像返回
	public final static int TEXT_MAX = 5; //显示最大值
	
	private final static int UPDATE_INFO = 7413; //修改信息
	
	/**
	 * Name of the camera output file in the Bus folder on external storage. It is static and the
	 * ID-photo clicks rewrite it, so camera capture, the camera fallback in doChoose and the
	 * cleanup after cropping all use the name set by the latest click that changed it.
	 */
	private static String TEMP_FILE_NAME = "header.jpg"; //临时存储文件名
	private final static int REQUEST_GET_URI = 101;
	private static final int REQUEST_GET_IMAGE_BY_CAMERA = 1002;
	/**
	 * Request code for RotateImageActivity, which returns the chosen ID photo's file path in the
	 * "path" extra.
	 */
	private final static int REQUEST_GET_PHOTO_BITMAP = 125;  //选择身份证图片

	private ProgressDialog mProgressDialog;
	private CustomProgressDialog progressDialog = null;
	private EditText mNickNameEdit;
	private EditText mInterestEdit;
	private EditText mProfessionEdit;
	private RelativeLayout mHeaderLayout;
	private RelativeLayout mBirthdayLayout;
	private RelativeLayout mSexLayout;
	private RelativeLayout mPhotoFrontLayout;
	private RelativeLayout mPhotoBackLayout;
	private TextView mTitleTextView;
	private TextView mHeaderHint;
	private TextView mNickNameHint;
	private TextView mSex;
	private TextView mBirthday;
	private ImageView mImageView;
	private ImageView mPhotoFrontView;
	private ImageView mPhotoBackView;
	private Bitmap mBitmap;
	private EditText mPhoneEdit;
	private TextView mConfirmView;
	private EditText mNoteEdit;
	/**
	 * The profile being edited: first the User from the intent, then replaced in checkEdit by the
	 * stored login result.
	 */
	private User mLogin;
	private EditText mIdNumEdit;
	
	/** 日期挑选 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	
	private List<BaseEntity> mSexList =new ArrayList<BaseEntity>();
	/**
	 * Index into mSexList of the chosen sex, or -1 while none is known; position 0 holds id "1"
	 * and position 1 holds id "2".
	 */
	private int mSexPos=-1;
	private AlertDialog mSexDialog =null;
	
	private String mPhotoPath; //头像路径
	private String mPhotoFrontPath; //身份证正面图片
	private String mPhotoBackPath; //身份证反面照
	
	private ImageLoader mImageLoader = new ImageLoader();
	
	/**
	 * Set by onClick before the picture chooser opens and read when results come back, so it
	 * routes each returned image to the right view and path.
	 */
	private int picType =0; //0为头像，1为身份证正面照，2为身份证反面照
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.edit_profile);
		initComponent();
	}
	
	private void initComponent() {
		// The user may be missing from the intent; in that case every prefill below is skipped.
		mLogin = (User) getIntent().getSerializableExtra("user");
		
        setRightText(0,mContext.getString(R.string.complete),mContext.getString(R.string.complete_profile));
        mRightTextBtn.setOnClickListener(this);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.headerlayout);
		mHeaderLayout.setOnClickListener(this);
		mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthdaylayout);
		mBirthdayLayout.setOnClickListener(this);
		mSexLayout = (RelativeLayout) findViewById(R.id.sexlayout);
		mSexLayout.setOnClickListener(this);
		mPhotoFrontLayout = (RelativeLayout) findViewById(R.id.photo_front_layout);
		mPhotoFrontLayout.setOnClickListener(this);
		mPhotoBackLayout = (RelativeLayout) findViewById(R.id.photo_back_layout);
		mPhotoBackLayout.setOnClickListener(this);
		
		mSex=(TextView) findViewById(R.id.sex);
		mHeaderHint = (TextView) findViewById(R.id.header_hint);
		mBirthday = (TextView) findViewById(R.id.birthday);
		mHeaderHint.setText(mContext.getString(R.string.user_header));
        mNickNameHint = (TextView) findViewById(R.id.nickname_hint);
        mNickNameHint.setText(mContext.getString(R.string.nickname));
        
        mImageView = (ImageView) findViewById(R.id.header);

        mPhotoFrontView = (ImageView) findViewById(R.id.photo_front);
        mPhotoBackView = (ImageView) findViewById(R.id.photo_back);
        
        mNickNameEdit = (EditText) findViewById(R.id.nickname);
        mInterestEdit = (EditText) findViewById(R.id.interest);
        mProfessionEdit = (EditText) findViewById(R.id.profession);
        mIdNumEdit = (EditText) findViewById(R.id.id);
        // The order of these two entries must match the mapping below, where sex 1 becomes
        // position 0 and sex 2 becomes position 1.
        mSexList.add(new BaseEntity("1", mContext.getString(R.string.male)));
		mSexList.add(new BaseEntity("2", mContext.getString(R.string.female)));
        
		if(mLogin !=null)
		{
			if(mLogin.headimg != null && !mLogin.headimg.equals(""))
			{
				mImageLoader.getBitmap(mContext, mImageView, null, mLogin.headimg, 0,false,true);
			}
			if(mLogin.nickname !=null && !mLogin.nickname.equals(""))
			{
				mNickNameEdit.setText(mLogin.nickname);
			}
			if(mLogin.interest !=null && !mLogin.interest.equals(""))
			{
				mInterestEdit.setText(mLogin.interest);
			}
			
			if(mLogin.profession !=null && !mLogin.profession.equals(""))
			{
				mProfessionEdit.setText(mLogin.profession);
			}
			if(String.valueOf(mLogin)!=null && !String.valueOf(mLogin.birthday).equals("") && !String.valueOf(mLogin.birthday).equals("0"))
			{
				// The stored birthday is in seconds, so it is multiplied by 1000 to give
				// milliseconds before formatting.
				String birth=FeatureFunction.getBirthday(mLogin.birthday*1000L);
				mBirthday.setText(birth);
			}
			// For example, a user with sex 2 gets mSexPos 1, which shows the female label and
			// preselects that row when the sex dialog opens.
			if(!TextUtils.isEmpty(String.valueOf(mLogin.sex)) && mLogin.sex !=0 )
			{
				if(mLogin.sex==1)
					mSexPos=0;
				else if(mLogin.sex==2)
					mSexPos=1;
				mSex.setText(mSexList.get(mSexPos).name);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text_btn:{
			// The save button in the title bar validates the form and, if it passes, starts the
			// upload.
			checkEdit();
			break;
		}
		case R.id.headerlayout:
			picType =0;
			showPicDialog(mContext);
			break;
		case R.id.sexlayout:
			showSexDialog();
			break;
		case R.id.birthdaylayout:
			showDatePickerDialog();
			break;
		case R.id.photo_front_layout:
			// Each ID photo gets its own temp file name, so camera captures for the front and the
			// back are written to separate files.
			picType=1;
			TEMP_FILE_NAME="photoFront.jpg";
			showPicDialog(mContext);
			break;
		case R.id.photo_back_layout:
			picType=2;
			TEMP_FILE_NAME="photoBack.jpg";
			showPicDialog(mContext);
			break;
		default:
			break;
		}

	}

	/**
	 * 检查编辑
	 */
	private void checkEdit() {
		String nickname=mNickNameEdit.getText().toString().trim();
		String interest=mInterestEdit.getText().toString().trim();
		String msex="";
		String profession=mProfessionEdit.getText().toString().trim();
		String birthday=mBirthday.getText().toString().trim();
		String sex = mSex.getText().toString().trim();
		String IDCardNumber = mIdNumEdit.getText().toString().trim();
		// Reloads the stored login result over the intent user, so the sex comparison below uses
		// the saved values.
		mLogin= BusCommon.getLoginResult(mContext);
		// msex stays empty when no sex position is set.
		if(mSexPos !=-1 && !mSexList.get(mSexPos).id.equals(mLogin.sex))
		{
			msex=mSexList.get(mSexPos).id;
		}
		
		//身份证号验证
		if(!TextUtils.isEmpty(IDCardNumber) && !IDCardNumber.matches("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])")){
			Toast.makeText(mContext, R.string.please_input_correct_idcard_num,
					Toast.LENGTH_SHORT).show();
		}
		else if(TextUtils.isEmpty(nickname)){
			Toast.makeText(mContext, R.string.please_input_nickname,
					Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(birthday)){
			Toast.makeText(mContext, R.string.please_input_birthday,
					Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(sex)){
			Toast.makeText(mContext, R.string.please_input_sex,
					Toast.LENGTH_SHORT).show();
		}
		else if (!BusCommon.verifyNetwork(mContext)) {
			Toast.makeText(mContext, mContext.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} 
		else {
			// The progress dialog is shown through the handler before the upload thread starts;
			// every reply code except SHOW_PROGRESS_DIALOG hides it again.
			Message message = new Message();
			message.what = MainActivity.SHOW_PROGRESS_DIALOG;
			message.obj = mContext.getString(R.string.add_more_loading);
			mHandler.sendMessage(message);
			// Any of the three image paths may still be null when no image of that kind was picked
			// on this screen.
			editProfile(mPhotoPath,mPhotoFrontPath,mPhotoBackPath,IDCardNumber,interest,profession,msex,nickname,birthday);
		}
	}

	@Override
	public void showProgressDialog(String msg) {
		// The message is set only when the dialog is created; hideProgressDialog drops the
		// instance, so the next show builds a new dialog with the new message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void showDatePickerDialog() {
		// The picker opens on today's date each time, not on a birthday chosen earlier.
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePicker = new DatePickerDialog(mContext,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int month, int day) {
						// Calendar and the picker both count months from 0, so they compare
						// directly; for example, the same year and month with a later day clears
						// the field instead of storing it.
						if (year > mYear
								|| ((year == mYear && month > mMonth) || (year == mYear && month == mMonth && day > mDay))){
							Toast.makeText(mContext, "出生日期不能晚于当前时间", Toast.LENGTH_LONG).show();
							mBirthday.setText("");
						}else{
							// A rejected date leaves the label empty, so checkEdit then reports
							// the birthday as missing.
							mBirthday.setText(FeatureFunction.showdate(year, month, day));
						}
					}
				}, mYear, mMonth, mDay);
		datePicker.show();
	}

	private void showPicDialog(Context context) {
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.choose_picture_dialog, null);
		// A very large minimum width makes the sheet stretch across the dialog window's full
		// width.
		layout.setMinimumWidth(10000);
		Button cameraBtn = (Button) layout.findViewById(R.id.camera);
		Button galleryBtn = (Button) layout.findViewById(R.id.gallery);
		Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
		cameraBtn.setText(mContext.getString(R.string.camera));
		galleryBtn.setText(mContext.getString(R.string.gallery));
		cancelBtn.setText(mContext.getString(R.string.cancel));
		cameraBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				BusCommon.mTakePhoto = true;
				getImageFromCamera();
			}
		});
		galleryBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				BusCommon.mTakePhoto = true;
				getImageFromGallery();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// Bottom gravity anchors the chooser sheet to the bottom edge of the screen.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);

		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.setContentView(layout);
		dlg.show();
	}
	
	/**
	 * 摄像头获取图片
	 */
	private void getImageFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Capture starts only if the Bus folder exists or can be created; otherwise tapping the
		// camera button does nothing.
		if(FeatureFunction.newFolder(Environment.getExternalStorageDirectory()
				+ "/Bus/"))
		{
		    File out = new File(Environment.getExternalStorageDirectory()
		            + "/Bus/", TEMP_FILE_NAME);
		    // The camera writes the full image to this file; when its result intent is null,
		    // doChoose reads the image back from the same path.
		    Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, REQUEST_GET_IMAGE_BY_CAMERA);
		}
	}

	/**
	 * 相册加载
	 */
	private void getImageFromGallery() {
		/**
		 * 打开选择图片的界面
		 */
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// The gallery answer comes back under REQUEST_GET_URI, with the picked image's URI in the
		// result intent.
		startActivityForResult(intent, REQUEST_GET_URI);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	Log.e("onActivityResult", "requestCode = " + requestCode);
    	// Gallery and camera results go through doChoose; header images then come back from the
    	// crop under REQUEST_GET_BITMAP, and ID photos come back from RotateImageActivity under
    	// REQUEST_GET_PHOTO_BITMAP.
    	switch(requestCode){
    		case REQUEST_GET_URI:
    			if(resultCode == RESULT_OK){
    				doChoose(true, data);
    			}
    			break;
    		case REQUEST_GET_BITMAP:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The crop returned the bitmap inline, so the camera temp file is no
						// longer needed and is deleted.
						mBitmap = (Bitmap) extras.getParcelable("data");
						File file = new File(Environment
								.getExternalStorageDirectory()
								+ "/Bus/" + TEMP_FILE_NAME);
						if (file != null && file.exists()) {
							file.delete();
						}
						// Only the header uses this result; it is saved to a temp file named
						// header.jpg, whose path goes to the upload and is deleted in onDestroy.
						if(picType==0)
						{
							mImageView.setImageBitmap(null);
							mImageView.setImageBitmap(mBitmap);
							mPhotoPath = FeatureFunction.saveTempBitmap(mBitmap, "header.jpg");
						}
					}

				}
    			break;
    		case REQUEST_GET_IMAGE_BY_CAMERA:
    			if(resultCode == RESULT_OK){
    				doChoose(false, data);
    			}
    			break;
    			
    		case REQUEST_GET_PHOTO_BITMAP :
    			if(resultCode == RESULT_OK)
    			{
    				// picType still holds the value set by the click that opened the chooser,
    				// which selects whether the front or the back view is updated.
    				if(picType==1)
    				{
						String photoPath = data.getStringExtra("path");
						if (photoPath == null || photoPath.equals("")) {
					
						} else {
							// Decodes the returned file, shows it and saves a copy whose path is
							// kept for the upload; an empty path leaves the previous photo in
							// place.
							mBitmap = BitmapFactory.decodeFile(photoPath);
							mPhotoFrontView.setImageBitmap(null);
							mPhotoFrontView.setImageBitmap(mBitmap);
							mPhotoFrontPath = FeatureFunction
									.saveTempBitmap(mBitmap, "photoFront.jpg");
						}
    				}
    				else if(picType==2)
    				{
						String photoPath = data.getStringExtra("path");
						if (photoPath == null || photoPath.equals("")) {

						} else {
							mBitmap = BitmapFactory.decodeFile(photoPath);
							mPhotoBackView.setImageBitmap(null);
							mPhotoBackView.setImageBitmap(mBitmap);
							mPhotoBackPath = FeatureFunction
									.saveTempBitmap(mBitmap, "photoBack.jpg");
						}
    				}
    			}
    			break;
    		default :
    			break;
    	}
    	// The superclass is called after the request codes are handled, including unmatched ones.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 处理相册或相机返回的图片
     */
	private void doChoose(boolean flag, Intent data) {
		// flag is true for a gallery pick and false for a camera capture.
		String path;
		if (flag) {
			// 相册
			originalImage(data);
		} else {
			// Some camera apps return an intent with data; when it is null, the image is read from
			// the EXTRA_OUTPUT file instead.
			if (data != null) {
				// 相机
				originalImage(data);
			} else {
				path = Environment.getExternalStorageDirectory()
						+ "/Bus/" + TEMP_FILE_NAME;
				// Takes the text from the first dot in the full path onward as the extension to
				// test.
				String pic = path.substring(path.indexOf("."), path.length());
				if (FeatureFunction.isPic(pic)) {
					// Header images go to the square crop; ID photos go to RotateImageActivity
					// with the file path.
					if (picType == 0) {
						startPhotoZoom(Uri.fromFile(new File(path)));
					}else {
						Intent intent = new Intent(mContext,
								RotateImageActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
					}
				}
			}
		}

	}
    /**
     * <p>现在原始的图片
     * @param data
     * </p>
     */
	private void originalImage(Intent data) {
		Uri uri = data.getData();
		// A URI with an authority is resolved to a file path through the media store DATA column;
		// any other URI has its path used directly.
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			// 查询选择图片
			Cursor cursor = getContentResolver().query(uri,new String[]{ MediaStore.Images.Media.DATA }, null,null, null);
			// 光标移动至开头 获取图片路径
			if (cursor != null) {
				// Only the first row is read; a pick URI refers to a single image. An empty cursor or
				// a row without a path picks nothing.
				String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
				cursor.close();
				Log.d("may", "path=" + path);
				// Takes the extension from the last dot, so "/sdcard/DCIM/a.b.jpg" gives ".jpg"; a
				// null path gives "" to isPic.
				String pic = path == null ? "" : path.substring(path.lastIndexOf("."),path.length());
				if (FeatureFunction.isPic(pic)) {
					if (picType == 0) {
						startPhotoZoom(Uri.fromFile(new File(path)));
					} else {
						Intent intent = new Intent(mContext,
								RotateImageActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
					}
				}
			}
		} else {
			Log.d("may", "path=" + uri.getPath());
			String path = uri.getPath();
			String pic = path.substring(path.lastIndexOf("."),
					path.length());
			if (FeatureFunction.isPic(pic)) {
				if (picType == 0) {
					startPhotoZoom(Uri.fromFile(new File(path)));
				} else {
					Intent intent = new Intent(mContext,
							RotateImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
				}
			}
		}

	}

	public void startPhotoZoom(Uri uri) {
		// Uses the system crop action; the extras ask for a square crop, scaled to 180 by 180,
		// with the bitmap returned inline in the result.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_GET_BITMAP);
	}
	
	@Override
	protected void onDestroy() {
		//清除该页面的图片缓存，避免内存溢出
		mImageView.setImageBitmap(null);
		mPhotoBackView.setImageBitmap(null);
		mPhotoFrontView.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		if(mBitmap !=null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap=null;
		}
		// The header temp file saved after cropping is deleted when the screen closes.
		if (!TextUtils.isEmpty(mPhotoPath)) {
			File file = new File(mPhotoPath);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
		
		System.gc();
		super.onDestroy();
	}
	/**
	 * 完善信息
	 */
	private void editProfile(final String userFace,final String photoFrontPath,final String photoBackPath,
			final String IDCardNumber,final String interest,final String profession,
			final String sex,final String nickname,final String birth) {
		// The network is checked again here; on failure the handler hides the dialog and shows a
		// network error.
		if (BusCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						// This is a blocking call, so it runs on the worker thread; a BusException
						// from it becomes a timeout message.
						LoginResult loginResult = BusCommon.getFimilarInfo()
								.editProfile(userFace, photoFrontPath, photoBackPath,
										IDCardNumber, interest, profession,
										sex, nickname, birth, "1");
						if (loginResult != null && loginResult.mState != null
								&& loginResult.mState.code == 0) {
							if (loginResult.mUser != null) {
								// Puts the locally stored password into the returned user before
								// saving, so the saved login result still holds it.
								String pwd = BusCommon.getLoginResult(mContext).password;
								loginResult.mUser.password = pwd;
								BusCommon.saveLoginResult(mContext, loginResult.mUser);
								BusCommon.setUid(loginResult.mUser.uid);
							}
							// On success the dialog is hidden, RESULT_OK tells the caller the
							// profile is complete, and the screen closes.
							mHandler.sendEmptyMessage(MainActivity.HIDE_PROGRESS_DIALOG);
							setResult(RESULT_OK);
							finish();
						} else{
							Message message = new Message();
							message.what = MainActivity.MSG_LOAD_ERROR;
							// The server's error text is used when present; otherwise obj stays
							// null and the handler shows the generic load error.
							if(loginResult !=null && loginResult.mState !=null && loginResult.mState.errorMsg !=null && !loginResult.mState.errorMsg.equals(""))
							{
								message.obj = loginResult.mState.errorMsg;
							}
							mHandler.sendMessage(message);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
						msg.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(msg);
					}
				}

			}.start();
		} else {
			mHandler.sendEmptyMessage(MainActivity.MSG_NETWORK_ERROR);
		}
	}
	

	/**
	 * <p>性别选择
	 * </p>
	 */
	private void showSexDialog() {
		// The list dialog is rebuilt on each open, with the adapter marking the current mSexPos.
		ListView listView = new ListView(mContext);
		listView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		listView.setCacheColorHint(0);
		listView.setSelector(mContext.getResources().getDrawable(R.drawable.list_selector));
		listView.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.devider_color)));
		listView.setDividerHeight(1);
		final SexAdapter adapter =new SexAdapter(mContext, mSexList);
		adapter.setCurrentPos(mSexPos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a row closes the dialog and updates mSexPos and the label, both of
				// which checkEdit reads.
				mSexDialog.dismiss();
				mSexPos = position;
				mSex.setText(mSexList.get(mSexPos).name);
				adapter.setCurrentPos(position);
				adapter.notifyDataSetChanged();
			}
		});
		
		mSexDialog = new AlertDialog.Builder(this).create();
		mSexDialog.setTitle(mContext.getString(R.string.sex));
		mSexDialog.setView(listView,0,0,0,0);
		mSexDialog.show();
	}

	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch(keyCode) {
				// The back key is consumed, so it does not leave this screen; a successful save
				// calls finish.
				case KeyEvent.KEYCODE_BACK:{
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	    
		/**
		 * Created as a field on the main thread, so handleMessage runs there and may touch views
		 * for the worker thread.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Each error case hides the progress dialog before showing its toast.
				case MainActivity.MSG_LOAD_ERROR:
					hideProgressDialog();
					String error_Detail = (String) msg.obj;
					if(error_Detail != null && !error_Detail.equals("")){
						Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
					}else
						Toast.makeText(mContext, R.string.load_error,Toast.LENGTH_LONG).show();
					break;
				case MainActivity.MSG_NETWORK_ERROR:
					hideProgressDialog();
					Toast.makeText(mContext, R.string.network_error,Toast.LENGTH_LONG).show();
					break;
				case MainActivity.MSG_TIME_OUT_EXCEPTION:
					hideProgressDialog();
					String error = (String) msg.obj;
					if(error != null && !error.equals(""))
						Toast.makeText(mContext, error,Toast.LENGTH_LONG).show();
					else
						Toast.makeText(mContext, 
							mContext.getString(R.string.timeout),
							Toast.LENGTH_LONG).show();
					break;
				// This is the only case that shows the dialog; its text comes from msg.obj.
				case MainActivity.SHOW_PROGRESS_DIALOG: {
					showProgressDialog((String) msg.obj);
					break;
				}
				case MainActivity.HIDE_PROGRESS_DIALOG: {
					hideProgressDialog();
					break;
				}
				// UPDATE_INFO only hides the progress dialog.
				case UPDATE_INFO:
					hideProgressDialog();
					break;
				default:
					break;
				}
			}
		};

}
