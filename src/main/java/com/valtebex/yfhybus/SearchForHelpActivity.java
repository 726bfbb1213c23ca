/*
 * Sends a help request linked to one of the user's registered beacons. At start it shows a
 * progress dialog and loads the beacon list on a worker thread. The worker reports back only
 * through mHandler message codes, so all UI work runs on the main thread. The user fills in a help
 * type and a beacon through bottom sheet dialogs, which set msgType and beaconMac, and types a
 * note. Submit runs checkEdit, which validates the input and then posts the request from another
 * worker thread. On success the screen shows a toast and closes.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.adapter.BaseEntityAdapter;
import com.valtebex.yfhybus.entity.AppState;
import com.valtebex.yfhybus.entity.BaseEntity;
import com.valtebex.yfhybus.entity.MyBeacon;
import com.valtebex.yfhybus.entity.MyBeaconList;
import com.valtebex.yfhybus.entity.User;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.net.BusException;

import java.util.ArrayList;
import java.util.List;

/**
 * 寻求帮助
 */
public class SearchForHelpActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
    private static final int           MAX_LENGTH            = 50;
    private static final int           MIN_LENGTH            = 1;
    /**
     * Message code that mHandler treats as a successful beacon list load.
     */
    protected static final int         GET_MY_BEACON_SUCCESS = 125;
    private RelativeLayout             mRootLayout;                                                          // 根布局
    private Button                     mSubmitBtn;                                                           // 提交按钮
    private EditText                   mContentText;                                                         // 备注内容
    /**
     * Written by the fetch thread just before it posts GET_MY_BEACON_SUCCESS, and read by mHandler
     * when that message arrives.
     */
    private MyBeaconList               mMyBeacon;                                                            // 我的Beacon列表
    private LinearLayout               mHelpTypeLayout;
    private TextView                   mHelpTypeView;
    private BaseEntityAdapter          entityAdapter;
    private LinearLayout               mBeaconNameLayout;
    private TextView                   mBeaconNameView;
    private User                       user;
    private String                     mPwd;
    private String                     mOldPwd;
    private String                     mBeaconName;
    /**
     * Receives the loaded beacons and feeds the beacon picker. If the load fails it stays empty,
     * and the picker then only shows a "no devices" toast.
     */
    private List<MyBeacon>             mMyBeaconList         = new ArrayList<MyBeacon>();                    // 显示的列表
    /**
     * Stays empty until a beacon is picked, either in the dialog or automatically; checkEdit
     * refuses to submit while it is empty.
     */
    private String                     beaconMac             = "";                                           // Beaconmac
    /**
     * Holds the id of the chosen help type ("1", "2" or "3" from the help type dialog), not its
     * label.
     */
    private String                     msgType               = "";                                           // 信息类型
    public SharedPreferences           mPreferences;                                                         // 存储的数据

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_for_help);
        mContext = this;
        registerFinishReceiver(); // 注册广播
        initComponent();
    }

    private void initComponent()
    {
        user = BusCommon.getLoginResult(mContext);
        setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.look_for_help));
        mLeftBtn.setOnClickListener(this);
        mPreferences = getSharedPreferences("remenber_shared", MODE_PRIVATE);
        mSubmitBtn = (Button)findViewById(R.id.save);
        mSubmitBtn.setOnClickListener(this);
        mRootLayout = (RelativeLayout)findViewById(R.id.rootlayout); // 外层点击
        // A touch on the background area goes to onTouch, which hides the soft keyboard.
        mRootLayout.setOnTouchListener(this);
        mHelpTypeLayout = (LinearLayout)findViewById(R.id.help_type_layout); // 求救类型
        mBeaconNameLayout = (LinearLayout)findViewById(R.id.beacon_name_layout); // Beacon名字
        mHelpTypeLayout.setOnClickListener(this);
        mBeaconNameLayout.setOnClickListener(this);
        mHelpTypeView = (TextView)findViewById(R.id.help_type);
        mBeaconNameView = (TextView)findViewById(R.id.beacon_name);
        mContentText = (EditText)findViewById(R.id.content);
        // The loading dialog is requested through the handler queue, so it appears once the
        // current main-thread work finishes and before any result of the fetch started below.
        Message signMessage = new Message();
        signMessage.obj = mContext.getResources().getString(R.string.add_more_loading);
        signMessage.what = 11112;
        mHandler.sendMessage(signMessage);
        getMyBeaconList();
    }

    @Override
    protected void onDestroy()
    {
        // Dismisses a progress dialog that is still up, for example when the user leaves while a
        // request is running.
        hideProgressDialog();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean handled = false;
        // Only the back key's press is taken over. It sets RESULT_FINISH for the caller and
        // consumes the event, so the default back handling does not also run. All other key events
        // go to the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            setResult(LoginActivity.RESULT_FINISH);
            finish();
            handled = true;
        }
        else
            handled = super.dispatchKeyEvent(event);
        return handled;
    }

    /**
     * Built with the default constructor on the main thread, so handleMessage runs there. Worker
     * threads therefore send messages instead of touching views themselves.
     */
    private Handler mHandler = new Handler()
                             {
                                 @Override
                                 public void handleMessage(Message msg)
                                 {
                                     super.handleMessage(msg);
                                     switch(msg.what)
                                     {
                                         case 11306: // 网络错误
                                             hideProgressDialog();
                                             Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG)
                                                     .show();
                                             break;

                                         case GET_MY_BEACON_SUCCESS:
                                             hideProgressDialog();
                                             // mMyBeacon was assigned before this message was
                                             // sent, so only its list needs a null check. New
                                             // beacons are appended to the displayed list.
                                             if(mMyBeacon.mMyBeaconList != null)
                                             {
                                                 mMyBeaconList.addAll(mMyBeacon.mMyBeaconList);
                                             }
                                             break;
                                         case 11112: // 显示Dialog消息
                                             String dialogMsg = (String)msg.obj;
                                             showProgressDialog(dialogMsg);
                                             break;

                                         case 11113: // 取消Dialog消息
                                             hideProgressDialog();
                                             Toast.makeText(mContext,
                                                     mContext.getString(R.string.send_message_success),
                                                     Toast.LENGTH_SHORT).show();
                                             break;
                                         // The beacon list call returned a bad state. The server's
                                         // error text is shown if it has any, otherwise a generic
                                         // failure string.
                                         case 11818:
                                             hideProgressDialog();
                                             String errorDetail = (String)msg.obj;
                                             if(errorDetail != null && !errorDetail.equals(""))
                                             {
                                                 Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
                                                 break;
                                             }
                                             Toast.makeText(mContext, R.string.send_message_failed,
                                                     Toast.LENGTH_LONG).show();
                                             break;
                                         case 11307: // 超时或请求失败
                                             hideProgressDialog();
                                             String message = (String)msg.obj;
                                             // An empty or missing message falls back to the
                                             // timeout text.
                                             if(message == null || message.equals(""))
                                                 message = mContext.getString(R.string.timeout);
                                             Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                             break;
                                         default:
                                             break;
                                     }
                                 }
                             };

    private void getMyBeaconList()
    {
        // Without a network, 11306 is posted, which also closes the loading dialog opened in
        // initComponent.
        if(BusCommon.verifyNetwork(mContext)) // 网络连接正常
        {
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        mMyBeacon = BusCommon.getFimilarInfo().getMyBeaconList();
                        // A state code of 0 is the only outcome treated as success; a null result
                        // or missing state goes to the error branch.
                        if(mMyBeacon != null && mMyBeacon.mState != null && mMyBeacon.mState.code == 0)
                        {
                            mHandler.sendEmptyMessage(GET_MY_BEACON_SUCCESS);
                        }
                        else
                        {
                            Message message = new Message();
                            message.what = 11818;
                            if(mMyBeacon != null && mMyBeacon.mState != null
                                    && mMyBeacon.mState.errorMsg != null && !mMyBeacon.mState.errorMsg.equals(""))
                            {
                                message.obj = mMyBeacon.mState.errorMsg;
                            }
                            mHandler.sendMessage(message);
                        }
                    } catch(BusException e)
                    {
                        // Any BusException is reported to the user as a timeout.
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 11307;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        }
        else
        {
            mHandler.sendEmptyMessage(11306);
        }
    }

    /**
     * 查找帮助
     */
    private void searchForHelp(final String msgType, final String content, final String beaconMac)
    {
        // 显示载入
        Message signMessage = new Message();
        // Same show-progress message as at start. Every branch of the thread below sends a code
        // that hides it again.
        signMessage.obj = mContext.getResources().getString(R.string.add_more_loading);
        signMessage.what = 11112;
        mHandler.sendMessage(signMessage);
        new Thread()
        {
            public void run()
            {
                try
                {
                    AppState state = BusCommon.getFimilarInfo().searchForHelp(msgType, content, beaconMac);
                    // Success posts the toast message and closes the activity straight away, so
                    // the toast appears while the screen closes.
                    if(state != null && state.code == 0) // 请求成功
                    {

                        mHandler.sendEmptyMessage(11113);
                        finish();
                    }
                    else
                    {
                        Message message = new Message();
                        message.what = 11307;
                        // Uses the server's error text when it has any, otherwise a fixed string
                        // resource. Both go through 11307.
                        if(state != null && state.errorMsg != null && !state.errorMsg.equals(""))
                        {
                            message.obj = state.errorMsg;
                        }
                        else
                            message.obj = mContext.getString(R.string.modify_pwd_failed);
                        mHandler.sendMessage(message);
                    }
                } catch(BusException e)
                {
                    Message message = new Message();
                    message.what = 11307;
                    message.obj = mContext.getString(R.string.timeout);
                    mHandler.sendMessage(message);
                }
            }
        }.start();

    }

    /**
     * 检查输入是否完整
     */
    private void checkEdit()
    {
        // Trimmed, so a note made only of spaces counts as empty.
        String content = mContentText.getText().toString().trim();
        // Checked in a fixed order: beacon, then note, then help type. Only the first missing
        // field gets a toast.
        if(TextUtils.isEmpty(beaconMac))
        {
            Toast.makeText(mContext, mContext.getString(R.string.please_select_beacon_device), Toast.LENGTH_SHORT)
                    .show();
        }
        else if(TextUtils.isEmpty(content))
        {
            Toast.makeText(mContext, "请输入备注内容", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(msgType))
        {
            Toast.makeText(mContext, "请选择帮助类型", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The network is checked again right before sending, because it may have dropped since
            // the screen opened.
            if(!BusCommon.verifyNetwork(mContext))
            {
                Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
            else
                searchForHelp(msgType, content, beaconMac);
        }
    }

    /**
     * 隐藏软键盘
     * 
     * @param activity
     */
    public void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Needs a focused view for its window token; with nothing focused the keyboard is left as
        // is.
        if(inputManager != null && activity.getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.save: // 保存按钮
                hideKeyboard(this);
                checkEdit();
                break;

            case R.id.left_btn:
                finish();
                break;
            case R.id.help_type_layout:
                List<BaseEntity> helpTypeEntities = new ArrayList<BaseEntity>();
                helpTypeEntities.add(new BaseEntity("1", "我的会员卡丢了"));
                helpTypeEntities.add(new BaseEntity("2", "我有危险"));
                helpTypeEntities.add(new BaseEntity("3", "其他"));
                showSelectDialog(mContext, helpTypeEntities, 1);
                break;
            case R.id.beacon_name_layout: // 选择beacon
                // Reads the displayed help-type label. It is used with msgType to decide whether
                // to auto-pick a beacon.
                String helpType = mHelpTypeView.getText().toString().trim();
                List<BaseEntity> beaconList = new ArrayList<BaseEntity>();
                if(mMyBeaconList != null && mMyBeaconList.size() != 0)
                {
                    for(int i = 0; i < mMyBeaconList.size(); i++)
                    {
                        beaconList.add(new BaseEntity(mMyBeaconList.get(i).beaconMac, mMyBeaconList.get(i).beaconName,
                                mMyBeaconList.get(i).beaconType));
                        // For help type "2", or when the label reads the lost-card option, the
                        // first beacon whose type is "2" is chosen without a dialog and the method
                        // returns. Example: beacons [A type "1", B type "2"] with msgType "2" pick
                        // B. If none has type "2", the loop finishes and the full list is offered.
                        if(msgType.equals("2") || helpType.equals("我的会员卡丢了"))
                        {
                            if(mMyBeaconList.get(i).beaconType.equals("2"))
                            {
                                mBeaconNameView.setText(mMyBeaconList.get(i).beaconName);
                                beaconMac = mMyBeaconList.get(i).beaconMac;
                                return;
                            }
                        }
                    }
                    // Reached only when no auto-pick happened; every beacon appears, with its mac
                    // as the id.
                    showSelectDialog(mContext, beaconList, 0);
                }
                else
                    Toast.makeText(mContext, "你还没有添加任何Mbeacon设备", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            {
                InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The keyboard is hidden as a side effect. Whether the touch counts as consumed comes from
        // the activity's own touch handling.
        return super.onTouchEvent(event);
    }

    /**
     * Shows a bottom sheet list. dialogtype 0 stores the picked entity's id as beaconMac and shows
     * its name; dialogtype 1 does the same for msgType. Any other value only closes the sheet.
     */
    private void showSelectDialog(Context context, final List<BaseEntity> baseEntities, final int dialogtype)
    {
        final Dialog dlg = new Dialog(context, R.style.MMThem_DataSheet);
        LinearLayout layout = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.bus_search_list_dialog, null);
        // An oversized minimum width makes the sheet stretch to the full width the dialog window
        // allows.
        layout.setMinimumWidth(10000);
        ListView listView = (ListView)layout.findViewById(R.id.lv_weibo);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                dlg.dismiss();
                // The sheet is closed first, so even a null row closes it without changing the
                // selection.
                if(baseEntities.get(position) != null)
                {
                    if(dialogtype == 0)
                    {
                        mBeaconNameView.setText(baseEntities.get(position).name);
                        beaconMac = baseEntities.get(position).id;
                    }
                    else if(dialogtype == 1)
                    {
                        mHelpTypeView.setText(baseEntities.get(position).name);
                        msgType = baseEntities.get(position).id;
                    }
                }
            }
        });
        BaseEntityAdapter adapter = new BaseEntityAdapter(mContext, baseEntities);
        listView.setAdapter(adapter);
        Button cancelBtn = (Button)layout.findViewById(R.id.cancelbtn);
        cancelBtn.setText(mContext.getString(R.string.cancel));
        // The cancel button is hidden. Closing without a choice relies on touching outside or
        // pressing back, both enabled below.
        cancelBtn.setVisibility(View.GONE);
        // Window position and gravity are changed before the content is set and shown, so the
        // sheet opens at the bottom edge.
        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;// 新位置X坐标
        lp.y = -1000; // 新位置Y坐标
        lp.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true); // 设置手机返回键点击事件true为取消
        dlg.setContentView(layout);
        dlg.show(); // 显示对话框
    }
}
