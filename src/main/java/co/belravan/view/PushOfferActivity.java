/*
 * Shows a full-screen subscription offer with three parts: a three-image banner that moves forward
 * every three seconds, dot indicators and three text lines that follow the selected page, and a
 * pay area that logs an event and starts a purchase. onCreate sets the immersive flags and
 * inflates the layout, then runs initViews, setupBanner and setupListeners in that order, because
 * each step uses views the earlier ones looked up. The fields currentPage and running are shared
 * by the banner setup, the page listener, the background thread and onDestroy.
 */
package co.belravan.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import co.belravan.view.adapter.BannerPagerAdapter;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.tracking.EventTracker;
import app.purchase.PurchaseManager;
import app.drawable.DrawableLoader;
import app.ads.policy.UiPathTracker;

import java.util.ArrayList;

public class PushOfferActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private  ArrayList<ImageView> pageImages;
    private Button closeButton;
    /**
     * Index of the dot currently shown as selected. onPageSelected clears this dot before it
     * highlights the new one, so the value must always match the highlighted child of dotsLayout.
     */
    private int currentPage = 0;
    /**
     * Loop flag for the banner thread. It is set true when the thread starts and false in
     * onDestroy, and the loop ends at its first check after the current three-second sleep.
     */
    boolean running = false;

    /************* components **************/
    private LinearLayout payLayout = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private TextView featureText = null;

    /**
     * Looks up and sizes the page's views in code, scaling each size or margin by the screen
     * dimensions. It assigns the fields that setupBanner and setupListeners read later, then fills
     * in the first page's texts, so it must run after setContentView.
     */
    private void initViews() {

         findView(R.id.store_scroll).setBackgroundColor(Color.WHITE);

        LinearLayout topLayout = findViewById(R.id.layout_top);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Multiplying before dividing keeps integer precision: with screenHeight 1334 the top
        // margin is 1334*42/667 = 84 px.
        fl.setMargins(0, screenHeight * 42 / 667,0,0);
        topLayout.setLayoutParams(fl);

        LinearLayout textContentContainer = findViewById(R.id.text_content);
         textContentContainer.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        viewPager = findViewById(R.id.loopviewpager);

        LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(
                screenWidth * 375 / 375 , screenHeight * 359 / 667);
        viewPagerParams.setMargins(0, heightRatio(10),0,0);
         viewPager.setLayoutParams(viewPagerParams);

        dotsLayout = findViewById(R.id.ll_dots_loop);


        TextView trialView = findViewById(R.id.price_trial);
        LinearLayout.LayoutParams trialParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        trialParams.setMargins(0, screenHeight * 20 / 667, 0, 0);
        trialView.setLayoutParams(trialParams);
        trialView.setTextSize(17);
        trialView.setTextColor(0xff37587A);

        payLayout = findViewById(R.id.pay_layout);
        payLayout.setGravity(Gravity.CENTER);


        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(
                screenWidth * 303 / 375 , screenHeight * 52 / 667);
        payParams.gravity = Gravity.CENTER;
        payParams.setMargins(0, screenHeight * 20 / 667,0,0);
        payLayout.setLayoutParams(payParams);
        payLayout.setBackgroundResource(R.drawable.home_get_vip_bg);


        TextView payTitleView = findViewById(R.id.pay_button_text);
        payTitleView.setTextSize(20);
        payTitleView.getPaint().setFakeBoldText(true);
        payTitleView.setTextColor(Color.WHITE);

        closeButton = findViewById(R.id.close_push);
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(widthRatio(30), heightRatio(30));
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The top margin equals the status bar height, so the button sits below the bar. The right
        // margin is one twentieth of the screen width.
        closeBtnParams.setMargins(0, getStatusBarHeight(), screenWidth / 20, 0);
        closeButton.setLayoutParams(closeBtnParams);
        closeButton.setBackground(DrawableLoader.getInstance().loadDrawable(this, "assets/res/push_drawable/close.png"));

         titleText = findViewById(R.id.text_1);
        titleText.setTextColor(0xff37587A);
        titleText.setTextSize(28);
        titleText.getPaint().setFakeBoldText(true);

         subtitleText = findViewById(R.id.text_2);
        subtitleText.setTextColor(0xff85AED8);
        subtitleText.setTextSize(18);
        subtitleText.getPaint().setFakeBoldText(true);

         featureText = findViewById(R.id.text_3);
        featureText.setTextColor(0xff85AED8);
        featureText.setTextSize(18);
        featureText.getPaint().setFakeBoldText(true);

        TextView subscribeDetail = findView(R.id.sub_desc);
        subscribeDetail.setTextColor(0xff888888);
        subscribeDetail.setTextSize(12);
         // This legal text is fixed English set in code rather than read from string resources,
         // and the trailing newlines leave empty lines below it.
         subscribeDetail.setText("Types of auto-renewable subscriptions: $3.99/week with 3-day free trial, $8.99/month with 3-day free trial, $49.99/year with 7-day free trial. Subscription payments will be charged to your Google account at confirmation of purchase. Subscription automatically begins after the period of free trial unless auto-renew is turned off at least 24 hours before the end of the period of free trial. Account will be charged for renewal within 24-hours prior to the end of the current period,and identify the cost of the renewal. Subscription may be managed and auto-renewal may be turned off by going to Google Play - Subscriptions. Please note: If you cancel a subscription purchased on Google Play, you will not receive a refund for the current billing period, but will continue to receive the subscription content for the remainder of the current billing period, regardless of the cancellation date.The cancellation goes into effect after the current billing period has passed.You may contact the developer to get refund if you need.\n\n\n\n\n");


         // It must follow the three lookups above, because updateTexts writes into those fields.
         updateTexts(0); // Initialize with the first page content
    }

    /**
     * Sets the headline, subtitle and feature line for banner page 0, 1 or 2. Any other position
     * leaves the current texts unchanged, so a fourth banner image would need its own branch here.
     */
    private void updateTexts(int position) {
        if (position == 0) {
            titleText.setText(getString(R.string.fast_and_stable));
            subtitleText.setText(getString(R.string.dozens_of_servers));
            featureText.setText(getString(R.string.ensure_stable));
        } else if (position == 1) {
            titleText.setText(getString(R.string.unlimited_flow));
            subtitleText.setText(getString(R.string.really_unlimited_traffic));
            featureText.setText(getString(R.string.unlimited_connection));
        } else if (position == 2) {
            titleText.setText(getString(R.string.protect_you_privacy));
            subtitleText.setText(getString(R.string.protect_personal_data));
            featureText.setText(getString(R.string.prevent_data));
        }
    }

    /**
     * Builds one ImageView per asset path and one matching dot in dotsLayout, so pages and dots
     * share indices. It then highlights dot 0, attaches the adapter and starts the thread that
     * moves the pager forward.
     */
    private void setupBanner() {

        // 需要轮播的图片资源路径
        String[] images={"assets/res/push_drawable/logo_1.png","assets/res/push_drawable/logo_2.png","assets/res/push_drawable/logo_3.png"};
        pageImages=new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            ImageView img = new ImageView(this);
            img.setImageDrawable(DrawableLoader.getInstance().loadDrawable(this, images[i]));
            pageImages.add(img);

            ImageView iv_dot = new ImageView(this);
            iv_dot.setBackground(DrawableLoader.getInstance().loadDrawable(this, "assets/res/push_drawable/pic_hidden.png"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    widthRatio(29), heightRatio(8));
            params.setMargins(widthRatio(6), screenHeight * 16 / 667, 0, 0);
            dotsLayout.addView(iv_dot, params);
        }
        //默认选中第一个点
        dotsLayout.getChildAt(0).setBackground(DrawableLoader.getInstance().loadDrawable(this, "assets/res/push_drawable/pic_show.png"));
        // Keeps currentPage in step with the highlighted dot, so the first onPageSelected clears
        // the right one.
        currentPage = 0;

        viewPager.setAdapter(new BannerPagerAdapter(pageImages));

        // Each pass sleeps three seconds, then posts the page change to the UI thread, because
        // ViewPager may only be changed there.
        new Thread() {
            public void run() {
                running = true;
                while (running) {
                    try {
                        Thread.sleep(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Wraps from the last page back to 0, so with three images the
                                // order is 0, 1, 2, 0 and so on.
                                if (viewPager.getCurrentItem() == pageImages.size() - 1) {
                                    viewPager.setCurrentItem(0);
                                } else {
                                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure during the sleep or the post is printed, and the loop keeps
                        // going while running stays true.
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * Wires the pay area, the close button and the page listener. It must run after initViews and
     * setupBanner, since it reads payLayout, closeButton, viewPager and pageImages.
     */
    private void setupListeners() {
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().logEvent(PushOfferActivity.this,"sub_page_click_pay");
                // The product id and flag go to PurchaseManager unchanged. The event is logged
                // first, so the click is recorded even if startPurchase throws.
                PurchaseManager.getInstance().startPurchase(PushOfferActivity.this , "fa002" ,false);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Fires both for swipes and for the banner thread's setCurrentItem calls, so the dots and
        // texts follow either source.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The modulo maps the position onto a dot index. With three pages and three dots
                // the position already lies in 0 to 2, so id equals position.
                int id = position % pageImages.size();

                // Clears the previous dot through currentPage before highlighting the new one,
                // then records the new index.
                dotsLayout.getChildAt(currentPage).setBackground(DrawableLoader.getInstance().loadDrawable(PushOfferActivity.this, "assets/res/push_drawable/pic_hidden.png"));
                dotsLayout.getChildAt(id).setBackground(DrawableLoader.getInstance().loadDrawable(PushOfferActivity.this, "assets/res/push_drawable/pic_show.png"));
                currentPage = id;
                updateTexts(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Window window = getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Requests immersive mode with the navigation bar hidden before the layout is set.
            windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(windowParams);

            // Records this screen as sub. onDestroy records home, so the two calls bracket the
            // page's lifetime.
            UiPathTracker.getInstance().recordUiStep(this, "sub");
            setContentView(R.layout.activity_push);

            initViews();
            setupBanner();
            setupListeners();
        } catch (Exception e) {
            // Any failure while building the page prints the trace and closes the activity instead
            // of leaving a half-built screen.
            e.printStackTrace();
            finish();
        } catch (Error e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止轮播线程
        running = false;
        // Logs the page close whenever the activity is destroyed, whatever closed it.
        EventTracker.getInstance().logEvent(this, "close_sub_page");
        // Pairs with the sub step recorded in onCreate.
        UiPathTracker.getInstance().recordUiStep(this, "home");
    }
}
