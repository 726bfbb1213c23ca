/*
 * Lets the signed-in user edit their profile: nickname, interest, profession, ID card number, sex,
 * birthday, an avatar, and front and back ID card photos. initComponent fills the form from the
 * saved login user. Each picture request is chosen by picType and goes out to the camera or
 * gallery. It then passes through doChoose and originalImage to either a square crop (avatar) or
 * RotateImageActivity (ID photos), and onActivityResult stores the temp file paths. checkEdit
 * validates the form and calls editProfile, which uploads on a worker thread and reports back
 * through mHandler, which shows or hides the progress dialog and toasts.
 */
package com.valtebex.yfhybus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Saved login user read once in initComponent; it seeds the form and is compared against the
	 * chosen sex in checkEdit.
	 */
	private User mLogin;
	
	private ImageView mImageView;
	private ImageView mPhotoFrontView;
	private ImageView mPhotoBackView;
	

	private RelativeLayout mHeaderLayout;
	private RelativeLayout mNickNameLayout;
	private RelativeLayout mPhotoFrontLayout;
	private RelativeLayout mPhotoBackLayout;
	private RelativeLayout mSexLayout;

	/**
	 * 生日
	 */
	private RelativeLayout mBirthdayLayout;

	private TextView mBirthday;

	private EditText mNickNameEdit;
	private EditText mInterestEdit;
	/**职业EditText*/
	private EditText mProfessionEdit;
	/**身份证号EditText*/
	private EditText mIdNumEdit;
	/**性别TextView*/
	private TextView mSex;

	private TextView mHeaderHint;
	private TextView mNickNameHint;
	
	private ProgressDialog mProgressDialog;
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Most recent decoded or cropped picture; onDestroy recycles it.
	 */
	private Bitmap mBitmap;
	/**
	 * Temp file paths of the avatar and the two ID photos, passed to the upload. Each stays null
	 * until that picture is picked, so an unchanged picture goes out as null.
	 */
	private String mPhotoPath;
	private String mPhotoFrontPath;
	private String mPhotoBackPath;
	

	/**
	 * 临时保存的头像名
	 */
	private static String TEMP_FILE_NAME = "header.jpg";

	/**
	 * Request codes that tell onActivityResult which step came back: camera capture, gallery pick,
	 * cropped avatar bitmap, and rotated ID photo path.
	 */
	private static final int REQUEST_GET_IMAGE_BY_CAMERA = 1002;
	private static final int REQUEST_GET_URI = 101;
	public static final int REQUEST_GET_BITMAP = 124;
	private static final int REQUEST_GET_PHOTO_BITMAP = 126;

	public static final int TEXT_MAX = 5;

	/**
	 * 更新资料
	 */
	private static final int UPDATE_INFO = 7413;
	/**
	 * Today's year, zero-based month and day, captured each time the date picker opens and used to
	 * reject future birthdays.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Sex choices in display order: position 0 has id "1" and position 1 has id "2", matching the
	 * stored sex codes 1 and 2.
	 */
	private List<BaseEntity> mSexList = new ArrayList<BaseEntity>();
	/**性别位置*/
	private int mSexPos = -1;
	/**
	 * Kept in a field so the list's item click handler can dismiss it.
	 */
	private AlertDialog mSexDialog = null;
	/**图片类型：0头像，1正面，2反面*/
	private int picType = 0;
	/**
	 * Loads the remote avatar and ID photos into their views; its image buffer is freed in
	 * onDestroy.
	 */
	private ImageLoader mImageLoader = new ImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.edit_profile);
		initComponent();
	}

	/**
	 * Wires click listeners for the title buttons and each editable row, then fills the fields
	 * from the saved user. Empty values leave the layout's defaults in place.
	 */
	private void initComponent() {
		// May be null, in which case the form starts empty apart from the sex list.
		mLogin = BusCommon.getLoginResult(mContext);

		setRightText(R.drawable.back_btn, mContext.getString(R.string.complete),
				mContext.getString(R.string.edit_profile));
		mRightTextBtn.setBackgroundResource(R.drawable.confirm_btn);
		mRightTextBtn.setPadding(25, 10, 25, 10);
		mRightTextBtn.setText(mContext.getString(R.string.complete));
		mRightTextBtn.setOnClickListener(this);

		mLeftBtn.setOnClickListener(this);
		
		mHeaderLayout = (RelativeLayout) findViewById(R.id.headerlayout);
		mHeaderLayout.setOnClickListener(this);

		mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthdaylayout);
		mBirthdayLayout.setOnClickListener(this);
		/**性别*/
		mSexLayout = (RelativeLayout) findViewById(R.id.sexlayout);
		mSexLayout.setOnClickListener(this);
		/**正面*/
		mPhotoFrontLayout = (RelativeLayout) findViewById(R.id.photo_front_layout);
		mPhotoFrontLayout.setOnClickListener(this);
		/**反面*/
		mPhotoBackLayout = (RelativeLayout) findViewById(R.id.photo_back_layout);
		mPhotoBackLayout.setOnClickListener(this);

		mBirthday = (TextView) findViewById(R.id.birthday);
		mSex = (TextView) findViewById(R.id.sex);

		mHeaderHint = (TextView) findViewById(R.id.header_hint);
		mHeaderHint.setText(mContext.getString(R.string.user_header));

		mNickNameHint = (TextView) findViewById(R.id.nickname_hint);
		mNickNameHint.setText(mContext.getString(R.string.nickname));
		
		mImageView = (ImageView)findViewById(R.id.header);
		mPhotoFrontView = (ImageView)findViewById(R.id.photo_front);
		mPhotoBackView = (ImageView)findViewById(R.id.photo_back);

		mNickNameEdit = (EditText)findViewById(R.id.nickname);
		mInterestEdit = (EditText)findViewById(R.id.interest);
		mProfessionEdit = (EditText)findViewById(R.id.profession);
		mIdNumEdit = (EditText)findViewById(R.id.id);
		// Filled before the saved sex is read, because mSexPos indexes into this list.
		mSexList.add(new BaseEntity("1", mContext.getString(R.string.male)));
		mSexList.add(new BaseEntity("2", mContext.getString(R.string.female)));
		
		// Each picture is loaded only when its URL is non-empty, so a missing photo keeps the
		// layout's placeholder.
		if (mLogin != null) {
			if (mLogin.headimg != null && !mLogin.headimg.equals("")) {
				mImageLoader.getBitmap(mContext, mImageView, null,
						mLogin.headimg, 0, false, true);
			}
			if(!TextUtils.isEmpty(mLogin.IDCardPictureup)){
				mImageLoader.getBitmap(mContext, mPhotoFrontView,
						null,
						mLogin.IDCardPictureup, 0, false, true);
			}
			if(!TextUtils.isEmpty(mLogin.IDCardPicturedown)){
				mImageLoader.getBitmap(mContext, mPhotoBackView,
						null,
						mLogin.IDCardPicturedown, 0, false, true);
			}
			
			if (mLogin.nickname != null && !mLogin.nickname.equals("")) {
				mNickNameEdit.setText(mLogin.nickname);
			}

			if (mLogin.interest != null && !mLogin.interest.equals("")) {
				mInterestEdit.setText(mLogin.interest);
			}
			if (!TextUtils.isEmpty(mLogin.IDCardNumber)) {
				mIdNumEdit.setText(mLogin.IDCardNumber);
			}
			if (mLogin.profession != null && !mLogin.profession.equals("")) {
				mProfessionEdit.setText(mLogin.profession);
			}
			if (String.valueOf(mLogin) != null
					&& !String.valueOf(mLogin.birthday).equals("")
					&& !String.valueOf(mLogin.birthday).equals("0")) {
				// The stored birthday is in seconds; multiplying by 1000 gives the milliseconds
				// getBirthday takes, for example 86400 becomes 86400000.
				String birth = FeatureFunction.getBirthday(mLogin.birthday * 1000L);
				mBirthday.setText(birth);
			}
			if (!TextUtils.isEmpty(String.valueOf(mLogin.sex))
					&& mLogin.sex != 0) {
				// Maps the stored code to a list position: sex 1 gives position 0, sex 2 gives
				// position 1. The position also preselects the row when the sex dialog opens.
				if (mLogin.sex == 1) {
					mSexPos = 0;
				} else if (mLogin.sex == 2) {
					mSexPos = 1;
				}
				mSex.setText(mSexList.get(mSexPos).name);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id: back closes the screen, the confirm text button submits, and
		// the rest open pickers.
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_text_btn:
			checkEdit();
			break;
		case R.id.headerlayout:
			// picType decides where a chosen picture goes: 0 to the square crop for the avatar, 1
			// or 2 to RotateImageActivity for the ID card sides.
			picType = 0;
			showPicDialog(mContext);
			break;
		
		case R.id.sexlayout:
			showSexDialog();
			break;
		case R.id.birthdaylayout:
			showDatePickerDialog();
			break;
		case R.id.photo_front_layout:
			picType = 1;
			// Names the file the camera writes into, so the front and back shots land in separate
			// files.
			TEMP_FILE_NAME = "photoFront.jpg";
			showPicDialog(mContext);
			break;
		case R.id.photo_back_layout:
			picType = 2;
			TEMP_FILE_NAME = "photoBack.jpg";
			showPicDialog(mContext);
			break;
		}
	}
	
	/**
	 * Validates in a fixed order and toasts only the first problem: ID format, then nickname, then
	 * birthday, then sex. Interest and profession may be empty.
	 */
	private void checkEdit() {
		String nickname = mNickNameEdit.getText().toString().trim();
		String interest = mInterestEdit.getText().toString().trim();
		String msex = "";
		String profession = mProfessionEdit.getText().toString().trim();
		String birthday = mBirthday.getText().toString().trim();
		String sex = mSex.getText().toString().trim();
		String IDCardNumber = mIdNumEdit.getText().toString().trim();
		
		// msex stays empty unless a sex position has been chosen and its id differs from the saved
		// one.
		if (mSexPos != -1
				&& !mSexList.get(mSexPos).id
						.equals(mLogin.sex)) {
			msex = mSexList.get(mSexPos).id;
		}
		// An empty ID number passes; otherwise it must be 15 characters (14 digits plus a digit or
		// letter) or 18 (17 digits plus a digit or letter).
		if(!TextUtils.isEmpty(IDCardNumber) && !IDCardNumber.matches("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])")){
			Toast.makeText(mContext,
					R.string.please_input_correct_idcard_num, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(mContext, R.string.please_input_nickname,
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(birthday)) {
			Toast.makeText(mContext, R.string.please_input_birthday,
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(sex)) {
			Toast.makeText(mContext, R.string.please_input_sex,
					Toast.LENGTH_SHORT).show();
		} else {
			// The network is checked here before the dialog appears, and again inside editProfile
			// before the thread starts.
			if (!BusCommon.verifyNetwork(mContext)) {
				Toast.makeText(mContext,
						mContext.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			} else {
				// The progress dialog is shown before the request starts; every reply code handled
				// below except SHOW_PROGRESS_DIALOG hides it again.
				Message message = new Message();
				message.what = MainActivity.SHOW_PROGRESS_DIALOG;
				message.obj = mContext
						.getString(R.string.add_more_loading);
				mHandler.sendMessage(message);
				// Sends the sex id rather than the displayed text. The birthday goes as the text
				// shown in the birthday field.
				editProfile(mPhotoPath,mPhotoFrontPath,mPhotoBackPath,IDCardNumber, interest,profession,msex,nickname,birthday);
			}
		}
	}
	
	/**
	 * Created on the main thread, so the worker in editProfile posts here and all dialog and toast
	 * work runs on the UI thread. SHOW_PROGRESS_DIALOG carries the dialog text in obj;
	 * MSG_TIME_OUT_EXCEPTION and MSG_LOAD_ERROR may carry a message and fall back to a string
	 * resource when it is empty.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainActivity.SHOW_PROGRESS_DIALOG:
				// Reuses an existing dialog; its message is set only when the dialog is first
				// created.
				showProgressDialog((String) msg.obj);
				break;
			case MainActivity.HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case MainActivity.MSG_NETWORK_ERROR:
				hideProgressDialog();
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			// Success toasts and closes the screen; the saved login and the broadcast were already
			// handled on the worker thread.
			case UPDATE_INFO:
				hideProgressDialog();
				Toast.makeText(mContext, "资料修改成功",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MainActivity.MSG_TIME_OUT_EXCEPTION:
				hideProgressDialog();
				String timeMsg = (String) msg.obj;
				if(timeMsg == null || timeMsg.equals("")) {
					timeMsg = mContext.getString(R.string.timeout);
				}
				Toast.makeText(mContext, timeMsg, Toast.LENGTH_LONG).show();
				break;
			case MainActivity.MSG_LOAD_ERROR:
				hideProgressDialog();
				String error_Detail = (String) msg.obj;
				if(error_Detail != null && !error_Detail.equals("")) {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	
	@Override
	public void showProgressDialog(String msg) {
		// Creates the dialog lazily after hideProgressDialog has cleared it, so each new request
		// shows its own message.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		// Clearing the reference makes the next show build a fresh dialog with the new message.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/** 日期选择display */
	private void showDatePickerDialog() {
		// The picker opens on today's date, and the same values bound the allowed choice.
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePicker = new DatePickerDialog(mContext,
				new DatePickerDialog.OnDateSetListener() {

					/**
					 * params：view：该事件关联的组件 params：year：用户选择的年份
					 * params：monthOfYear：用户选择的月份 params：dayOfMonth：用户选择的日期
					 */
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Compares year, then month, then day against today, so any later date is
						// rejected. For example, the same year with a month index one above
						// today's clears the field.
						if (year > mYear
								|| ((year == mYear) && (monthOfYear > mMonth))
								|| ((year == mYear && monthOfYear == mMonth) && dayOfMonth > mDay)) {
							Toast.makeText(mContext, "出生日期不能晚于当前时间",
									Toast.LENGTH_LONG).show();
							mBirthday.setText("");
						} else {
							// Months from DatePicker are zero-based, the same as Calendar.MONTH
							// used for mYear/mMonth/mDay.
							mBirthday.setText(FeatureFunction.showdate(year,
									monthOfYear, dayOfMonth));
						}
					}
				}, mYear, mMonth, mDay);

		datePicker.show();
	}
	
	private void showPicDialog(Context context) {
		// Bottom sheet offering camera, gallery or cancel; picType and TEMP_FILE_NAME must already
		// be set by onClick.
		final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.choose_picture_dialog, null);
		// The very large minimum width stretches the sheet to the widest the window allows.
		final int cFullFillWidth = 10000;
		layout.setMinimumWidth(cFullFillWidth);
		Button cameraBtn = (Button) layout.findViewById(R.id.camera);
		Button galleryBtn = (Button) layout.findViewById(R.id.gallery);
		Button cancelBtn = (Button) layout.findViewById(R.id.cancelbtn);
		
		cameraBtn.setText(mContext.getString(R.string.camera));
		galleryBtn.setText(mContext.getString(R.string.gallery));
		cancelBtn.setText(mContext.getString(R.string.cancel));

		cameraBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				// Both the camera and gallery buttons set this shared flag in BusCommon before
				// leaving for the external activity.
				BusCommon.mTakePhoto = true;
				getImageFromCamera();
			}
		});

		galleryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				BusCommon.mTakePhoto = true;
				getImageFromGallery();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// 获取window的LayoutParams
		Window w = dlg.getWindow();
		// Gravity BOTTOM pins the sheet to the lower edge of the screen.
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
	 * 调用相机拍照
	 */
	private void getImageFromCamera() {
		// The camera writes its full image to /Bus/TEMP_FILE_NAME on external storage; doChoose
		// reads the same path back when no data intent is returned.
		final String dir = Environment.getExternalStorageDirectory() + "/Bus/";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The capture starts only when the folder exists or can be created; otherwise the tap does
		// nothing.
		if (FeatureFunction.newFolder(dir)) {
			File out = new File(Environment.getExternalStorageDirectory()
					+ "/Bus/", TEMP_FILE_NAME);
			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, REQUEST_GET_IMAGE_BY_CAMERA);
		}
	}

	/**
	 * 从相册选取照片
	 */
	private void getImageFromGallery() {
		// Picks from the external image store; the result returns under REQUEST_GET_URI and goes
		// through doChoose with isGallery true.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GET_URI);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "requestCode = " + requestCode);
		// Each branch acts only on RESULT_OK, so a cancelled camera, gallery, crop or rotate step
		// leaves the current pictures unchanged.
		switch (requestCode) {
		case REQUEST_GET_URI:
			if (resultCode == RESULT_OK) {
				doChoose(true,data);
			}
			break;
		case REQUEST_GET_BITMAP:
			if (resultCode == RESULT_OK) {
				// The crop step returns the 180 by 180 bitmap in the "data" extra because
				// startPhotoZoom asks for return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					mImageView.setImageBitmap(null);
					mBitmap = extras.getParcelable("data");
					mImageView.setImageBitmap(mBitmap);
					// Deletes the full-size camera file named by TEMP_FILE_NAME once the cropped
					// copy is in hand.
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/Bus/" + TEMP_FILE_NAME);
					if (file != null && file.exists()){
						file.delete();
					}

					// The cropped avatar is saved as header.jpg; the returned path becomes
					// mPhotoPath for the upload and is deleted in onDestroy.
					mPhotoPath = FeatureFunction.saveTempBitmap(mBitmap, "header.jpg");
				}
			}
			break;

		case REQUEST_GET_PHOTO_BITMAP:
			if (resultCode == RESULT_OK) {
				// The rotate screen returns a file path; an empty path leaves the photo and its
				// upload path unchanged.
				if (picType == 1) {
					String path = data.getStringExtra("path");
					if (path == null || path.equals("")) {

					} else {
						// Decodes the rotated file at full size and saves a copy named after its
						// side, whose path is uploaded later.
						mBitmap = BitmapFactory.decodeFile(path);
						mPhotoFrontView.setImageBitmap(null);
						mPhotoFrontView.setImageBitmap(mBitmap);
						mPhotoFrontPath = FeatureFunction.saveTempBitmap(mBitmap, "photoFront.jpg");
					}
				} else if (picType == 2) {
					String path = data.getStringExtra("path");
					if (path == null || path.equals("")) {

					} else {
						mBitmap = BitmapFactory.decodeFile(path);
						mPhotoBackView.setImageBitmap(null);
						mPhotoBackView.setImageBitmap(mBitmap);
						mPhotoBackPath = FeatureFunction.saveTempBitmap(mBitmap, "photoBack.jpg");
					}
				}
			}
			break;
		case REQUEST_GET_IMAGE_BY_CAMERA:
			if (resultCode == RESULT_OK) {
				// Camera results go through doChoose with isGallery false, which prefers the
				// returned intent and otherwise reads the file written under TEMP_FILE_NAME.
				doChoose(false,data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Turns a gallery or camera result into a file path, then sends it on to cropping or rotating
	 * according to picType.
	 */
	private void doChoose(boolean isGallery, Intent data) {
		String path = "";
		String extend = "";
		if (isGallery) {
			originalImage(data);
		} else {
			// When the camera returns a data intent its URI is used; when it returns none, the
			// image is the file named in EXTRA_OUTPUT.
			if (data != null) {
				originalImage(data);
			} else {
				path = Environment.getExternalStorageDirectory() + "/Bus/"
						+ TEMP_FILE_NAME;

				// The extension runs from the first dot in the path to the end, and only names
				// isPic accepts continue.
				extend = path.substring(path.indexOf("."), path.length());
				if (FeatureFunction.isPic(extend)) {
					// Avatar (picType 0) goes to the square crop; ID photos go to
					// RotateImageActivity, whose result arrives as REQUEST_GET_PHOTO_BITMAP.
					if (picType == 0) {
						startPhotoZoom(Uri.fromFile(new File(path)));
					}else{
						Intent intent = new Intent(mContext, RotateImageActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
					}
				}
			}
		}
	}
	
	/**
	 * 对原图进行操作
	 * 
	 * @param data
	 */
	private void originalImage(Intent data) {
		// Resolves a picked URI to a file path and routes it the same way as doChoose.
		Uri uri = data.getData();
		String path = "";
		String extend = "";
		// A URI with an authority is a content URI whose file path is read from the media DATA
		// column; a URI without one is used as a file path directly.
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			// A null cursor skips the picture without any message.
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			if (cursor == null) {

			} else {
				// An empty cursor or a row without a path picks nothing.
				path = cursor.moveToFirst() ? cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
				cursor.close();
				Log.d("may", "path=" + path);
				// The extension is taken from the last dot; a null path gives an empty extension,
				// so isPic decides whether anything happens.
				extend = path == null ? "" : path.substring(path.lastIndexOf("."),
						path.length());
				if (FeatureFunction.isPic(extend)) {
					if (picType == 0) {
						startPhotoZoom(Uri.fromFile(new File(path)));
					}else{
						Intent intent = new Intent(mContext, RotateImageActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
					}
				}
			}
		} else {
			// For a file URI the path comes from the URI itself, and its extension again starts at
			// the last dot.
			Log.d("may", "path=" + uri.getPath());
			path = uri.getPath();
			extend = path.substring(path.lastIndexOf("."), path.length());
			if (FeatureFunction.isPic(extend)) {
				if (picType == 0) {
					startPhotoZoom(Uri.fromFile(new File(path)));
				}else{
					Intent intent = new Intent(mContext, RotateImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, REQUEST_GET_PHOTO_BITMAP);
				}
				
			}
		}
	}
	
	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square crop of the given image; the result arrives
		// as REQUEST_GET_BITMAP.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		// return-data puts the cropped bitmap into the result's "data" extra, which
		// onActivityResult reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_GET_BITMAP);
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the bitmaps from the views before freeing the loader buffer and recycling
		// mBitmap, so no view keeps a recycled bitmap.
		mImageView.setImageBitmap(null);
		mPhotoBackView.setImageBitmap(null);
		mPhotoFrontView.setImageBitmap(null);
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		// Removes the saved avatar temp file, if one was made.
		if(!TextUtils.isEmpty(mPhotoPath)){
			File file = new File(mPhotoPath);
			if(file != null && file.exists()){
				file.delete();
			}
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Runs the upload on a new thread so the network call stays off the UI thread. Each outcome is
	 * posted to mHandler, which also hides the progress dialog.
	 */
	private void editProfile(final String userFace,final String photoFrontPath, final String photoBackPath, final String IDCardNumber, final String interest,final String profession,final String sex,final String nickname,final String birth) {
		if (BusCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						LoginResult loginResult = BusCommon.getFimilarInfo()
								.editProfile(userFace,photoFrontPath,photoBackPath,IDCardNumber,interest,profession,sex,nickname,birth,"3");

						// A null result, a missing state or a non-zero code all count as failure.
						if (loginResult == null || loginResult.mState == null
								|| loginResult.mState.code != 0) {
							Message message = new Message();
							message.what = MainActivity.MSG_LOAD_ERROR;
							// The server's error text is attached only when non-empty; otherwise
							// the handler shows the generic load error.
							if (loginResult != null
									&& loginResult.mState != null
									&& loginResult.mState.errorMsg != null
									&& !loginResult.mState.errorMsg.equals("")) {
								message.obj = loginResult.mState.errorMsg;
							}
							mHandler.sendMessage(message);
						} else {
							// Saves the returned user and uid before broadcasting, so anything
							// reacting to UPDATE_PROFILE_ACTION reads the new profile.
							BusCommon.saveLoginResult(mContext, loginResult.mUser);
							BusCommon.setUid(loginResult.mUser.uid);
							sendBroadcast(new Intent(ProfileTab.UPDATE_PROFILE_ACTION));
							mHandler.sendEmptyMessage(UPDATE_INFO);
						}
					} catch (BusException e) {
						e.printStackTrace();
						Message msg = new Message();
						// A BusException is reported as a timeout with the timeout string
						// attached.
						msg.what = MainActivity.MSG_TIME_OUT_EXCEPTION;
						msg.obj = mContext.getString(R.string.timeout);
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Also covers the network going away after checkEdit; MSG_NETWORK_ERROR hides the progress
			// dialog shown there.
			mHandler.sendEmptyMessage(MainActivity.MSG_NETWORK_ERROR);
		}
	}
	
	/**
	 * Builds a one-column list of mSexList inside an AlertDialog, with the current position
	 * highlighted.
	 */
	private void showSexDialog() {
		ListView listView = new ListView(mContext);
		listView.setBackgroundColor(mContext.getResources().getColor(
				R.color.white));
		listView.setCacheColorHint(0);
		listView.setSelector(mContext.getResources().getDrawable(
				R.drawable.list_selector));
		listView.setDivider(new ColorDrawable(mContext.getResources().getColor(
				R.color.devider_color)));
		listView.setDividerHeight(1);
		final SexAdapter adapter = new SexAdapter(mContext, mSexList);
		// With mSexPos -1 the adapter gets no valid position to highlight.
		adapter.setCurrentPos(mSexPos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// mSexDialog is assigned below before show, so it is set by the time a row can be
				// tapped; choosing a row updates mSexPos and the shown text.
				mSexDialog.dismiss();
				mSexPos = position;
				mSex.setText(mSexList.get(mSexPos).name);
				adapter.setCurrentPos(position);
				adapter.notifyDataSetChanged();
			}
		});
		// A new dialog is built on each open and replaces the stored reference.
		mSexDialog = new AlertDialog.Builder(this).create();
		mSexDialog.setTitle(mContext.getString(R.string.sex));
		mSexDialog.setView(listView, 0, 0, 0, 0);
		mSexDialog.show();
	}
}
