/*
 * Shows a small centered page that offers a rewarded video or a VIP purchase, with its layout and
 * text chosen by the integer page type read from the launch intent. onCreate reads that type, then
 * calls buildLayout, updateTexts and bindListeners in that order: the layout step creates the text
 * views and buttons that the other two steps fill in and attach click handlers to. On the
 * free-time page, tapping the time button either shows a ready video ad or shows a loading dialog
 * and posts message 7 to the main-thread handler. That message retries the ad after three seconds
 * and otherwise replaces this page with one of the two no-video types. onDestroy clears the
 * pending message and records the exit.
 */
package co.belravan.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.core.Logger;
import app.ads.AdManager;
import app.drawable.DrawableLoader;
import app.home.HomePage;
import app.ads.policy.ConfigManager;
import app.ads.policy.ConnectTimer;
import app.ads.policy.UiPathTracker;
import app.purchase.PurchaseManager;
import app.tracking.EventTracker;
import co.belravan.view.dialog.LoadingDialog;

/**
 * Every size and layout assignment below goes through BaseActivity's widthRatio, heightRatio,
 * defaultWidth, defaultHeight and applyLayoutParams.
 */
public class VideoConfirmActivity  extends BaseActivity {

    /**
     * Created only when the free-time button is tapped while no ad is ready, and null otherwise,
     * which is why onDestroy checks it before dismissing.
     */
    private LoadingDialog progressDialog;
    private ImageView closeButton = null;
    private RelativeLayout timeButton = null;
    /**
     * buildLayout assigns the two buttons and their labels only for page types 1 to 4, so for any
     * other type they stay null.
     */
    private RelativeLayout vipButton = null;
    private TextView titleText = null;
    private TextView messageText = null;
    private TextView timeText = null;
    private TextView vipText = null;

    /**
     * Values of the "page_type" intent extra. Types 1 and 2 offer a video; types 3 and 4 are
     * opened by the handler below after a video could not be shown.
     */
    public static final int PAGE_TYPE_30MIN = 1;
    public static final int PAGE_TYPE_FREE_TIME = 2;
    public static final int PAGE_TYPE_NO_VIDEO_LONG = 3;
    public static final int PAGE_TYPE_NO_VIDEO_SHORT = 4;

    /**
     * Stays -1 until onCreate overwrites it with the intent extra, which falls back to 0 when
     * absent; neither value matches a PAGE_TYPE constant.
     */
    private int pageType = -1;

    /**
     * Bound to the main looper, so the delayed message 7 posted by the time button is handled on
     * the UI thread, where the dialog can be dismissed and the page finished.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Arrives three seconds after the loading dialog appeared, which gives the ad that
                // long to become ready.
                case 7:
                    try {
                        progressDialog.dismiss();
                        // If the ad is still not ready, this page closes and a no-video page
                        // replaces it.
                        if (AdManager.getInstance().isAdReady(VideoConfirmActivity.this)) {
                            AdManager.getInstance().showVideoAd(VideoConfirmActivity.this);
                        } else {
                            // Below the configured maximum connect time, the user gets the
                            // configured free seconds and the short page. At or above it, nothing
                            // is added and the long page opens; for example, a connect time
                            // exactly equal to the maximum takes the else branch.
                            if (ConnectTimer.getInstance().getConnectTime() < ConfigManager.getInstance().getConfig(VideoConfirmActivity.this).getMaxConnectTime()) {
                                finish();
                                HomePage.getInstance().openVideoConfirm(co.belravan.view.VideoConfirmActivity.PAGE_TYPE_NO_VIDEO_SHORT);
                                // The short page requested just above shows the same free-time
                                // setting in minutes.
                                ConnectTimer.getInstance().addFreeTime(ConfigManager.getInstance().getConfig(VideoConfirmActivity.this).getFreeTimeSeconds());
                            } else {
                                finish();
                                HomePage.getInstance().openVideoConfirm(co.belravan.view.VideoConfirmActivity.PAGE_TYPE_NO_VIDEO_LONG);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    } catch (Error e) {
                        e.printStackTrace();
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the whole view tree in code and sets it as the content view. It must run before
     * updateTexts and bindListeners, which use the fields it assigns. parentLayout holds the
     * centered rootLayout, which holds the background panel and a close icon.
     */
    public void buildLayout() {
        getWindow().setBackgroundDrawable(DrawableLoader.getInstance().loadDrawable(this,"assets/res/common_drawable/self_translate.png"));

        LinearLayout.LayoutParams params ;
        RelativeLayout.LayoutParams params_;
        RelativeLayout parentLayout = new RelativeLayout(this);
        RelativeLayout rootLayout = new RelativeLayout(this);
        // In the units passed to widthRatio and heightRatio, the 250 by 320 panel inside this 290
        // by 350 box leaves (290-250)/2 = 20 at each side and (350-320)/2 = 15 at top and bottom.
        // The 20 by 20 close icon sits in the box's top-right corner, partly within that margin.
        params_ = new RelativeLayout.LayoutParams(widthRatio(290), heightRatio(350));
        params_.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(params_);
        LinearLayout relativeLayout = new LinearLayout(this);
        relativeLayout.setOrientation(LinearLayout.VERTICAL);
        params_ = new RelativeLayout.LayoutParams(widthRatio(250), heightRatio(320));
        params_.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.setBackground(DrawableLoader.getInstance().loadDrawable(this,"assets/res/video_drawable/video_confirm_bg.png"));
        relativeLayout.setLayoutParams(params_);

        titleText = new TextView(this);
        params = new LinearLayout.LayoutParams(defaultWidth, defaultWidth);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, heightRatio(10), 0, 0);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        applyLayoutParams(titleText, params);
        messageText = new TextView(this);
        params = new LinearLayout.LayoutParams(defaultWidth, defaultWidth);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, heightRatio(8), 0, 0);
        messageText.setTextColor(Color.WHITE);
        // Page type 1 gets a smaller message size (15) than every other type (18).
        if (pageType == 1) {
            messageText.setTextSize(15);
        } else {
            messageText.setTextSize(18);
        }
        applyLayoutParams(messageText, params);
        ImageView imageView = new ImageView(this);
        params = new LinearLayout.LayoutParams(widthRatio(196), heightRatio(38));
        params.setMargins(0, heightRatio(20), 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        applyLayoutParams(imageView, params);
        relativeLayout.addView(titleText);
        relativeLayout.addView(messageText);
        // On the video-offer pages, the time and VIP buttons are stacked under the message. Each
        // is a RelativeLayout holding a centered label and a left-aligned icon.
        if (pageType == PAGE_TYPE_30MIN || pageType == PAGE_TYPE_FREE_TIME) {
            timeButton = new RelativeLayout(this);
            params = new LinearLayout.LayoutParams(widthRatio(196), heightRatio(38));
            params.setMargins(0, heightRatio(15), 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            applyLayoutParams(timeButton, params);
            timeButton.setBackgroundResource(R.drawable.faq_answer_question);
            ImageView imageView2 = new ImageView(this);
            params_ = new RelativeLayout.LayoutParams(widthRatio(27), widthRatio(27));
            params_.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params_.addRule(RelativeLayout.CENTER_VERTICAL);
            params_.setMargins(widthRatio(10), 0, 0, 0);
            applyLayoutParams(imageView2, params_);
            imageView2.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this,"assets/res/video_drawable/video_img.png"));
            timeText = new TextView(this);
            params_ = new RelativeLayout.LayoutParams(defaultHeight, defaultHeight);
            params_.addRule(RelativeLayout.CENTER_IN_PARENT);
            timeText.setText(getString(R.string.add_30mins));
            timeText.setTextColor(0xFF4B607B);
            timeText.setTextSize(15);
            applyLayoutParams(timeText, params_);
            vipButton = new RelativeLayout(this);
            params = new LinearLayout.LayoutParams(widthRatio(196), heightRatio(38));
            params.setMargins(0, heightRatio(20), 0, heightRatio(30));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            applyLayoutParams(vipButton, params);
            vipButton.setBackgroundResource(R.drawable.home_get_vip_bg);
            ImageView imageView3 = new ImageView(this);
            params_ = new RelativeLayout.LayoutParams(widthRatio(27), widthRatio(27));
            params_.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params_.addRule(RelativeLayout.CENTER_VERTICAL);
            params_.setMargins(widthRatio(10), 0, 0, 0);
            applyLayoutParams(imageView3, params_);
            imageView3.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this,"assets/res/home_drawable/home_vip.png"));
            vipText = new TextView(this);
            params_ = new RelativeLayout.LayoutParams(defaultHeight, defaultHeight);
            params_.addRule(RelativeLayout.CENTER_IN_PARENT);
            vipText.setText(getString(R.string.get_vip));
            vipText.setTextSize(15);
            vipText.setTextColor(Color.WHITE);
            applyLayoutParams(vipText, params_);
            timeButton.addView(timeText);
            // The video icon is attached only on the free-time page, so the 30-minute page's time
            // button shows its label alone.
            if (pageType == PAGE_TYPE_FREE_TIME) {
                timeButton.addView(imageView2);
            }
            vipButton.addView(vipText);
            vipButton.addView(imageView3);
            relativeLayout.addView(timeButton);
            relativeLayout.addView(vipButton);
        } else if (pageType == PAGE_TYPE_NO_VIDEO_LONG || pageType == PAGE_TYPE_NO_VIDEO_SHORT) {
            LinearLayout timeLayout = new LinearLayout(this);
            timeLayout.setOrientation(LinearLayout.VERTICAL);
            params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, heightRatio(20), 0, heightRatio(20));
            timeLayout.setGravity(Gravity.BOTTOM);
            timeLayout.setLayoutParams(params);
            timeButton = new RelativeLayout(this);
            params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightRatio(40));
            params.setMargins(widthRatio(10), 0, widthRatio(10), 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            applyLayoutParams(timeButton, params);
            timeButton.setBackgroundResource(R.drawable.faq_top_button_selector);
            timeText = new TextView(this);
            params_ = new RelativeLayout.LayoutParams(defaultHeight, defaultHeight);
            params_.addRule(RelativeLayout.CENTER_IN_PARENT);
            timeText.setText(getString(R.string.add_30mins));
            timeText.setTextColor(0xFF4B607B);
            timeText.setTextSize(15);
            applyLayoutParams(timeText, params_);
            ImageView imageView2 = new ImageView(this);
            params_ = new RelativeLayout.LayoutParams(widthRatio(20), widthRatio(17));
            params_.setMargins(widthRatio(50), 0, 0, 0);
            params_.addRule(RelativeLayout.ALIGN_PARENT_START);
            params_.addRule(RelativeLayout.CENTER_VERTICAL);
            applyLayoutParams(imageView2, params_);
            imageView2.setBackground(DrawableLoader.getInstance().loadDrawable(this,"assets/res/review_drawable/play.png"));
            vipButton = new RelativeLayout(this);
            params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightRatio(40));
            params.setMargins(widthRatio(10), widthRatio(10), widthRatio(10), 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            applyLayoutParams(vipButton, params);
            vipButton.setBackgroundResource(R.drawable.home_get_vip_bg);
            vipText = new TextView(this);
            params_ = new RelativeLayout.LayoutParams(defaultHeight, defaultHeight);
            params_.addRule(RelativeLayout.CENTER_IN_PARENT);
            vipText.setText(getString(R.string.get_vip));
            vipText.setTextSize(15);
            vipText.setTextColor(Color.WHITE);
            applyLayoutParams(vipText, params_);
            ImageView imageView3 = new ImageView(this);
            params_ = new RelativeLayout.LayoutParams(widthRatio(20), widthRatio(17));
            params_.setMargins(widthRatio(50), 0, 0, 0);
            params_.addRule(RelativeLayout.ALIGN_PARENT_START);
            params_.addRule(RelativeLayout.CENTER_VERTICAL);
            applyLayoutParams(imageView3, params_);
            imageView3.setBackground(DrawableLoader.getInstance().loadDrawable(this,"assets/res/review_drawable/vip.png"));
            timeButton.addView(timeText);
            timeButton.addView(imageView2);
            vipButton.addView(vipText);
            vipButton.addView(imageView3);
            timeLayout.addView(timeButton);
            timeLayout.addView(vipButton);
            relativeLayout.addView(timeLayout);
        }
        closeButton = new ImageView(this);
        params_ = new RelativeLayout.LayoutParams(widthRatio(20), heightRatio(20));
        params_.setMargins(0, 0, 0, 0);
        params_.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params_.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(params_);
        closeButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this,"assets/res/review_drawable/review_close.png"));
        // Adding the close icon after the panel draws it above the panel where the two overlap.
        rootLayout.addView(relativeLayout);
        rootLayout.addView(closeButton);
        parentLayout.addView(rootLayout);
        setContentView(parentLayout);
    }

    /**
     * Sets the title and message for each known page type. For types 3 and 4 it also relabels both
     * buttons, overriding the labels buildLayout gave them. Any other type leaves the title and
     * message empty.
     */
    public void updateTexts() {
        if (pageType == PAGE_TYPE_30MIN) {
            titleText.setText(getString(R.string.congratulation));
            messageText.setText(getString(R.string.you_get_30mins));
        } else if (pageType == PAGE_TYPE_FREE_TIME) {
            titleText.setText(getString(R.string.watch_a_video));
            messageText.setText(getString(R.string.mins_free_time));
        } else if (pageType == PAGE_TYPE_NO_VIDEO_LONG) {
            titleText.setText(getString(R.string.video_not_loaded));
            messageText.setText(getString(R.string.wait_a_moment));
            timeText.setText(getString(R.string.ok));
            vipText.setText(getString(R.string.free_vip));
        } else if (pageType == PAGE_TYPE_NO_VIDEO_SHORT) {
            titleText.setText(getString(R.string.video_not_loaded));
            // Integer division truncates: 1800 seconds shows 30, 90 seconds shows 1, and anything
            // under 60 shows 0.
            int minutes = ConfigManager.getInstance().config.getFreeTimeSeconds() / 60;
            // The minute count is the single format argument of the get_minutes string.
            messageText.setText(String.format(getString(R.string.get_minutes), minutes));
            timeText.setText(getString(R.string.ok));
            vipText.setText(getString(R.string.free_vip));
        }
    }

    /**
     * Attaches click handlers to the three controls built by buildLayout. Each handler logs a
     * tracking event before it acts.
     */
    public void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEvent(VideoConfirmActivity.this, "click_reward_video_close");
                finish();
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEvent(VideoConfirmActivity.this, "click_reward_video_pay");
                // This handler does not finish the page, unlike the close button and the time
                // button on most page types.
                PurchaseManager.getInstance().launchPurchase(VideoConfirmActivity.this,"fa003",false);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEvent(VideoConfirmActivity.this, "click_reward_video_time");
                // Only the free-time page tries to show an ad. On every other type the time button
                // just closes the page, which matches its "ok" label on types 3 and 4.
                if (pageType == PAGE_TYPE_FREE_TIME) {
                    if (AdManager.getInstance().isAdReady(VideoConfirmActivity.this)) {
                        AdManager.getInstance().showVideoAd(VideoConfirmActivity.this);
                    } else {
                        // Neither back nor an outside touch can cancel the dialog, so it stays up
                        // until message 7 dismisses it or the page is destroyed.
                        progressDialog = new LoadingDialog(VideoConfirmActivity.this, R.style.progressDialog);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The handler retries the ad after 3000 milliseconds.
                        handler.sendEmptyMessageDelayed(7, 3000);
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            pageType = getIntent().getIntExtra("page_type", 0);
            // Only the video-offer pages log an entry and record the "video" step. The no-video
            // pages skip both, though onDestroy logs the close for every type.
            if (pageType == PAGE_TYPE_30MIN || pageType == PAGE_TYPE_FREE_TIME) {
                EventTracker.getInstance().logEvent(this, "enter_reward_video_page");
                UiPathTracker.getInstance().recordUiStep(this, "video");
            }
            buildLayout();
            updateTexts();
            bindListeners();
        } catch(Exception e){
            Logger.logException(e);
            finish();
        }catch (Error e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A wait still pending dies with the page, and so does its dialog.
        handler.removeMessages(7);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // After these calls the recorded UI step returns to "home", whichever page type was shown.
        EventTracker.getInstance().logEvent(this, "close_reward_video_page");
        UiPathTracker.getInstance().recordUiStep(this, "home");
    }

}
