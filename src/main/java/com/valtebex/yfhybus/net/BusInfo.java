/*
 * Sends every request the app makes to its HTTP server and turns each reply into a result object.
 * Each public method fills a Parameters bundle with form fields and POSTs it through request to a
 * path appended to SERVER. request calls Utility.openUrl and cuts anything before the first brace.
 * The methods keep no instance state; they share only the static SERVER prefix, the LOAD_SIZE page
 * size, and the uid, position and app context read from BusCommon and StringsApp at call time. A
 * reply becomes a whole entity, an AppState built from its "state" object, or one string taken
 * from "data".
 */
package com.valtebex.yfhybus.net;

import android.text.TextUtils;
import android.util.Log;

import com.valtebex.yfhybus.StringsApp;
import com.valtebex.yfhybus.entity.AdCouponList;
import com.valtebex.yfhybus.entity.AdMbeaconResult;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.BusLineNearList;
import com.valtebex.yfhybus.entity.BusLineVersionInfo;
import com.valtebex.yfhybus.entity.BusPayRecordList;
import com.valtebex.yfhybus.entity.BusPayResult;
import com.valtebex.yfhybus.entity.CommentList;
import com.valtebex.yfhybus.entity.ConsumeRecordList;
import com.valtebex.yfhybus.entity.DiscountShopList;
import com.valtebex.yfhybus.entity.DishCategoryList;
import com.valtebex.yfhybus.entity.LoginResult;
import com.valtebex.yfhybus.entity.MbeaconInfoList;
import com.valtebex.yfhybus.entity.MorePicture;
import com.valtebex.yfhybus.entity.MyBeaconList;
import com.valtebex.yfhybus.entity.NotifyList;
import com.valtebex.yfhybus.entity.PrivateMsgList;
import com.valtebex.yfhybus.entity.RegisterResult;
import com.valtebex.yfhybus.entity.SearchNearBusResult;
import com.valtebex.yfhybus.entity.ShopCouponResult;
import com.valtebex.yfhybus.entity.ShopDiscountList;
import com.valtebex.yfhybus.entity.ShopGoodsList;
import com.valtebex.yfhybus.entity.ShopInfoResult;
import com.valtebex.yfhybus.entity.UnreadResult;
import com.valtebex.yfhybus.entity.VerifyCode;
import com.valtebex.yfhybus.entity.VersionInfo;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the constants the class has no fields, so any one instance can serve any call, on any
 * thread the caller picks. It is Serializable with a fixed serialVersionUID, and serializing it
 * stores nothing but its type.
 */
public class BusInfo implements Serializable {
    /**
     * Fixed so that serialized copies stay readable even if the class body changes.
     */
    private static final long serialVersionUID = 1651654562644564L;
    // The server's address; the system property yfhybus.server points it elsewhere (a test, the start).
    public static final String HOST = System.getProperty("yfhybus.server", "http://203.0.113.20/gongjiao/index.php/");
    /**
     * Every endpoint URL is SERVER followed by a relative path with no leading slash. HOST must
     * therefore end in a slash, including a value supplied through the system property: a base
     * ending in index.php/ plus User/Api/login gives index.php/User/Api/login, but without the
     * slash the two segments would run together.
     */
    public static final String SERVER = HOST;

    /**
     * The single point through which all methods reach the network. Utility.openUrl does the
     * transfer, and any BusException it raises passes straight to the caller; nothing here catches
     * it. A null reply is returned unchanged, so every caller's null test still works. The only
     * change made to the text is the leading trim below.
     */
    public String request(String url, Parameters params,
                          String httpMethod) throws BusException {
        String result = Utility.openUrl(url, httpMethod, params);
        // 剔除json数据前面多余的内容
        if (result != null) {
            if (result.length() != 0) {
                // Example: a reply of ab{"state":1} has its first brace at index 2, so the text
                // becomes {"state":1}. If the brace is already at index 0, or there is none and
                // indexOf gives -1, the test start > 0 fails and the reply is kept as is. Callers
                // that also test startsWith("{") then reject text with no brace at all.
                int start = result.indexOf("{");
                if (start > 0)
                    result = result.subSequence(start, result.length()).toString();
            }
        }
        return result;
    }

    /**
     * Sends phone and password as form fields and builds a LoginResult from the trimmed reply.
     * Unlike most methods it also requires the reply to start with a brace. request has already
     * cut any text before the first brace, so this test rejects only replies that contain no
     * brace. Every failure returns null rather than throwing, except a BusException from the
     * transfer itself.
     */
    public LoginResult getLogin(String phone, String password) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("phone", phone);
        bundle.add("password", password);
        String reString = "";
        LoginResult result = null;
        String url = SERVER + "User/Api/login";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null") || !reString.startsWith("{")) {
            return null;
        }
        // Writes the whole reply at error level under the tag reString before parsing; the same
        // logging appears in feedback, register and the no-argument getMessageList.
        Log.e("reString", reString);
        result = new LoginResult(reString.trim());
        return result;
    }
    /**
     * * 上传图片
     */
    public String uploadFile(String filePath , int type) throws BusException {
        String path = "";
        Parameters bundle = new Parameters();
        bundle.add("action" , "uploadfile");
        List<MorePicture> fileList = new ArrayList<>();
        // The part name file and the local path go together into a one-item list, which is how
        // Parameters takes file parts here and in editProfile.
        MorePicture morePicture=new MorePicture("file",filePath);
        fileList.add(morePicture);
        bundle.addPicture("fileList", fileList);
        bundle.add("type" , String.valueOf(type));
        bundle.add("uid" , String.valueOf(BusCommon.getUid(StringsApp.getInstance())));
        String reString = "";
        String url = SERVER + "api/user/action";
        reString = request(url, bundle, "POST");
        // The empty branch leaves path at its initial empty string, which is then returned.
        if (reString == null || reString.equals("")
                || reString.equals("null") || !reString.startsWith("{")) {
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(reString);
                // isNull is true both when the key is missing and when it holds JSON null, so
                // either case skips the read and leaves path empty.
                if (!json.isNull("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (!data.isNull("imgpath"))
                        path = data.getString("imgpath");
                }
            } catch (JSONException e) {
                // The JSONException is only printed. The method then falls through and returns
                // whatever path held when parsing stopped.
                e.printStackTrace();
            }
        }
        return path;
    }
    /**
     * * 拒绝加好友
     *
     * @param fuid
     */
    public AppState refuseFriend(String fuid) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("toUid", fuid);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Friend/refuse_f";
        reString = request(url, bundle, "POST");
        // There is no brace test here, but a reply with no brace still fails in the JSONObject
        // constructor, lands in the catch and yields null.
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            // The state value must be a JSON object. If it is a plain number or string,
            // getJSONObject throws, the catch prints the error and the method returns null.
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * * 获取私信列表
     */
    public PrivateMsgList getPrivateMsgList() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Message/messageList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new PrivateMsgList(reString);
        }
    }

    /**
     * 获取消息列表
     *
     * @return
     * @throws BusException
     */
    public NotifyList getMessageList(String fuid, String maxid, String sinceid)
            throws BusException {
        Parameters bundle = new Parameters();
        // Each cursor is sent only when non-empty. For example, maxid 120 with an empty sinceid
        // sends maxid=120 alone, plus fuid, pageSize 20 and uid.
        if (!TextUtils.isEmpty(maxid))
            bundle.add("maxid", maxid);
        if (!TextUtils.isEmpty(sinceid))
            bundle.add("sinceid", sinceid);
        bundle.add("fuid", fuid);
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Message/api/messageList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new NotifyList(reString);
        }
    }

    /**
     * 获取餐品类别表
     *
     * @return
     * @throws BusException
     */
    public DishCategoryList getBaoDiangoryList() throws BusException {
        Parameters bundle = new Parameters();
        String reString = "";
        String url = SERVER + "Baodian/Api/getBaodiangoryList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new DishCategoryList(reString);
        }
    }
    /**
     * 获取未读消息数量
     *
     * @return
     * @throws BusException
     */
    public UnreadResult getUnreadMsgCount() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Message/getUnreadMessageNums";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new UnreadResult(reString);
        }
    }

    /**
     * Reports the platform as android and the installed version name from FeatureFunction. No
     * version comparison happens here; whatever the server says about upgrading is carried by the
     * VersionInfo built from its reply.
     */
    public VersionInfo checkUpgrade() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("os", "android");
        bundle.add("version", FeatureFunction.getAppVersionName(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Version/Api/update";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new VersionInfo(reString);
        }
    }

    /**
     * Posts the feedback text with the current uid. It applies the same brace test and logging as
     * getLogin, then the shared state-to-AppState parse, and returns null on every failure path.
     */
    public AppState feedback(String content) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        bundle.add("content", content);
        String reString = "";
        String url = SERVER + "User/Api/addFeedback";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")
                || !reString.startsWith("{")) {
            return null;
        }
        Log.e("reString", reString);
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 消息回复
     *
     * @param msgID
     * @param type
     * @return
     * @throws BusException
     */
    public AppState messageReply(String msgID, int type) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("loginID", BusCommon.getUid(StringsApp.getInstance()));
        bundle.add("msgID", msgID);
        bundle.add("processtype", String.valueOf(type));
        String reString = "";
        String url = SERVER + "User/Api/replyMessage";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 点赞
     *
     * @param bid
     * @return
     * @throws BusException
     */
    public AppState addZan(String bid) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("loginID", BusCommon.getUid(StringsApp.getInstance()));
        if (!TextUtils.isEmpty(bid))
            bundle.add("bid", bid);
        String reString = "";
        String url = SERVER + "Baodian/Api/addBaodian_zan";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取今日签到列表
     *
     * @param StoreID
     * @return
     * @throws BusException
     */
    public MyBeaconList getAttendanceList(String StoreID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(StoreID))
            bundle.add("StoreID", StoreID);
        String reString = "";
        String url = SERVER + "Zhangmu/Api/getAttendanceList_today";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new MyBeaconList(reString);
        }
    }

    /**
     * 获取优惠店铺
     *
     * @param typeID 店铺类别
     * @return
     * @throws BusException
     */
    public DiscountShopList getCardShoperList(String typeID, int currentPage) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        if (!TextUtils.isEmpty(typeID))
            bundle.add("typeID", typeID);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Card/Api/getCardForuser";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new DiscountShopList(reString);
        }
    }

    /**
     * * 注册
     *
     * @param verify
     * @param password
     * @return
     */
    public RegisterResult register(String phone, String verify, String password, String type) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("phone", phone);
        if (!TextUtils.isEmpty(password))
            bundle.add("password", password);
        if (!TextUtils.isEmpty(verify))
            bundle.add("verify", verify);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        String reString = "";
        RegisterResult result = null;
        String url = SERVER + "User/Api/addUserInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null") || !reString.startsWith("{")) {
            return null;
        }
        Log.e("reString", reString);
        result = new RegisterResult(reString.trim());
        return result;
    }

    /**
     * * 获取验证码
     *
     * @return
     * @throws BusException
     */
    public VerifyCode getVerifyCode(String phoneNum) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("phone", phoneNum);
        String reString = "";
        String url = SERVER + "User/Api/getVerify";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        return new VerifyCode(reString);
    }

    /**
     * 编辑用户信息
     *
     * @param headimg
     * @param IDCardPictureup
     * @param IDCardPicturedown
     * @param IDCardNumber
     * @param interest
     * @param profession
     * @param sex
     * @param nickname
     * @param birthday
     * @return
     * @throws BusException
     */

    public LoginResult editProfile(String headimg, String IDCardPictureup, String IDCardPicturedown, String IDCardNumber, String interest, String profession, String sex, String nickname, String birthday, String type
    ) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        if (!TextUtils.isEmpty(headimg)) {
            List<MorePicture> fileList = new ArrayList<>();
            MorePicture morePicture = new MorePicture("head", headimg);
            fileList.add(morePicture);
            bundle.addPicture("fileList", fileList);
        }
        if (!TextUtils.isEmpty(IDCardPictureup)) {
            List<MorePicture> fileList = new ArrayList<>();
            MorePicture morePicture = new MorePicture("IDCardPictureup", IDCardPictureup);
            fileList.add(morePicture);
            bundle.addPicture("fileList", fileList);
        }
        if (!TextUtils.isEmpty(IDCardPicturedown)) {
            List<MorePicture> fileList = new ArrayList<>();
            MorePicture morePicture = new MorePicture("IDCardPicturedown", IDCardPicturedown);
            fileList.add(morePicture);
            bundle.addPicture("fileList", fileList);
        }
        if (!TextUtils.isEmpty(nickname))
            bundle.add("nickname", nickname);
        if (!TextUtils.isEmpty(IDCardNumber))
            bundle.add("IDCardNumber", IDCardNumber);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        if (!TextUtils.isEmpty(sex))
            bundle.add("sex", sex);
        if (!TextUtils.isEmpty(profession))
            bundle.add("profession", profession);
        if (!TextUtils.isEmpty(interest))
            bundle.add("interest", interest);
        // The birthday text goes through FeatureFunction.getTimeStampOnlyDate, and the result is
        // divided by 1000 before sending. For example, a returned 86400000 is sent as 86400.
        if (!TextUtils.isEmpty(birthday))
            bundle.add("birthday", String.valueOf(FeatureFunction.getTimeStampOnlyDate(birthday) / 1000));
        String reString = "";
        String url = SERVER + "User/Api/editUserInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        return new LoginResult(reString);
    }

    /**
     * Sends the old and the new password with the uid. The outcome comes only from the server's
     * state object wrapped in AppState; null means there was no usable reply.
     */
    public AppState modifyPassword(String oldpassword, String password) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("oldpassword", oldpassword);
        bundle.add("password", password);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "User/Api/editPassword";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the current user's beacons. It shares the MyBeaconList result type with
     * getAttendanceList, though the endpoint differs.
     */
    public MyBeaconList getMyBeaconList() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "User/Api/getBeaconList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new MyBeaconList(reString);
        }

    }

    /**
     * 获取店铺类别
     *
     * @return
     * @throws BusException
     */
    public DishCategoryList getShopCategoryList() throws BusException {
        Parameters bundle = new Parameters();
        String reString = "";
        String url = SERVER + "Coupon/Api/getShoptype";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new DishCategoryList(reString);
        }
    }

    /**
     * 获取我的消费记录
     *
     * @param beginDate
     * @param endDate
     * @param shopID
     * @param page
     * @return
     * @throws BusException
     */
    public ConsumeRecordList getConsumeRecordList(Long beginDate, Long endDate, String shopID, int page) throws BusException {
        Parameters bundle = new Parameters();
        // A bound of 0 means no bound, because String.valueOf(0L) gives 0 and the field is then
        // left out. For example, beginDate 0 with endDate 1500 sends only overTime=1500.
        if (!TextUtils.isEmpty(String.valueOf(beginDate)) && !String.valueOf(beginDate).equals("0"))
            bundle.add("startTime", String.valueOf(beginDate));
        if (!TextUtils.isEmpty(String.valueOf(endDate)) && !String.valueOf(endDate).equals("0"))
            bundle.add("overTime", String.valueOf(endDate));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        bundle.add("page", String.valueOf(page));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url;
        // A non-empty shopID is sent and switches to the per-shop log path. Without one, the
        // time-range path is used with no shop filter.
        if (!TextUtils.isEmpty(shopID)) {
            bundle.add("shopID", shopID);
            url = SERVER + "Card/Api/getClubcardlogForuser";
        } else {
            url = SERVER + "Card/Api/getClubcardlogForusertime";
        }
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new ConsumeRecordList(reString);
        }
    }

    /**
     * 获取全面优惠店铺
     *
     * @param typeID
     * @param orderType
     * @param currentPage
     * @param type        广告类型 0：普通广告 !0：置顶广告
     * @param beaconMac
     * @return
     * @throws BusException
     */
    public DiscountShopList getDiscountShopList(String cityID, String typeID, String orderType, int currentPage, String type, String beaconMac) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        if (!TextUtils.isEmpty(typeID))
            bundle.add("typeID", typeID);
        if (!TextUtils.isEmpty(cityID))
            bundle.add("cityID", cityID);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        if (!TextUtils.isEmpty(orderType))
            bundle.add("orderType", orderType);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Shop/Api/getShopList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new DiscountShopList(reString);
        }
    }

    /**
     * * 获取全面优惠列表
     *
     * @param typeID
     * @param orderType orderType=1(距离由近到远)
     *                  orderType=2（有优惠）
     * @return
     * @throws BusException
     */
    public ShopDiscountList getDiscountList(String cityID, String typeID, String orderType, int currentPage, String type, String beaconMac) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        if (!TextUtils.isEmpty(typeID))
            bundle.add("typeID", typeID);
        if (!TextUtils.isEmpty(cityID))
            bundle.add("cityID", cityID);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        if (!TextUtils.isEmpty(orderType))
            bundle.add("orderType", orderType);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Shop/Api/getShopList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new ShopDiscountList(reString);
        }
    }

    /**
     * 搜索商家
     *
     * @param keyword
     * @return
     * @throws BusException
     */
    public DiscountShopList getDiscountSearchShopList(String keyword, int currentPage) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(keyword))
            bundle.add("keyword", keyword);
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Shop/Api/seekShopList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new DiscountShopList(reString);
        }
    }

    /**
     * 获取商家优惠列表
     *
     * @param shopID
     * @return
     * @throws BusException
     */
    public ShopDiscountList getShopDiscountList(String shopID, int currentPage) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Ad/Api/getAdListForShopID";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new ShopDiscountList(reString);
        }
    }

    /**
     * 商家会员添加和取消
     *
     * @return
     * @throws BusException
     */
    public AppState addOrCancelVip(String shopID, String type) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        String reString = "";
        String url = SERVER + "Card/Api/setShopclubcard";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取评论列表
     *
     * @return
     * @throws BusException
     */
    public CommentList getCommentList(String shopID, int page) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        bundle.add("page", String.valueOf(page));
        String reString = "";
        String url = SERVER + "Shop/Api/getShopcomment";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new CommentList(reString);
        }
    }

    /**
     * 发表评论
     *
     * @return
     * @throws BusException
     */
    public AppState publishComment(String shopID, String level, String content) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        if (!TextUtils.isEmpty(content))
            bundle.add("content", content);
        if (!TextUtils.isEmpty(level))
            bundle.add("level", level);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Shop/Api/addShopcomment";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取商家菜品列表
     *
     * @param shopID
     * @return
     * @throws BusException
     */
    public ShopGoodsList getShopGoodsList(String shopID, int currentPage) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        bundle.add("page", String.valueOf(currentPage));
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        String reString = "";
        String url = SERVER + "Shop/Api/getShopgoods";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new ShopGoodsList(reString);
        }
    }

    /**
     * Reads only data.introduce from the shop detail endpoint, the same path as getDiscountShop
     * but without a uid. Failure returns null, not an empty string as in uploadFile: an empty or
     * literal null reply, missing data or introduce, or invalid JSON.
     */
    public String getShopInfo(String shopID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        String reString = "";
        String shopinfo = null;
        String url = SERVER + "Shop/Api/seekShopInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
        } else {
            JSONObject json = null;
            JSONObject data = null;
            try {
                json = new JSONObject(reString);
                if (!json.isNull("data")) {
                    data = json.getJSONObject("data");
                    if (!data.isNull("introduce"))
                        shopinfo = data.getString("introduce");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return shopinfo;
    }

    /**
     * 检查公交数据数据版本信息
     *
     * @return
     * @throws BusException
     */
    public BusLineVersionInfo checkBusUpgrade(String buslineversion) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("versions", buslineversion);
        String reString = "";
        String url = SERVER + "User/Api/checkBusDatas";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusLineVersionInfo(reString);
        }
    }

    /**
     * 获取通知消息列表
     *
     * @return
     * @throws BusException
     */
    public NotifyList getMessageList() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        NotifyList list = null;
        String url = SERVER + "Message/Api/getMessageList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null") || !reString.startsWith("{")) {
            return null;
        }
        Log.e("reString", reString);
        list = new NotifyList(reString);
        return list;
    }


    /**
     * 获取附近公交列表
     *
     * @param page
     * @return
     * @throws BusException
     */
    public BusLineNearList getBusLineNearList(int page) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("page", String.valueOf(page));
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Bus/Api/getNearbyLine";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusLineNearList(reString);
        }
    }

    /**
     * 检查收藏状态信息
     *
     * @return
     * @throws BusException
     */
    public SearchNearBusResult getLineInfo(String lineID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(lineID))
            bundle.add("lineID", lineID);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "User/Api/checkLinefavoritesInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new SearchNearBusResult(reString);
        }
    }

    /**
     * 获取我的公交收藏列表
     *
     * @param page
     * @return
     * @throws BusException
     */
    public BusLineNearList getCollectionList(int page) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        bundle.add("page", String.valueOf(page));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "User/Api/getMylinefavorites";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusLineNearList(reString);
        }

    }

    /**
     * 添加公交收藏
     *
     * @param type
     * @param lineID
     * @return
     * @throws BusException
     */
    public AppState addFavorite(String type, String lineID) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        if (!TextUtils.isEmpty(lineID))
            bundle.add("lineID", lineID);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        String reString = "";
        String url = SERVER + "User/Api/setLinefavoritesInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 提交公交支付
     *
     * @param lineID
     * @return
     * @throws BusException
     */
    public BusPayResult submitBusPay(String lineID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(lineID))
            bundle.add("lineID", lineID);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Bus/Api/addBusIntegrallogForuser_new";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusPayResult(reString);
        }
    }

    /**
     * 商家会员卡消费
     *
     * @param money
     * @param shopID
     * @param type
     * @return
     * @throws BusException
     */
    public AppState addConsume(String money, String shopID, String type) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        if (!TextUtils.isEmpty(money))
            bundle.add("money", money);
        if (!TextUtils.isEmpty(type))
            bundle.add("type", type);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Message/Api/addConsumeMoneyforuser";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取公交支付记录
     *
     * @return
     * @throws BusException
     */
    public BusPayRecordList getBusPayRecordList(int page) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("pageSize", String.valueOf(LOAD_SIZE));
        bundle.add("page", String.valueOf(page));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Bus/Api/selectBusIntegrallogForuser";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusPayRecordList(reString);
        }
    }

    /**
     * 根据macID获取商家信息
     *
     * @return
     * @throws BusException
     */
    public MbeaconInfoList getBeaconShop(String macIDList) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(macIDList))
            bundle.add("beaconMac", macIDList);
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        String reString = "";
        String url = SERVER + "Shop/Api/selectShopList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new MbeaconInfoList(reString);
        }

    }

    /**
     * 根据macID获取晒图信息
     *
     * @return
     * @throws BusException
     */
    public MbeaconInfoList getBeaconInfo(String macIDList, String beaconType) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(macIDList))
            bundle.add("MacID", macIDList);
        if (!TextUtils.isEmpty(beaconType))
            bundle.add("beaconType", beaconType);
        String reString = "";
        String url = SERVER + "User/Api/getBeaconInfo_MacID";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new MbeaconInfoList(reString);
        }
    }

    /**
     * 发布需求
     *
     * @param msgType
     * @param content
     * @param beaconMac
     * @return
     * @throws BusException
     */
    public AppState searchForHelp(String msgType, String content, String beaconMac) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(content))
            bundle.add("content", content);
        if (!TextUtils.isEmpty(msgType))
            bundle.add("msgType", msgType);
        if (!TextUtils.isEmpty(beaconMac))
            bundle.add("beaconMac", beaconMac);
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Message/Api/addMessageInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 添加Mbeacon
     *
     * @return
     * @throws BusException
     */
    public AppState addMbeacon(String beaconMac, String beaconType, String beaconName) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(beaconMac)) {
            bundle.add("beaconMac", beaconMac);
        }
        if (!TextUtils.isEmpty(beaconType))
            bundle.add("beaconType", beaconType);
        if (!TextUtils.isEmpty(beaconName))
            bundle.add("beaconName", beaconName);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));

        String reString = "";
        String url = SERVER + "User/Api/addBeaconInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除beacon
     *
     * @param beaconMac
     * @return
     * @throws BusException
     */
    public AppState DeleteMbeacon(String beaconMac) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(beaconMac))
            bundle.add("beaconMac", beaconMac);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "User/Api/delBeaconInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if (!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取Mbeacon广告
     *
     * @return
     * @throws BusException
     */
    public AdMbeaconResult getAdBeacon() throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Ad/Api/getBeaconAd";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        } else {
            return new AdMbeaconResult(reString);
        }
    }

    /**
     * 获取优惠券广告
     *
     * @param beaconMac
     * @return
     * @throws BusException
     */
    public AdCouponList getCouponAd(String beaconMac) throws BusException {
        Parameters bundle = new Parameters();
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Ad/Api/getAdList";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        } else {
            return new AdCouponList(reString);
        }
    }

    /**
     * 获取优惠券广告详情
     *
     * @return
     * @throws BusException
     */
    public ShopCouponResult getShopCoupon(String adID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(adID))
            bundle.add("adID", adID);
        String reString = "";
        String url = SERVER + "Ad/Api/getAdInfoForadID";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        } else {
            return new ShopCouponResult(reString);
        }
    }

    /**
     * Posts only shopID, with no user id, to Shop/Api/plusShop_lookALL and returns the AppState
     * from state, or null on any failure.
     */
    public AppState addSee(String shopID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        String reString = "";
        String url = SERVER + "Shop/Api/plusShop_lookALL";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("")
                || reString.equals("null")) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(reString);
            if(!json.isNull("state")) {
                return new AppState(json.getJSONObject("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取商家信息
     *
     * @param shopID
     * @return
     * @throws BusException
     */
    public ShopInfoResult getDiscountShop(String shopID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(shopID))
            bundle.add("shopID", shopID);
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Shop/Api/seekShopInfo";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new ShopInfoResult(reString);
        }
    }

    /**
     * lineID and siteID are each optional and are sent with position and uid to the detailed line
     * path. The reply is parsed as BusLineNearList, the same type getBusLineNearList uses.
     */
    public BusLineNearList getBusDetail(String lineID, String siteID) throws BusException {
        Parameters bundle = new Parameters();
        if (!TextUtils.isEmpty(lineID))
            bundle.add("lineID", lineID);
        if (!TextUtils.isEmpty(siteID))
            bundle.add("siteID", siteID);
        bundle.add("lat", String.valueOf(BusCommon.getCurrentLat(StringsApp.getInstance())));
        bundle.add("lng", String.valueOf(BusCommon.getCurrentLng(StringsApp.getInstance())));
        bundle.add("uid", BusCommon.getUid(StringsApp.getInstance()));
        String reString = "";
        String url = SERVER + "Bus/Api/getNearbyLine_busdetailed";
        reString = request(url, bundle, "POST");
        if (reString == null || reString.equals("") || reString.equals("null")) {
            return null;
        } else {
            return new BusLineNearList(reString);
        }
    }

    /**
     * Page size sent as pageSize by every paged call above; being a compile-time constant, it can
     * be used in methods declared earlier in the class. Changing it changes the page length of all
     * those lists at once. For example, page 3 at 20 per page asks for items 41 to 60.
     */
    public static final int LOAD_SIZE = 20;
}
