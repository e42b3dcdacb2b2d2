/*
 * Shows a waiting dialog with a spinning ring and a countdown. showCountdown stores the seconds,
 * buildLayout draws the views, startCountdown ticks the number down once per second and
 * bindOkClick wires the OK button. The steps must run in that order because startCountdown and
 * bindOkClick use the countText and okButton that buildLayout creates. One shared instance from
 * getInstance keeps secondsLeft and the timer between calls, and starting a new countdown cancels
 * the running one.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tracking.EventTracker;
import app.util.AnimationHelper;

import com.fastway.vpn.sable.free.vpn.proxy.R;

public class NetworkChooserPage extends BasePage {

    public Context context = null; // 上下文
    /**
     * Id given to the time layout so the message and the OK button can be placed ABOVE and BELOW
     * it; it has to stay unique among the card's children.
     */
    private int timerViewId = 10001; // 计时器Id
    private static NetworkChooserPage instance = null;
    private int secondsLeft = 0; // 倒计时:秒
    private CountDownTimer countdown = null; // the running countdown, cancelled when a new one starts
    private TextView countText = null; // 显示倒计时
    private Button okButton = null; // 确定


    private NetworkChooserPage() {

    }
    // 获取单例实例
    public static NetworkChooserPage getInstance() {
        // 如果实例为空则创建新实例
        if (instance == null) {
            // 创建新的NetwrokChooserPage类
            instance = new NetworkChooserPage();
        }
        // 返回实例
        return instance;
    }

    /**
     * Nests a centred LinearLayout, a containerSize RelativeLayout and a 280 × 330 scaled card.
     * Inside the card the ring and the time layout are both centred, so the number sits inside the
     * ring.
     */
    private void buildLayout() {
        // 设置窗口透明背景
        Drawable shadow = loadAssetDrawable("assets/res/common_drawable/self_translate.png");
        activity.getWindow().setBackgroundDrawable(shadow);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setGravity(Gravity.CENTER);
        activity.setContentView(linearLayout);
        // 主布局
        RelativeLayout mainL = new RelativeLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(containerSize, containerSize);
        layoutParams.gravity = Gravity.CENTER;
        applyParams(mainL, layoutParams);
        // 背景布局
        RelativeLayout backgroundL = new RelativeLayout(activity);
        RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(280), scaleHeight(330));
        backgroundLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        Drawable dd = loadAssetDrawable("assets/res/download_drawable/download_bg.png");
        backgroundL.setBackground(dd);
        applyParams(backgroundL, backgroundLayoutParams);
        // 时间背景布局
        RelativeLayout countDownBgLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams countDownBgLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(150), scaleWidth(150));
        dd = loadAssetDrawable("assets/res/download_drawable/download_time_bg.png");
        countDownBgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        countDownBgLayout.setBackground(dd);
        applyParams(countDownBgLayout, countDownBgLayoutParams);
        // 启动旋转动画
        AnimationHelper.getInstance().playAnimation(countDownBgLayout, 0, 360, 2000, scaleWidth(150), scaleWidth(150), true);
        // 时间布局
        RelativeLayout timeLayout = new RelativeLayout(activity);
        timeLayout.setId(timerViewId);
        RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(150), scaleWidth(150));
        timeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        applyParams(timeLayout, timeLayoutParams);
        // 倒计时消息
        countText = new TextView(activity);
        RelativeLayout.LayoutParams countTextLayoutParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        countTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        applyParams(countText, countTextLayoutParams);
        // Shows the starting value before the first tick, e.g. 5 for showCountdown(5).
        countText.setText(secondsLeft + "");
        countText.setTextSize(60);
        countText.setTextColor(Color.GRAY);
        // 文本信息
        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        textViewLayoutParams.addRule(RelativeLayout.ABOVE, timerViewId);
        textViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewLayoutParams.setMargins(scaleWidth(10), scaleHeight(15), scaleWidth(10), scaleHeight(15));
        applyParams(textView, textViewLayoutParams);
        textView.setText("Please wait a moment, we are choosing the best network for you!");
        textView.setTextSize(16);
        textView.setTextColor(0xFF3C3C3C);
        // 确认按钮
        okButton = new Button(activity);
        RelativeLayout.LayoutParams okButtonLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(220), labelSize);
        okButtonLayoutParams.setMargins(0, scaleHeight(20), 0, scaleHeight(20));
        okButtonLayoutParams.addRule(RelativeLayout.BELOW, timerViewId);
        okButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        applyParams(okButton, okButtonLayoutParams);
        okButton.setBackgroundResource(R.drawable.video_confirm_video_bg);
        okButton.setText("OK");
        okButton.setTextColor(Color.WHITE);
        okButton.setTextSize(20);
        // 分层渲染
        backgroundL.addView(countDownBgLayout);
        timeLayout.addView(countText);
        backgroundL.addView(timeLayout);
        backgroundL.addView(textView);
        backgroundL.addView(okButton);
        mainL.addView(backgroundL);
        linearLayout.addView(mainL);
    }

    /**
     * Clicking only tracks the event and turns the button into a disabled "Waiting" state; it does
     * not close the page or touch the countdown.
     */
    private void bindOkClick() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().track(activity, "download_page_click_ok");
                okButton.setBackgroundResource(R.drawable.download_button_unable);
                okButton.setText("Waiting");
                okButton.setClickable(false);
            }
        });
    }

    @Override
    public void onPageCreate(Activity page) {
        super.onPageCreate(page);


    }

    /**
     * Rebuilds the whole content view on every call, so calling it again resets both the views and
     * the countdown.
     */
    public void showCountdown(int seconds) {
        secondsLeft = seconds;
        buildLayout();
        startCountdown();
        bindOkClick();
    }

    public void startCountdown() {
        if (countdown != null) {
            countdown.cancel();
        }
        // The duration is secondsLeft * 1000 in int arithmetic, so values above 2,147,483 seconds
        // overflow; at 0 or below the timer runs no ticks.
        countdown = new CountDownTimer(secondsLeft * 1000, 1000) { // 创建倒计时
            @Override
            public void onTick(long millisUntilFinished) {
                activity.runOnUiThread(new Runnable() { // 运行UI链
                    @Override
                    public void run() {
                        // Each tick lowers secondsLeft by one instead of deriving it from
                        // millisUntilFinished. The decrement is posted to the UI thread, and the
                        // text update is posted again from there and reads the value at that
                        // moment.
                        secondsLeft--;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                countText.setText(secondsLeft + "");
                            }
                        });
                    }
                });
            }

            // The number stays at whatever the last tick showed; nothing happens when time runs
            // out.
            @Override
            public void onFinish() {

            }
        };
        countdown.start();
    }
}
