/*
 * Keeps app-wide state in static fields and stores user data and settings in SharedPreferences.
 * The logged-in User, ShoperConfig, Version and per-id CommentList objects are Java-serialized,
 * Base64-encoded and saved as strings. Each matching getter reverses this and returns null when
 * nothing is saved or decoding fails. The uid, address and coordinate getters prefer the in-memory
 * value and fall back to stored preferences when it is unset. verifyNetwork updates a cached
 * network flag, while appOnResume and appOnStop toggle isApplicationActive around a one-time
 * service start.
 */
package com.valtebex.yfhybus.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valtebex.yfhybus.entity.CommentList;
import com.valtebex.yfhybus.entity.ShoperConfig;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.entity.Version;
import com.valtebex.yfhybus.net.BusInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class BusCommon {
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String DISCUZZE = "discuzze";
	public static final String BAO_DIAN_SHARED = "bao_dian_shared";
	private static final String SHOPER_CONFIG = "shoper_config";
	public static final String SHOPER_CONFIG_SHARED = "shoper_config_shared";
	/**
	 * This holds the same string as VERSION_SHARED, so both constants name one preferences file.
	 */
	public static final String SHOWGUDIEVERSION = "version_shared";
	public static final String COLLECT_LIST = "collect_list";
	public static final String COMMENT_SHARED = "comment_shared";
	public static final String MESSAGE_NOTIFY_SHARED = "message_notify_shared";
	public static final String MESSAGE_NOTIFY = "message_notify";
	public static final String SOUND = "sound";
	private static final String CARD_RECORD_SHARED = "card_record_shared";
	private static final String CARD_CREDIT_LIST="card_credit_list";
	private static final String CARD_CASH_LIST="card_cash_list";
	public static final String CARD_SHOP = "card_shop";
	public static final String CARD_SHOPLIST = "card_shoplist";
	public static final String REMENBER_SHARED = "remenber_shared";
	public static final String ISREMENBER = "isRemenber";
	/**
	 * Holds the last result of verifyNetwork. It stays false until that method first runs and
	 * changes only through setNetWorkState.
	 */
	private static Boolean mIsNetWorkAvailable = false;
	public static final String LOGIN_SHARED = "login_shared";
	public static final String LOGIN_RESULT = "login";
	public static final String VERSION_SHARED = "version_shared";
	public static final String VERSION_RESULT = "version";
	public static final String BUS_LINE_VERSION = "bus_line_version";
	public static final int LOAD_SIZE = 20;
	public static final String HELP_URL = BusInfo.SERVER + "User/index/help_app";
	public static final String PROTOCAL_URL = BusInfo.SERVER + "User/index/regist_content";
	/**
	 * A single instance is created when the class loads, and getFimilarInfo hands every caller
	 * this same object.
	 */
	private static BusInfo mFimilarInfo = new BusInfo();
	/**
	 * The value "0" means no uid has been set in memory; getUid then falls back to the stored
	 * login.
	 */
	private static String mUid = "0";
	public static boolean mChatInit = false;
	/**
	 * appOnResume sets this to true and appOnStop sets it to false. It gates the service start so
	 * that it runs once per inactive-to-active transition.
	 */
	public static boolean isApplicationActive = false;
	/**
	 * Zero means unknown, so getCurrentLat and getCurrentLng reload from LOCATION_SHARED while the
	 * value is not above zero.
	 */
	private static double mCurrentLat = 0,mCurrentLng = 0;
	public static String mCurrentAddr = "";
	public static String mStationNotify = "";
	public static String mPreSiteId = "";
	public static boolean mServiceRunning = false;
	/**
	 * When set, the next appOnStop call only clears this flag and does not touch
	 * isApplicationActive.
	 */
	public static boolean mTakePhoto = false;
	public static final int[] FRIEND_LEVEL = {10, 20, 30, 40, 50, 60};
	public static int CART_COUNT = 0;
	public static final String SELECTED_CITY_SHARED = "selected_city_shared";
	public static final String CITY = "city";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String SELECTED_CITY = "selected_city";
	public static final String LOCATION_SHARED = "location_shared";
	public static final String LANGUAGE_SHARED = "language_shared";
	public static final String LANGUAGE_CHOOSED = "language_choosed";
	public static final String RUSSIAN = "ru";
	public static final String ENGLISH = "en";
	public static final String CHINESE = "zh";
	public static final int RQF_PAY = 1;
	public static  void setNetWorkState(boolean state){
		mIsNetWorkAvailable = state;
	}
	
	public static boolean getNetWorkState(){
		return mIsNetWorkAvailable;
	}
	
	/**
	 * Both axes are scaled by newWidth/width. For example, a 400x300 bitmap with newWidth 200
	 * gives a factor of 0.5 and a 200x150 result; filtering is on for smoother output.
	 */
	private static Bitmap resizeImage(Bitmap bitmap,int newWidth,int newHeight){  
		int width = bitmap.getWidth();  
		int height = bitmap.getHeight();  
       
		float scaleWidth = ((float)newWidth)/width;  
		float scaleHeight = ((float)newHeight)/height;  
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleWidth);  
		return Bitmap.createBitmap(bitmap, 0, 0, width,height,matrix, true);  
	}
	
	/**
	 * Returns true only when an active network exists and reports connected. It records the same
	 * outcome through setNetWorkState, so later getNetWorkState calls see it without querying the
	 * system again.
	 */
	public static boolean verifyNetwork(Context context) {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which is treated as offline.
		if (networkInfo != null) {
			
			if (networkInfo.isConnected()) {
				result = true;
				setNetWorkState(true);
			} else {
				setNetWorkState(false);
			}
		} else {
			setNetWorkState(false);
		
		}
		return result;
	}
	
	public static BusInfo getFimilarInfo(){
		return mFimilarInfo;
	}
	
	public static void  appOnStop(Context context){
		// Marks the app inactive only when it is not in the foreground, is currently active, and
		// mTakePhoto is clear. If mTakePhoto is set, the flag is cleared instead, so that one stop
		// leaves isApplicationActive unchanged.
		if(!FeatureFunction.isAppOnForeground(context) && isApplicationActive && !mTakePhoto){
			Log.e("GetupCommon", "appOnStop");
			isApplicationActive = false;
		}else if(mTakePhoto){
			mTakePhoto = false;
		}
		
	}
	
	public static void appOnResume(Context context){
		
		// The service starts only on the inactive-to-active transition, so repeated resumes while
		// active do nothing until appOnStop resets the flag.
		if(isApplicationActive == false){
			isApplicationActive = true;
			
			FeatureFunction.startService(context); 
			
			
			
		}
	}
	
	/**
	 * This is a non-static inner class, so creating an instance needs an enclosing BusCommon
	 * object.
	 */
	public class  GPSInfo  {  
		public double lat;
		public double lng;
	}
	
	/**
	 * Java-serializes the user and stores it Base64-encoded under LOGIN_RESULT, and getLoginResult
	 * reverses this. If writeObject throws, for example because User is not Serializable, the
	 * error is only printed and whatever bytes were written are still stored. commit writes
	 * synchronously before returning.
	 */
	public static void saveLoginResult(Context context,User user){ 
		SharedPreferences spf = context.getSharedPreferences(LOGIN_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        // 3000 is only the starting capacity; the buffer grows for larger objects.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3000) ; 
        try{ 
              ObjectOutputStream oos = new ObjectOutputStream(baos) ; 
              oos.writeObject(user) ; 
              oos.close() ; 
        }catch(IOException e){ 
              e.printStackTrace() ; 
        } 
        // Base64.DEFAULT inserts line breaks, and the getters decode with the same flag, which
        // accepts them.
        String encoded = new String(Base64.encode(baos.toByteArray() , Base64.DEFAULT)) ;         
        editor.putString(LOGIN_RESULT, encoded);
        editor.commit();  
        
         
	}
	
	/**
	 * Uses the same serialize-and-encode scheme as saveLoginResult, but in its own preferences
	 * file under the private SHOPER_CONFIG key.
	 */
	public static void saveShoperConfig(Context context,ShoperConfig shoperconfig){ 
		SharedPreferences spf = context.getSharedPreferences(SHOPER_CONFIG_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3000) ; 
        try{ 
              ObjectOutputStream oos = new ObjectOutputStream(baos) ; 
              oos.writeObject(shoperconfig) ; 
              oos.close() ; 
        }catch(IOException e){ 
              e.printStackTrace() ; 
        } 
        String encoded = new String(Base64.encode(baos.toByteArray() , Base64.DEFAULT)) ;         
        editor.putString(SHOPER_CONFIG, encoded);
        editor.commit();  
        
         
	}
		
	/**
	 * Returns null when nothing is stored or when decoding, deserializing or casting fails. The
	 * broad Exception catch also covers a stored object of another class and malformed Base64.
	 */
	public static ShoperConfig getShoperConfig(Context context){
		ShoperConfig shoperconfig ; 
		SharedPreferences spf = context.getSharedPreferences(SHOPER_CONFIG_SHARED, Context.MODE_PRIVATE);  
		String stored = spf.getString(SHOPER_CONFIG,"" ); 
		if(stored.equals("")){  
			shoperconfig = null;
		}else{  
			byte[] bytes = Base64.decode(stored.getBytes(), Base64.DEFAULT) ;  
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes) ; 
			try{ 
				ObjectInputStream ois = new ObjectInputStream(bais) ; 
				shoperconfig = (ShoperConfig)ois.readObject() ; 
			}catch(StreamCorruptedException e){ 
				e.printStackTrace() ; 
				shoperconfig = null;
			}catch(IOException e){ 
				e.printStackTrace() ; 
				shoperconfig = null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				shoperconfig = null;
			}catch (Exception e) {
				e.printStackTrace();
				shoperconfig = null;
			}
		} 
		return shoperconfig; 
	}
	
	/**
	 * Decodes the same way as getShoperConfig. Null means no login is saved, the stored text is
	 * unreadable, or the saved User no longer matches the current class.
	 */
	public static User getLoginResult(Context context){ 
        User user ; 
        SharedPreferences spf = context.getSharedPreferences(LOGIN_SHARED, Context.MODE_PRIVATE);  
        String stored = spf.getString(LOGIN_RESULT,"" ); 
        if(stored.equals("")){  
              user = null;
        }else{  
              byte[] bytes = Base64.decode(stored.getBytes(), Base64.DEFAULT) ;  
              ByteArrayInputStream bais = new ByteArrayInputStream(bytes) ; 
              try{ 
                    ObjectInputStream ois = new ObjectInputStream(bais) ; 
                    user = (User)ois.readObject() ; 
              }catch(StreamCorruptedException e){ 
                    e.printStackTrace() ; 
                    user = null;
              }catch(IOException e){ 
                    e.printStackTrace() ; 
                    user = null;
              } catch (ClassNotFoundException e) {
            	  e.printStackTrace();
            	  user = null;
          }catch (Exception e) {
        	  e.printStackTrace();
        	  user = null;
        }
        } 
        return user; 
  }

	/**
	 * Deserializes the whole stored User on every call just to test it for null.
	 */
	public static boolean isLogin(Context context) {
		return getLoginResult(context) != null;
	}
	
	public static void setUid(String uid) {
		mUid = uid;
	}
	
	/**
	 * An in-memory uid other than "0" wins. Otherwise the stored login's uid is returned without
	 * being cached, and "0" is returned when no login is saved.
	 */
	public static String getUid(Context context) {
		String uid = "0";
		if (mUid.equals("0")) {
			// No uid set yet: fall back to the stored login
			User user = BusCommon.getLoginResult(context);
			if (user != null) {
				uid = user.uid;
			}
		} else {
			uid = mUid;
		}
		return uid;
	}
	
	public static void setCurrentLat(double lat) {
		mCurrentLat = lat;
	}
	
	public static void setCurrentLng(double lng) {
		mCurrentLng = lng;
	}
	
	public static void setCurrentAddr(String addr) {
		mCurrentAddr = addr;
	}
	
	public static String getAddr() {
		return mCurrentAddr;
	}
	
	public static void setStationNotify(String notify) {
		mStationNotify = notify;
	}
	
	public static String getStationNotify() {
		return mStationNotify;
	}
	
	public static void setPreSiteId(String siteid) {
		mPreSiteId = siteid;
	}
	
	public static String getPreSiteId() {
		return mPreSiteId;
	}
	
	public static double getLat() {
		return mCurrentLat;
	}
	
	public static double getLng() {
		return mCurrentLng;
	}
	
	/**
	 * A non-empty in-memory address is returned directly. Otherwise CITY is read from
	 * LOCATION_SHARED with "0" as the default and cached, so later calls skip the preference read.
	 */
	public static String getCurrentAddr(Context context) {
		if (!"".equals(mCurrentAddr)) {
			return mCurrentAddr;
		} else {
			SharedPreferences preferences = context.getSharedPreferences(BusCommon.LOCATION_SHARED, Context.MODE_PRIVATE);
			String city = preferences.getString(CITY, "0");
			mCurrentAddr = city;
			return city;
		}
	}
	
	/**
	 * Only a value above zero counts as cached, so a stored 0 or a negative latitude is read and
	 * parsed again on every call. A stored "30.5" is parsed once, cached, and then returned
	 * directly. A non-numeric stored string makes parseDouble throw NumberFormatException.
	 */
	public static double getCurrentLat(Context context) {
		if (mCurrentLat > 0) {
			return mCurrentLat;
		} else {
			SharedPreferences preferences = context.getSharedPreferences(BusCommon.LOCATION_SHARED, Context.MODE_PRIVATE);
			String latStr = preferences.getString(LAT, "0");
			double lat = Double.parseDouble(latStr);
			mCurrentLat = lat;
			return lat;
		}
	}
	
	/**
	 * Follows the same rule as getCurrentLat. A stored "104.06" is cached after the first read,
	 * while a stored "0" keeps triggering the preference read.
	 */
	public static double getCurrentLng(Context context) {
		if (mCurrentLng > 0) {
			return mCurrentLng;
		} else {
			SharedPreferences preferences = context.getSharedPreferences(BusCommon.LOCATION_SHARED, Context.MODE_PRIVATE);
			String lngStr = preferences.getString(LNG, "0");
			double lng = Double.parseDouble(lngStr);
			mCurrentLng = lng;
			return lng;
		}
	}
	public static final int UNREAD_ID = 1000;
	public static final String ALL_LIST = "all_list";
	/**
	 * Sends a fresh Message with the text as obj. The handler's own thread receives it, whichever
	 * thread calls this.
	 */
	public static void sendMsg(Handler handler, int what,String text) {		
		Message hintMsg = new Message();		
		hintMsg.what = what;
		hintMsg.obj = text;
		handler.sendMessage(hintMsg);
	}
	
	
	/**
	 * The notification switch and the sound switch share MESSAGE_NOTIFY_SHARED under separate
	 * keys.
	 */
	public static void setAcceptMsgAuth(Context context, boolean isReceive) {
		SharedPreferences spf = context.getSharedPreferences(MESSAGE_NOTIFY_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        editor.putBoolean(MESSAGE_NOTIFY, isReceive);
        editor.commit(); 
	}
	
	public static void setOpenSound(Context context, boolean isOpen) {
		SharedPreferences spf = context.getSharedPreferences(MESSAGE_NOTIFY_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        editor.putBoolean(SOUND, isOpen);
        editor.commit(); 
	}
	
	/**
	 * Defaults to true when never set, and getOpenSound does the same, so both switches read as on
	 * until explicitly turned off.
	 */
	public static boolean getAcceptMsgAuth(Context context) {
		SharedPreferences spf = context.getSharedPreferences(MESSAGE_NOTIFY_SHARED, Context.MODE_PRIVATE);  
        return spf.getBoolean(MESSAGE_NOTIFY, true);
	}
	
	public static boolean getOpenSound(Context context) {
		SharedPreferences spf = context.getSharedPreferences(MESSAGE_NOTIFY_SHARED, Context.MODE_PRIVATE);  
        return spf.getBoolean(SOUND, true);
	}
	
	/**
	 * Uses the same serialize-and-Base64 scheme as saveLoginResult, stored under VERSION_RESULT.
	 */
	public static void saveVersionResult(Context context,Version version){ 
		SharedPreferences spf = context.getSharedPreferences(VERSION_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3000) ; 
        try{ 
              ObjectOutputStream oos = new ObjectOutputStream(baos) ; 
              oos.writeObject(version) ; 
              oos.close() ; 
        }catch(IOException e){ 
              e.printStackTrace() ; 
        } 
        String encoded = new String(Base64.encode(baos.toByteArray() , Base64.DEFAULT)) ;         
        editor.putString(VERSION_RESULT, encoded);
        editor.commit();   
	}
	
	/**
	 * Returns null when nothing is saved or when the stored text cannot be turned back into a
	 * Version.
	 */
	public static Version getVersionResult(Context context){ 
        Version version ; 
        SharedPreferences spf = context.getSharedPreferences(VERSION_SHARED, Context.MODE_PRIVATE);  
        String stored = spf.getString(VERSION_RESULT,"" ); 
        if(stored.equals("")){  
        	version = null;
        }else{
        	byte[] bytes = Base64.decode(stored.getBytes(), Base64.DEFAULT) ;
        	
        	ByteArrayInputStream bais = new ByteArrayInputStream(bytes) ; 
        	try{ 
        		ObjectInputStream ois = new ObjectInputStream(bais) ; 
        		version = (Version)ois.readObject() ; 
            }catch(StreamCorruptedException e){ 
            	e.printStackTrace() ; 
            	version = null;
            }catch(IOException e){ 
            	e.printStackTrace() ; 
            	version = null;
            } catch (ClassNotFoundException e) {
            	e.printStackTrace();
            	version = null;
            }catch (Exception e) {
            	e.printStackTrace();
            	version = null;
            }
        }
        return version;
  }
	
	/**
	 * Returns the literal fragment with the double quotes around RSA included.
	 */
	public static String getSignType(){  		
		return "sign_type=\"RSA\"";
	}
	
	/**
	 * Each comment list is keyed by baodian_id inside COMMENT_SHARED, so different ids keep
	 * separate entries and saving again replaces that id's entry. An empty or null id still
	 * serializes the list but stores nothing.
	 */
	public static void saveCommentList(Context context, CommentList commentList, String baodian_id){ 
		SharedPreferences spf = context.getSharedPreferences(COMMENT_SHARED, Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = spf.edit(); 
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3000) ; 
        try{ 
              ObjectOutputStream oos = new ObjectOutputStream(baos) ; 
              oos.writeObject(commentList) ; 
              oos.close() ; 
        }catch(IOException e){ 
              e.printStackTrace() ; 
        } 
        String encoded = new String(Base64.encode(baos.toByteArray() , Base64.DEFAULT)) ;
        if (!TextUtils.isEmpty(baodian_id)) {
        	editor.putString(baodian_id, encoded);
        }        
        editor.commit();   
	}
	
	/**
	 * An empty or null id skips the lookup and yields null. An id with nothing saved, or with
	 * unreadable data, also yields null.
	 */
	public static CommentList getCommentList(Context context, String baodian_id){ 		
        CommentList commentList ; 
        String stored = "";
        SharedPreferences spf = context.getSharedPreferences(COMMENT_SHARED, Context.MODE_PRIVATE);  
        if (!TextUtils.isEmpty(baodian_id)) {
        	stored = spf.getString(baodian_id,"" ); 
        }        
        if(stored.equals("")){  
        	commentList = null;
        }else{
        	byte[] bytes = Base64.decode(stored.getBytes(), Base64.DEFAULT) ;
        	
        	ByteArrayInputStream bais = new ByteArrayInputStream(bytes) ; 
        	try{ 
        		ObjectInputStream ois = new ObjectInputStream(bais) ; 
        		commentList = (CommentList)ois.readObject() ; 
            }catch(StreamCorruptedException e){ 
            	e.printStackTrace() ; 
            	commentList = null;
            }catch(IOException e){ 
            	e.printStackTrace() ; 
            	commentList = null;
            } catch (ClassNotFoundException e) {
            	e.printStackTrace();
            	commentList = null;
            }catch (Exception e) {
            	e.printStackTrace();
            	commentList = null;
            }
        }
        return commentList;
	}
}
