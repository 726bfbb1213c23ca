/*
 * Splash screen that checks external storage and passes the stored bus-line data version to
 * checkBusUpgrade. When a download address comes back, it downloads, unzips and loads the new data
 * before opening MainActivity. The version check runs on a background thread and reports back
 * through mHandler on the main thread, while download and unzip run in tasks that are given this
 * activity. readTxtFile parses the unpacked text file, and saveBusLineData replaces all four bus
 * tables, stores the new version in shared preferences and moves on. The fields buslineversion,
 * buslineurl and lineversionInfo carry state between these steps.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.DB.BeaconTable;
import com.valtebex.yfhybus.DB.BusCityTable;
import com.valtebex.yfhybus.DB.BusLineTable;
import com.valtebex.yfhybus.DB.BusSiteTable;
import com.valtebex.yfhybus.DB.DBHelper;
import com.valtebex.yfhybus.entity.BusCity;
import com.valtebex.yfhybus.entity.BusLine;
import com.valtebex.yfhybus.entity.BusLineData;
import com.valtebex.yfhybus.entity.BusLineSite;
import com.valtebex.yfhybus.entity.BusLineVersionInfo;
import com.valtebex.yfhybus.entity.BusSite;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.DownLoaderTask;
import com.valtebex.yfhybus.global.ZipExtractorTask;
import com.valtebex.yfhybus.net.BusException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

	private Context mContext;
	private TextView mPromptView;
	
	/**
	 * Message code for a version reply that has a download address; the handler then starts the
	 * download.
	 */
	public static final int HAVE_NEW_BUS_VERSION=11316;
	private String buslineversion="";//手机得到的版本
	/**
	 * Read once when the class loads, from the external storage path; the download, zip and text
	 * paths below all point into this same folder.
	 */
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath()+"/BusLineData/";//用来存储下载后的有轨行的文件夹		
	private String buslineurl="";//下载的url
	private BusLineVersionInfo lineversionInfo;
	private BusLineData mBusLineData;
	
	/**
	 * Created as a field during construction on the main thread, so its messages are handled on
	 * the UI thread even when sent from the version-check thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent when no network is found: shows the error and goes straight to MainActivity
			// without checking the version.
			case 11306:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				
				break;
			case 11307:
				// A null or empty text falls back to the timeout string.
				String message = (String) msg.obj;
				if (message == null || message.equals(""))
					message = mContext.getString(R.string.timeout);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG)
						.show();
		
				Intent weintent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(weintent);
				finish();
				break;
				
			case HAVE_NEW_BUS_VERSION:
				mPromptView.setVisibility(View.VISIBLE);
				mPromptView.setText("正在更新数据包，请稍后…");
				// lineversionInfo was set by the check thread before it sent this message, so the
				// url can be read here.
				buslineurl=lineversionInfo.mBusLineVersion.downloadUrl;
				doDownLoadWork();				
				break;
				
			default:
				break;

			}
		}
	};
	
	/** 
	 * Called when the activity is first created. 
	 */  
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.welcome); 
	    
	    mContext = this;
	    mPromptView = (TextView)findViewById(R.id.prompt);
        
         checkSdCard();//检测sdcard卡是否存在
        checkBusLineUpgrade();
	}

	//检测sdcard卡
	private boolean checkSdCard()
	{
		boolean flag = false;
		// Only a mounted external storage state counts; otherwise a dialog is shown whose button
		// closes the activity.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			flag = true; 
			createBusLineDir();
		}else{			
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("提示:").setMessage("sd卡错误,请检查过后重新打开本软件 ").setIcon(R.drawable.ic_launcher).setPositiveButton("确定", 
					
			new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					finish();
				}
			}).show(); 
		}
		
		return flag;
	}
	
	//创建存储下载数据包的文件夹
		private void createBusLineDir(){
			File destDir = new File(ROOT_DIR);
	        // When the folder already exists, it is deleted and created again.
	        if (!destDir.exists()) {
	        	destDir.mkdirs();
	        }else
	        {
	        	destDir.delete();
	        	destDir.mkdirs();
	        }
			
		}
		
	public void showMainpage(){
			// Posts to the main looper, so it can be called from the check thread; MainActivity
			// opens after a 2000 ms delay.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 2000L);
		}
		
		//获取当前公交信息版本号
		private void checkBusLineUpgrade() {
			// Without a network the check is skipped and message 11306 is sent at once.
			if (BusCommon.verifyNetwork(mContext)) {
				SharedPreferences pre = getSharedPreferences("bus_line_version",
						Context.MODE_PRIVATE);
				// An empty string is passed when no version has been saved yet, e.g. on first run.
				buslineversion = pre.getString("bus_line_version", ""); // 得到SharedPreferences中键为bus_line_version的数据	
			    new Thread() {
					public void run() {
						try {
							// Runs off the main thread; a BusException from the check becomes
							// message 11307 carrying the timeout text.
							lineversionInfo = BusCommon.getFimilarInfo()
									.checkBusUpgrade(buslineversion);
							
							// Every field is null-checked and state code 0 is required; any other
							// reply goes through showMainpage.
							if (lineversionInfo != null
									&& lineversionInfo.mState != null
									&& lineversionInfo.mState.code == 0
									&& lineversionInfo.mBusLineVersion != null) {
								//有下载地址即进行下载
								if (!TextUtils.isEmpty(lineversionInfo.mBusLineVersion.downloadUrl)) {
									Message msg = new Message();
									msg.what = HAVE_NEW_BUS_VERSION;
									mHandler.sendMessage(msg); // 向Handler发送消息,更新UI
								
								}else{
									// An empty download address means there is nothing to fetch,
									// so MainActivity opens at once, started from this worker
									// thread.
									Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
									startActivity(intent);
									finish();
								}
							} else {
								showMainpage();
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
		
		
		
		/**
		 * 下载解压任务	 
		 */
		public void doZipExtractorWork() {
			
			
			////解压下载后的有轨行
			//先获取下载后有轨行数据包的名字
			String filename=buslineurl.substring(buslineurl.lastIndexOf("/"));
			try {
				// The archive and its target folder are both under /BusLineData/ on external
				// storage.
				ZipExtractorTask task = new ZipExtractorTask(Environment
						.getExternalStorageDirectory().getPath()
						+ "/BusLineData/"+filename,//在SD卡上生成.zip包路径
						Environment.getExternalStorageDirectory().getPath()
						+ "/BusLineData/", this, true);
				task.execute();
				Log.v("zip", "zip");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 下载任务	 
		 */
		private void doDownLoadWork() {
			///下载有轨行数据包
			try {
				// Downloads from buslineurl into the data folder; exceptions from creating or
				// starting the task are only printed.
				DownLoaderTask task = new DownLoaderTask(buslineurl,//有轨行url
						Environment.getExternalStorageDirectory().getPath()
								+ "/BusLineData/", this);
				task.execute();
				Log.v("d", "d");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		 /** 
		 * 读取文本文件内容
		 */
		
	 public void readTxtFile() {  
	        // The text file is named after the reply's version string, e.g. version "v3" reads
	        // /BusLineData/v3.txt, so lineversionInfo must already be set.
	        String pathname = Environment.getExternalStorageDirectory().getPath()+ "/BusLineData/"+lineversionInfo.mBusLineVersion.version+".txt";      
	        String line="";  
	        String result = "";  
	        boolean read = false;
	        InputStream instream = null;  
	        File file = new File(pathname);    
              
	            // Only a directory is rejected here; a missing file is caught below as
	            // FileNotFoundException.
	            if (file.isDirectory()){  
	            Log.d("TestFile", "The File doesn't not exist."); 
	        }  
	        else {  
	            try {  
	                instream = new FileInputStream(file);  
	                if (instream != null){  
	                    InputStreamReader inputreader = new InputStreamReader(instream);  
	                    BufferedReader buffreader = new BufferedReader(inputreader);  
	        //分行读取  
	                    while ((line = buffreader.readLine()) != null){  
	                        // Lines are joined with no separator, so the lines "ab" and "cd"
	                        // become "abcd".
	                        result = result + line;  
	                    }  
	                    instream.close();  
	                    read = true;
	                }  
	            }  
	            catch (FileNotFoundException e) {  
	                Log.d("TestFile", "The File doesn't not exist.");  
	            }  
	            catch (IOException e) {  
	                Log.d("TestFile", e.getMessage());  
	            }  
	        }  
	        // When the file is a directory or cannot be read, the tables and the saved version stay
	        // as they are, so the next start downloads the data again.
	        if (!read) {
	            showMainpage();
	            return;
	        }
	        // BusLineData parses the joined text; saving only starts once the whole file has been
	        // read.
	        mBusLineData = new BusLineData(result);
	        saveBusLineData();
	        Log.v("r", "r");
	    }  
	 /**
		 * 数据存库
		 */
		private void saveBusLineData() {
			List<BusLine> mBusLineList = new ArrayList<BusLine>();
			List<BusCity> mBusCityList = new ArrayList<BusCity>();
			List<BusSite> mBeaconList = new ArrayList<BusSite>();
			List<BusLineSite> mBusSiteList = new ArrayList<BusLineSite>();
			//每次删除数据库以前的无用信息
			SQLiteDatabase mdb = DBHelper.getInstance(mContext).getWritableDatabase();
			BeaconTable mBeaconTable = new BeaconTable(mdb);
			mBeaconTable.delete();
			BusLineTable mBusLineTable = new BusLineTable(mdb);				
			mBusLineTable.delete();
			BusCityTable mBusCityTable = new BusCityTable(mdb);				
			mBusCityTable.delete();
			BusSiteTable mBusSiteTable = new BusSiteTable(mdb);				
			mBusSiteTable.delete();

			SQLiteDatabase db =DBHelper.getInstance(mContext).getWritableDatabase();
			SQLiteDatabase dbr = DBHelper.getInstance(mContext).getReadableDatabase();

			if (mBusLineData != null) {
				try {

					// 子表的数据
					if (mBusLineData.mBeaconList != null
							&& mBusLineData.mBeaconList.size() != 0) {
						mBeaconList = mBusLineData.mBeaconList;
						BeaconTable beaconTable = new BeaconTable(db);				
						beaconTable.insert(mBeaconList);
					}							
					if (mBusLineData.mBusLineList != null
							&& mBusLineData.mBusLineList.size() != 0) {
						mBusLineList = mBusLineData.mBusLineList;
						BusLineTable busLineTable = new BusLineTable(db);				
						busLineTable.insert(mBusLineList);
					}						
					if (mBusLineData.mBusCityList != null
							&& mBusLineData.mBusCityList.size() != 0) {
						mBusCityList = mBusLineData.mBusCityList;
						BusCityTable busCityTable = new BusCityTable(db);						
						busCityTable.insert(mBusCityList);
					}
					// 这个要多次插入
					if (mBusLineData.mBusSiteList != null
							&& mBusLineData.mBusSiteList.size() != 0) {
						mBusSiteList = mBusLineData.mBusSiteList;
						BusSiteTable busSiteTable = new BusSiteTable(db);		
						BeaconTable readBeaconTable = new BeaconTable(dbr);
						// Each site looks up its beacon by id in the table just filled and takes
						// the beacon name as its site name before it is inserted.
						for (int i = 0; i < mBusSiteList.size(); i++) {
							// 写入beaconid对应站名
							BusSite beacon=readBeaconTable.query(
									mBusSiteList.get(i).beaconID);
							mBusSiteList.get(i).siteName=beacon.beaconName;
							busSiteTable.insert(mBusSiteList.get(i));
						}

					}
				} catch (Exception e) {
						e.printStackTrace();
				}//end of try				
			}//end of if			
			
			SharedPreferences pre = getSharedPreferences("bus_line_version",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			// Stored only after the inserts, so a crash before this point leaves the old version
			// and the next start checks again.
			editor.putString("bus_line_version", lineversionInfo.mBusLineVersion.version);
			editor.commit();
			
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		//返回键退出程序
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Releasing Back ends the activity and then the whole process, so super does not run
			// for that event.
			if (event.getAction() == KeyEvent.ACTION_UP
					&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				System.exit(0);
			}
			return super.dispatchKeyEvent(event);
		}
		
}
