/*
 * Runs the launch screen: showLoadingLayout puts a bottom-aligned label on screen,
 * startDotAnimation cycles its dots, and load calls initServices. initServices initializes the
 * app's services in turn and asks the main-looper handler to run connectVpn one second later. The
 * main page opens only when two flags are both true: configReady, set by markReady, and
 * minDelayPassed, set by the wait thread that connectVpn starts. Whichever flag is set second
 * triggers openMainIfReady, which starts MainHomeActivity, finishes the current activity and
 * cancels the dot timer. One shared instance from getInstance holds the flags, views and timer.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.belravan.view.DownloadActivity;
import co.belravan.view.MainHomeActivity;

import com.bige0.shadowsocksr.SpddeyVpnApplication;
import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.ads.AdManager;
import app.ads.policy.ConfigManager;
import app.ads.policy.DeviceInfo;
import app.ads.policy.HostSpeedChecker;
import app.ads.policy.NetworkUtils;
import app.ads.policy.ServerRepository;
import app.ads.policy.SpeedReporter;
import app.ads.policy.UiPathTracker;
import app.account.UserAccount;
import app.callback.InitCallback;
import app.core.ConnectInfo;
import app.core.Logger;
import app.purchase.PurchaseManager;
import app.tracking.EventTracker;
import app.home.AskController;
import account.service.UserStore;

public class LoadingPage extends BasePage {

    private static LoadingPage instance = null;
    private TextView loadingText = null; // Loading...Text
    private FrameLayout bannerContainer = null;
    private int dotCount = 0; // 点计数
    private CountDownTimer dotTimer = null; // the dots' timer, cancelled when the main page opens
    /**
     * configReady and minDelayPassed are the two gates read by openMainIfReady; configReady is set
     * by markReady, minDelayPassed by the wait thread after its ninth sleep.
     */
    private boolean configReady = false; // 配置就绪
    private boolean minDelayPassed = false; // 超过最小延迟

    private LoadingPage() {

    }

    /**
     * -1 means the key was never written. Only the first launch sets ConnectInfo.pushOfferEnabled; later
     * launches read 1 and skip. commit writes synchronously before returning.
     */
    private void recordFirstLaunch() {
        // 命名 SharedPreferences
        SharedPreferences sp = activity.getSharedPreferences("new_user", Context.MODE_PRIVATE);
        int value = sp.getInt("newuser", -1); // 获取newuser值,不存在时为-1
        if (value == -1) { // 为-1时
            ConnectInfo.pushOfferEnabled = true;
            SharedPreferences.Editor editor = sp.edit(); // 编辑
            editor.putInt("newuser", 1); // 写入
            editor.commit(); // 提交
        }
    }

    // 获取LoadingPage单例
    public static LoadingPage getInstance() {
        // 当加载页为空时.创建新的加载页
        if (instance == null) {
            instance = new LoadingPage();
        }
        return instance;
    }

    /**
     * Called from markReady and from the wait thread; while either flag is still false it does
     * nothing, so the second of the two callers is the one that opens the main page.
     */
    private void openMainIfReady() {
        // 配置就绪且最小延迟已过时打开主页，否则保持显示
        if (configReady && minDelayPassed) {
            // 开启Activity
            activity.startActivity(new Intent(activity, MainHomeActivity.class));
            // 关闭当前Activity
            activity.finish();
            // dotTimer is only assigned by startDotAnimation, so that method has to have run
            // before both flags become true.
            dotTimer.cancel();
        }
    }

    /**
     * Counts ten passes with a 500 ms sleep on each of the first nine, so the minimum delay is 9 ×
     * 500 = 4500 ms. On the tenth pass it sets minDelayPassed and calls openMainIfReady on this
     * background thread, not the UI thread.
     */
    private void startWaitThread() {
        new Thread() { // 创建线程
            @Override
            public void run() {
                while (true) {
                    // 循环10次
                    for (int i = 0; i < 10; i++) {
                        // 异常捕获
                        try {
                            if (i >= 9) { // 大于等于9次
                                // 最小有效延迟启用
                                minDelayPassed = true;
                                // 如果就绪展现主页
                                openMainIfReady();
                                return; // 终止
                            }
                            // 当前线程休眠0.5s
                            Thread.sleep(500);
                        } catch (Exception e) { // 捕获异常
                            e.printStackTrace(); // 打印堆栈路径
                            // An exception such as an interrupted sleep leaves the for loop, and
                            // the outer while starts the count again from zero, so the delay
                            // restarts rather than being skipped.
                            break; // 重新开始计数
                        }
                    }
                }
            }
        }.start();

    }

    public void startDotAnimation() {
        // A duration of 86,400,000 ms (24 hours) at 500 ms per tick keeps the dots cycling until
        // openMainIfReady cancels the timer; onFinish does nothing.
        dotTimer = new CountDownTimer(86400000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 在 UI 线程中更新省略号
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dotCount is raised before the modulo, so the first tick shows two dots
                        // (1 % 3 = 1), the second three, the third one, and the cycle repeats; the
                        // label is rebuilt from R.string.loading each time.
                        dotCount++;
                        if (dotCount % 3 == 0) {
                            loadingText.setText(activity.getString(R.string.loading) + ".");
                        } else if (dotCount % 3 == 1) {
                            loadingText.setText(activity.getString(R.string.loading) + "..");
                        } else if (dotCount % 3 == 2) {
                            loadingText.setText(activity.getString(R.string.loading) + "...");
                        }
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }


    /**
     * A time at or below zero counts as config ready at once. A positive time opens
     * DownloadActivity with the value as a string extra, e.g. 5 becomes "5", and configReady stays
     * false until markReady is called.
     */
    public void openDownloadPage(int time) {
        if (time <= 0) { // 时间小于等于0
            // 标记就绪
            markReady();
        } else { // 否则
            // 待启动的指向
            Intent downloadIntent = new Intent(activity, DownloadActivity.class);
            // 放置show_time
            downloadIntent.putExtra("show_time", time + "");
            // 启动
            activity.startActivity(downloadIntent);
        }
    }

    @Override
    public void onPageCreate(Activity page) {
        // 设置页面上下文
        super.onPageCreate(page);
    }

    /**
     * Opens the config gate; the main page still waits for minDelayPassed.
     */
    public void markReady() {
        configReady = true; // 标记就绪
        openMainIfReady(); // 最小延时已过时打开主页
    }

    public void load() {
        // 初始化服务
        initServices();
    }

    /**
     * recordFirstLaunch runs before every later step so pushOfferEnabled is already set.
     * openDownloadPage(0) marks config ready right away, leaving only the minimum delay to wait
     * for.
     */
    public void initServices() {
        // 记录首次启动
        recordFirstLaunch();
        SpddeyVpnApplication.instance.init();
        // 事件追踪器初始化
        EventTracker.getInstance().init(activity);
        // UI路径记录器记录UI步骤
        UiPathTracker.getInstance().recordUiStep(activity, "loading");
        // 记录网络类型
        NetworkUtils.logNetworkType(activity);
        // UserStore模块的初始化
        UserStore.getInstance().init(activity);
        // 服务器仓库单例读取加载服务器
        ServerRepository.getInstance().loadServers(activity, true);
        // ConfigManager单例加载配置
        ConfigManager.getInstance().loadConfig(activity);
        // 设备信息单例检查安装源
        DeviceInfo.getInstance().checkInstallSource(activity);
        // 购买管理器单例初始化账户
        PurchaseManager.getInstance().initBilling(activity);
        // HostSpeedCheck单例检查Host
        HostSpeedChecker.getInstance().withActivity(activity).checkHosts();
        // 服务器仓库单例刷新服务器
        ServerRepository.getInstance().refreshServers(activity);
        // AdManager单例初始化广告
        AdManager.getInstance().initAds(activity);
        // 打开下载页面
        openDownloadPage(0);
        // 一秒后连接vpn
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * The wait thread starts here, so the main page opens no sooner than about 1 s + 4.5 s after
     * initServices. It and SpeedReporter sit outside the try and always run.
     */
    public void connectVpn() {
        // Failures in the ask-controller init, the billing restore or the preference clear are
        // caught and printed, so startWaitThread and the speed report after this try still run.
        try {
            // Ask控制单例初始化
            AskController.getInstance().init(activity, new InitCallback() {
                // Stores the account. Only for a subscribed one does it also set connectState to 1
                // and config status to 100, the value ServerListPage compares against before
                // opening VIP servers; an unsubscribed account leaves both untouched.
                @Override
                public void onResult(int responseCode, UserAccount account) { // 结果代码，账户信息
                    // 连接账户信息
                    ConnectInfo.currentUser = account;
                    if (account.getSubscribed()) { // 检索是否订阅账户
                        // 连接状态
                        ConnectInfo.connectState = 1;
                        // 配置管理器设置配置状态
                        ConfigManager.getInstance().setConfigStatus(100);
                        if (ConnectInfo.currentUser != null) { // 是否存在账户连接信息
                            // 设定订阅
                            ConnectInfo.currentUser.setSubscribed(true);
                        }
                    }
                }

                // Errors are only logged; no ConnectInfo value changes, so the config status keeps
                // whatever value it had.
                @Override
                public void onError(int error_code, String error_msg) { // 错误代码，接受的消息
                    // 发送异常信息
                    Logger.logMessage("errorCode:" + error_code + " message=" + error_msg);
                }
            });
            // 购买管理器单例恢复
            PurchaseManager.getInstance().restore(activity);
            // 选择频道准备SharePreferences
            SharedPreferences sp = activity.getSharedPreferences("choose_channerl_data", Context.MODE_PRIVATE);
            // 删除选择通道信息
            sp.edit().clear().commit();
        } catch (Exception e) { // 捕获异常
            // 打印堆栈路径
            e.printStackTrace();
        }
        // 启动等待线程
        startWaitThread();
        // 报告保存的速度
        SpeedReporter.getInstance().reportSavedSpeed(activity);
    }

    /**
     * Both the text and the banner align to the parent bottom, so they overlap, with the banner
     * drawn above since it is added later.
     */
    public void showLoadingLayout() {
        // Builds the view tree in code; setContentView at the end replaces whatever the activity
        // showed before.
        RelativeLayout rootLayout = new RelativeLayout(activity);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerContainer = new FrameLayout(activity);
        bannerContainer.setLayoutParams(bannerParams);
        loadingText = new TextView(activity);
        loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingText.setTextColor(Color.BLACK);
        loadingText.setTextSize(20);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textParams.setMargins(0, 0, 0, scaleHeight(10));
        loadingText.setLayoutParams(textParams);
        rootLayout.addView(loadingText);
        rootLayout.addView(bannerContainer);
        activity.setContentView(rootLayout);
    }


    /**
     * Bound to the main looper, so messages run on the UI thread whichever thread builds the
     * singleton. what 1 reruns openDownloadPage(0), 2 runs connectVpn, and other codes are
     * ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) { // 消息处理
            // 捕获消息
            switch (msg.what) {
                case 1: // 一号
                    // 打开下载页面
                    openDownloadPage(0);
                    break;
                case 2: // 二号
                    // 链接VPN
                    connectVpn();
                    break;
            }
        }
    };
}
