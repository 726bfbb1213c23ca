/*
 * Shows the detail screen for one shop coupon. The coupon comes from the launching intent or, when
 * that is absent, is fetched by ID on a worker thread, and setUiValue fills the views from it.
 * Worker threads touch no views: they store their result in shopCouponResult or shopInfoResult and
 * post a code to mHandler. mHandler runs on the main thread, where it hides the progress dialog
 * and then renders the coupon, opens the shop page or shows a toast. Cached bitmaps are freed when
 * the activity is destroyed.
 */
package com.valtebex.yfhybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtebex.yfhybus.entity.ShopCoupon;
import com.valtebex.yfhybus.entity.ShopCouponResult;
import com.valtebex.yfhybus.entity.ShopInfoResult;
import com.valtebex.yfhybus.global.BusCommon;
import com.valtebex.yfhybus.global.FeatureFunction;
import com.valtebex.yfhybus.global.ImageLoader;
import com.valtebex.yfhybus.net.BusException;

import java.util.LinkedList;

public class DiscountDetailActivity extends BaseActivity implements View.OnClickListener
{

    private TextView mNameView;

    private TextView mDescriptionView;

    private TextView mPriceView;

    private TextView mEndTimeView;

    private TextView mUpdateTimeView;

    // 分页索引位置
    public int mPageIndex = 0;

    // 详情View
    LinkedList<View> mDetailList;

    // 图片下载器。
    private ImageLoader mImageLoader = new ImageLoader();

    private ImageView mHeader;

    private TextView mCouponNameView;

    private TextView mShopNameView;

    private TextView mOldPriceView;

    String num = "0";

    String look = "0";

    private ImageView new_back;

    private LinearLayout mWholeLayout;

    /**
     * Holds the coupon being shown. It is set from the "shopCoupon" intent extra, or replaced on
     * the main thread by the fetched result after GET_SHOP_COUPON_SUCCESS; setUiValue and onClick
     * read it.
     */
    public ShopCoupon shopCoupon;

    private LinearLayout shopNameLayout;

    /**
     * Written by the getShopCoupon worker thread and read only after the success code reaches
     * mHandler, so the handler sees the value that was stored before the message was sent.
     */
    private ShopCouponResult shopCouponResult;

    private ShopInfoResult shopInfoResult;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discount_detail);
        // initComponent reads mContext for strings and intents, so it has to be assigned before
        // that call.
        mContext = this;

        initComponent();
    }

    private void initComponent()
    {
        // The extra may be missing, for example when only a "couponID" extra was passed; the null
        // check further down then switches to fetching by ID.
        shopCoupon = (ShopCoupon) getIntent().getSerializableExtra("shopCoupon");
        setTitleContent(R.drawable.back_btn, 0, mContext.getString(R.string.detail));
        mLeftBtn.setOnClickListener(this);

        mWholeLayout = (LinearLayout) findViewById(R.id.wholelayout);
        // The whole content stays hidden until setUiValue has a coupon to show, so a pending or
        // failed fetch leaves an empty screen rather than placeholder text.
        mWholeLayout.setVisibility(View.GONE);
        mCouponNameView = (TextView) findViewById(R.id.name);
        mEndTimeView = (TextView) findViewById(R.id.time);
        mPriceView = (TextView) findViewById(R.id.money);
        mShopNameView = (TextView) findViewById(R.id.shop_name);
        mOldPriceView = (TextView) findViewById(R.id.old_money);
        // The old price is drawn struck through so it reads as the price before the discount.
        mOldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mDescriptionView = (TextView) findViewById(R.id.description);

        new_back = (ImageView) findViewById(R.id.new_back);
        new_back.setOnClickListener(this);
        shopNameLayout = (LinearLayout) findViewById(R.id.shop_name_layout);
        shopNameLayout.setOnClickListener(this);
        mHeader = (ImageView) findViewById(R.id.header);
        mHeader.setOnClickListener(this);
        if (shopCoupon == null)
        {
            String couponID = getIntent().getStringExtra("couponID");
            // The progress dialog is shown through mHandler so it opens on the UI thread before
            // the fetch starts; success or failure of the fetch hides it.
            Message message = new Message();
            message.obj = mContext.getResources().getString(R.string.add_more_loading);
            message.what = 11112;
            mHandler.sendMessage(message);
            getShopCoupon(couponID);
        } else
        {
            setUiValue();
        }
    }

    protected void setUiValue()
    {
        // Each field is written only when present, so views whose data is empty keep their layout
        // defaults.
        if (shopCoupon != null)
        {
            mWholeLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(shopCoupon.word))
            {
                mCouponNameView.setText(shopCoupon.word);
            }

            if (shopCoupon.createtime != null && shopCoupon.createtime != 0)
            {
                // The stored value is multiplied by 1000 before getDateOnly formats it, so a
                // stored 1500000000 is passed as 1500000000000. Null and 0 both leave the view
                // untouched.
                mEndTimeView.setText(FeatureFunction.getDateOnly(shopCoupon.createtime * 1000));
            }

            if (!TextUtils.isEmpty(shopCoupon.newMoney))
            {
                mPriceView.setText(mContext.getString(R.string.price_icon) + shopCoupon.newMoney);
            }

            if (!TextUtils.isEmpty(shopCoupon.nickname))
            {
                shopNameLayout.setVisibility(View.VISIBLE);
                mShopNameView.setText(shopCoupon.nickname);
            }

            if (!TextUtils.isEmpty(shopCoupon.oldMoney))
            {
                mOldPriceView.setText(mContext.getString(R.string.price_icon) + shopCoupon.oldMoney);
            }

            // With only an old price, that price moves into the main price view and the
            // struck-through view is hidden. For example, oldMoney "50" with an empty newMoney
            // shows the price icon followed by 50 once, not struck through.
            if (!TextUtils.isEmpty(shopCoupon.oldMoney) && (TextUtils.isEmpty(shopCoupon.newMoney)))
            {
                mPriceView.setText(mContext.getString(R.string.price_icon) + shopCoupon.oldMoney);
                mOldPriceView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(shopCoupon.adIntroduce))
            {
                mDescriptionView.setText(shopCoupon.adIntroduce);
            }

            if (!TextUtils.isEmpty(shopCoupon.urllarge))
            {
                // The URL is set as the view's tag before the load starts, so the image loader has
                // the URL it is filling in for.
                mHeader.setTag(shopCoupon.urllarge);
                // A placeholder is shown only when the buffer has no bitmap under this URL; a
                // cached image is not first flashed to the placeholder.
                if (mImageLoader.getImageBuffer().get(shopCoupon.urllarge) == null)
                {
                    mHeader.setImageBitmap(null);
                    mHeader.setImageResource(R.drawable.normal);
                }

                mImageLoader.getBitmap(mContext, mHeader, null, shopCoupon.urllarge, 0, false, false);
            } else
            {
                // Without a URL only the background is set; the image content is left as the
                // layout defines it.
                mHeader.setBackgroundResource(R.drawable.normal);
            }

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.new_back:
            finish();
            break;

        case R.id.left_btn:
            finish();
            break;

        case R.id.header:
            // The full-size viewer opens only when there is a large-image URL to pass as
            // "imageurl".
            if (!TextUtils.isEmpty(shopCoupon.urllarge))
            {
                Intent intent = new Intent(mContext, ShowImageActivity.class);
                intent.putExtra("imageurl", shopCoupon.urllarge);
                startActivity(intent);
            }
            break;

        case R.id.shop_name_layout:
            // The shop lookup uses shopID even though the check is on nickname; the row itself is
            // shown only when nickname is non-empty.
            if (shopCoupon.nickname != null)
            {
                getShopInfo(shopCoupon.shopID);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Runs the request on a worker thread and stores the result in shopInfoResult. mHandler reads
     * that field on the UI thread after GET_SHOP_INFO_SUCCESS.
     */
    private void getShopInfo(final String shopID)
    {
        if (BusCommon.verifyNetwork(mContext))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        shopInfoResult = BusCommon.getFimilarInfo().getDiscountShop(shopID);
                        // A response counts as success only when the result and its state exist
                        // and the state code is 0. Anything else goes to the generic error code,
                        // carrying the server's message when it is non-empty.
                        if (shopInfoResult != null && shopInfoResult.mState != null && shopInfoResult.mState.code == 0)
                        {

                            mHandler.sendEmptyMessage(GET_SHOP_INFO_SUCCESS);
                        } else
                        {
                            Message message = new Message();
                            message.what = 11818;
                            if (shopInfoResult != null && shopInfoResult.mState != null && shopInfoResult.mState.errorMsg != null && !shopInfoResult.mState.errorMsg.equals(""))
                            {
                                message.obj = shopInfoResult.mState.errorMsg;
                            }
                            mHandler.sendMessage(message);
                        }
                    } catch (BusException e)
                    {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 11307;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else
        {
            // When there is no network, no thread starts and code 11306 is posted straight away,
            // so the user still gets a toast.
            mHandler.sendEmptyMessage(11306);
        }
    }

    /**
     * Same pattern as getShopInfo, filling shopCouponResult for GET_SHOP_COUPON_SUCCESS.
     */
    private void getShopCoupon(final String couponID)
    {
        if (BusCommon.verifyNetwork(mContext))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        shopCouponResult = BusCommon.getFimilarInfo().getShopCoupon(couponID);
                        if (shopCouponResult != null && shopCouponResult.mState != null && shopCouponResult.mState.code == 0)
                        {

                            mHandler.sendEmptyMessage(GET_SHOP_COUPON_SUCCESS);
                        } else
                        {
                            Message message = new Message();
                            message.what = 11818;
                            if (shopCouponResult != null && shopCouponResult.mState != null && shopCouponResult.mState.errorMsg != null && !shopCouponResult.mState.errorMsg.equals(""))
                            {
                                message.obj = shopCouponResult.mState.errorMsg;
                            }
                            mHandler.sendMessage(message);
                        }
                    } catch (BusException e)
                    {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 11307;
                        msg.obj = mContext.getString(R.string.timeout);
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else
        {
            mHandler.sendEmptyMessage(11306);
        }
    }

    public void hideKeyboard(Activity activity)
    {
        // 隐藏软键盘
        InputMethodManager inputManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // is skipped.
        if (inputManager != null && activity.getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Message codes must stay distinct from the other codes handled in mHandler (11112, 11113,
     * 11818, 11306, 11307 and SEND_COMMENT_FAILED). These two are 320 and 321.
     */
    protected static final int GET_SHOP_COUPON_SUCCESS = 0x0140;

    protected static final int GET_SHOP_INFO_SUCCESS = 0x0141;

    /**
     * Created with the no-argument constructor during field initialisation on the main thread, so
     * it is bound to the main looper. Every case below therefore runs on the UI thread, where
     * views may be touched.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case GET_SHOP_COUPON_SUCCESS:
                hideProgressDialog();
                // The fetched coupon replaces the field before setUiValue runs. If the server sent
                // no coupon object, setUiValue's null check leaves the screen hidden.
                shopCoupon = shopCouponResult.mShopCoupon;
                setUiValue();
                break;

            case GET_SHOP_INFO_SUCCESS:
                hideProgressDialog();
                // The shop page opens only when the response carries a shop; a success with no
                // shop closes the dialog and does nothing else.
                if (shopInfoResult.mDiscountShop != null)
                {
                    Intent intent = new Intent(mContext, ShopDiscountActivity.class);
                    intent.putExtra("shop", shopInfoResult.mDiscountShop);
                    startActivity(intent);
                }
                break;

            // 显示进度对话框
            case 11112:
                // msg.obj must be a String here. initComponent posts the loading text with this
                // code before starting the coupon fetch.
                showProgressDialog((String) msg.obj);
                break;

            // 隐藏进度对话框
            case 11113:
                hideProgressDialog();
                break;
            // 加载失败
            case 11818:
                hideProgressDialog();
                String errorDetail = (String) msg.obj;
                // A server message is shown when present; otherwise the generic load_error string
                // is used.
                if (errorDetail != null && !errorDetail.equals(""))
                {
                    Toast.makeText(mContext, errorDetail, Toast.LENGTH_LONG).show();
                } else
                {
                    Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                }
                break;
            // 无网络
            case 11306:
                hideProgressDialog();
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;
            // 请求超时
            case 11307:
                hideProgressDialog();
                String message = (String) msg.obj;
                if (message == null || message.equals(""))
                {
                    message = mContext.getString(R.string.timeout);
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                break;
            case SEND_COMMENT_FAILED:
                hideProgressDialog();
                Toast.makeText(mContext, mContext.getString(R.string.send_comment_failed), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    public static final int ADD_CART_SUCCESS = 0x0F6E6;

    private static final int SEND_COMMENT_SUCCESS = 0x3093;

    private static final int SEND_COMMENT_FAILED = 0x3094;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Bitmaps collected in the loader's buffer are released when the screen goes away, and a
        // garbage collection is then requested.
        if (mImageLoader != null)
        {
            FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
        }
        System.gc();
    }
}
