/*
 * Shows a subscription store screen as one shared page: three plan rows for week, month and year,
 * a pay button, price text and a fixed terms paragraph. onPageShow installs the layout in
 * setupContent, sizes the header in setupHeader, preselects the yearly plan and then attaches
 * listeners, so every view exists before a handler can touch it. The plan rows and the pay button
 * share the selectedPlan field: rows write 1, 2 or 3, and the pay button maps that value to a
 * product id for PurchaseManager.
 */
package app.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.purchase.PurchaseManager;
import app.drawable.DrawableLoader;

import com.fastway.vpn.sable.free.vpn.proxy.R;

public class StorePage extends BasePage {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static StorePage instance = null;
    private RelativeLayout backLayout;

    private ImageView weekIcon = null;
    private ImageView monthIcon = null;
    private ImageView yearIcon = null;
    private LinearLayout weekLayout = null;
    private LinearLayout monthLayout = null;
    private LinearLayout yearLayout = null;
    private LinearLayout payLayout = null;
    private TextView priceText = null;
    /**
     * Holds -1 until selectPlan first runs. onPageShow calls selectPlan(3) before attaching
     * listeners, so the pay handler sees a value from 1 to 3 after any show.
     */
    private int selectedPlan = -1;

    private StorePage() {
    }

    /**
     * Creates the page on first use without locking; later calls return the same instance.
     */
    public static StorePage getInstance() {
        if (instance == null) {
            instance = new StorePage();
        }
        return instance;
    }

    /**
     * Runs after setupContent, because it looks up views in the layout that setupContent installs.
     * The top padding equals the status bar height, so the header starts below it.
     */
    private void setupHeader() {
        findView(R.id.list_layout2).setPadding(0,getStatusBarHeight(),0,0);
        findView(R.id.list_layout).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        //返回层
        backLayout = findView(R.id.back_listview_layout);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(widthPercent(6),heightRatio(6));
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        // Scales from a 375-wide design: on a 1080 px screen, 17 * 1080 / 375 = 48.96 becomes 48.
        params1.setMargins((int)(17 * screenWidth/375),0,0,0);
        backLayout.setLayoutParams(params1);

        //返回
        ImageView backView = findView(R.id.back_listview);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(widthRatio(22),heightPercent(36));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        backView.setLayoutParams(params2);
        backView.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity,"assets/res/common_drawable/common_back.png"));

        //标题
        TextView titleView = findView(R.id.title);
        // The title box uses contentSize for both width and height, centered in both directions.
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(contentSize, contentSize);
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params4.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setLayoutParams(params4);
        titleView.setTextSize(22);
        titleView.setTextColor(0xffe9ed37);
        titleView.setGravity(Gravity.CENTER);
        //VIP说明
        TextView vipMsgView = findView(R.id.vip_msg);
        RelativeLayout.LayoutParams vipMsgParams = new RelativeLayout.LayoutParams(contentSize, contentSize);
        vipMsgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The VIP message is placed below the header row, with a top margin of heightPercent(10).
        vipMsgParams.addRule(RelativeLayout.BELOW,R.id.list_layout2);
        vipMsgParams.setMargins(0,heightPercent(10),0,0);
        applyLayoutParams(vipMsgView,vipMsgParams);
        vipMsgView.setTextSize(20);
        vipMsgView.setTextColor(Color.WHITE);
        vipMsgView.setGravity(Gravity.CENTER);
    }

    /**
     * Must run before setupHeader and selectPlan, because setLayout here installs the views that
     * both of them look up.
     */
    private void setupContent() {
        setLayout(R.layout.activity_main_store);
        ImageView desciptionImage = findView(R.id.store_title);
        // A width of widthRatio(375) is the full width of the 375-wide design.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(widthRatio(375),heightPercent(360));
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        applyLayoutParams(desciptionImage,params2);
        desciptionImage.setBackground(DrawableLoader.getInstance().loadDrawable(activity,"assets/res/store_drawable/store_desc.png"));

        LinearLayout storePayLayout = findView(R.id.store_pay_layout);
        storePayLayout.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(defaultWidth, contentSize);
        params.addRule(RelativeLayout.BELOW,R.id.store_title);
        applyLayoutParams(storePayLayout,params);

        payLayout = findView(R.id.pay_layout);   //付款布局
        payLayout.setGravity(Gravity.CENTER);
        // Integer scaling from a 375 x 667 design. On a 1080 x 1920 screen, the button is 1080 *
        // 303 / 375 = 872 wide and 1920 * 50 / 667 = 143 tall, with a top margin of 1920 * 10 /
        // 667 = 28.
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(screenWidth*303/375,screenHeight*50/667);
        params3.setMargins(0,screenHeight*10/667,0,0);
        params3.addRule(RelativeLayout.BELOW,R.id.store_pay_layout);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        payLayout.setLayoutParams(params3);
        payLayout.setBackgroundResource(R.drawable.server_item_select);

        TextView payText = findView(R.id.pay_button_text);  //付款文字
        payText.setTextSize(20);
        payText.getPaint().setFakeBoldText(true);
        payText.setTextColor(Color.WHITE);



        priceText = findView(R.id.price_trial);
        priceText.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // On a 1920 px tall screen, this top margin is 1920 * 20 / 667 = 57.
        priceParams.setMargins(0,screenHeight*20/667,0,0);
        priceParams.addRule(RelativeLayout.BELOW,R.id.pay_layout);
        priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        priceText.setLayoutParams(priceParams);
        priceText.setTextSize(14);
        priceText.setTextColor(0xff4a5369);
        TextView subDesc = findView(R.id.sub_desc);
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.setMargins(widthRatio(10),widthRatio(10),widthRatio(10),0);
        descParams.addRule(RelativeLayout.BELOW,R.id.price_trial);
        subDesc.setLayoutParams(descParams);
        subDesc.setTextColor(0xff888888);
        subDesc.setTextSize(12);
        // Fixed terms text, set once per show, whatever plan is selected.
        subDesc.setText(	"Types of auto-renewable subscriptions: $3.99/week with 3-day free trial, $8.99/month with 7-day free trial, $49.99/year with 7-day free trial. Subscription payments will be charged to your Google account at confirmation of purchase. Subscription automatically begins after the period of free trial unless auto-renew is turned off at least 24 hours before the end of the period of free trial. Account will becharged for renewal within 24-hours prior to the end of the current period,and identify the cost of the renewal. Subscription may be managed and auto-renewal may be turned off by going to Google Play - Subscriptions. Please note: If you cancel a subscription purchased" +
                " on Google Play, you will not receive a refund for the current billing period, but will continue to receive the subscription content for the remainder of the current billing period, regardless of the cancellation date.The cancellation goes into effect after the current billing period has passed.You may contact the developer to get refund if you need.\n" +
                "\n");
        weekLayout = findView(R.id.week_layout);
        // The same params object is applied to all three plan rows, so they share width, height
        // and top margin.
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(widthRatio(330), heightPercent(45));
        params4.setMargins(0, heightPercent(10), 0, 0);
        applyLayoutParams(weekLayout,params4);

        monthLayout = findView(R.id.month_layout);
        applyLayoutParams(monthLayout,params4);

        yearLayout = findView(R.id.year_layout);
        applyLayoutParams(yearLayout,params4);

        // One params object sizes all three check icons: a widthRatio(22) square, centered.
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(widthRatio(22), widthRatio(22));
        params5.setMargins(0, heightPercent(43), 0, 0);
        params5.gravity = Gravity.CENTER;
        weekIcon = findView(R.id.store_week);
        applyLayoutParams(weekIcon,params5);

        monthIcon = findView(R.id.store_month);
        applyLayoutParams(monthIcon,params5);

        yearIcon = findView(R.id.store_year);
        applyLayoutParams(yearIcon,params5);
    }

    /**
     * Each of the three blocks on its own sets its row and icon to selected or plain, so exactly
     * one row looks selected for indexes 1 to 3 and none for any other value. priceText changes
     * only for 1 to 3 and keeps its old text otherwise. For example, selectPlan(2) leaves week
     * plain, shows month as selected with the monthly text, and leaves year plain.
     */
    private void selectPlan(int index) {
        selectedPlan = index;
        if (index == 1) {
            weekLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_week_select.png"));
            weekIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_selected.png"));
            priceText.setText("3-day free trial then $3.99/week");
        } else {
            weekLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_week.png"));
            weekIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_not_selected.png"));
        }
        if (index == 2) {
            monthLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_month_select.png"));
            monthIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_selected.png"));
            priceText.setText("3-day free trial then $8.99/month");
        } else {
            monthLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_month.png"));
            monthIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_not_selected.png"));
        }
        if (index == 3) {
            yearLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_year_select.png"));
            yearIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_selected.png"));
            priceText.setText("7-day free trial then $49.99/year");
        } else {
            yearLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/subview_year.png"));
            yearIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/store_drawable/store_not_selected.png"));
        }
    }

    /**
     * Called last in onPageShow, after setupContent and setupHeader have assigned every view used
     * here.
     */
    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {  //点击返回
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        weekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPlan(1);
            }
        });

        monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPlan(2);
            }
        });

        yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPlan(3);
            }
        });

        // Maps selectedPlan to a product id: 1 gives fa001, 2 gives fa002 and 3 gives fa003. Any
        // other value leaves the empty string, which is still passed to PurchaseManager.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = "";
                if (selectedPlan == 1)
                    id = "fa001";
                else if(selectedPlan == 2)
                    id = "fa002";
                else if (selectedPlan == 3)
                    id = "fa003";

                PurchaseManager.getInstance().purchase(activity, id, false);
            }
        });
    }

    /**
     * The order is layout, then header sizing, then the default yearly plan, then listeners. Each
     * step needs the views that the one before it set up.
     */
    @Override
    public void onPageShow(Activity activity) {
        super.onPageShow(activity);

        setupContent();
        setupHeader();
        selectPlan(3);
        setListeners();

    }
}
