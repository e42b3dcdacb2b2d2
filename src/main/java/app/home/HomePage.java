/*
 * Runs the main screen of a VPN client through one shared HomePage: onPageCreated builds the
 * views, wires the click handlers and starts or stops a tunnel through ProxyManager. A tap on the
 * connect button goes to startConnect, which either takes ServerRepository entries by index (smart
 * connect) or uses the chosen server, then posts message 3 so connectSelected configures and binds
 * the service. adEventListener, handed to ProxyManager.start, receives permission, connect,
 * disconnect and ad callbacks; onConnected schedules a delayed real-connection check and restarts
 * the one-second countdown, whose ticks arrive as handler messages 4 and 2. Purchases, rewarded
 * ads and the side drawer update the same ConnectTimer and ConfigManager state that decides
 * whether a connect may start.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import co.ixranix.DataReceiver;
import co.belravan.view.MainServerListActivity;
import co.belravan.view.MainStoreActivity;
import co.belravan.view.PushOfferActivity;
import co.belravan.view.QuestionnaireActivity;
import co.belravan.view.ServerBusyActivity;
import co.belravan.view.VideoConfirmActivity;
import co.belravan.view.dialog.LoadingDialog;
import co.belravan.view.dialog.PingConfirmDialog;

import app.core.ConnectInfo;
import app.core.Logger;
import app.ads.AdManager;
import app.ads.NativeAdHelper;
import app.tracking.EventTracker;
import app.purchase.PurchaseManager;
import app.callback.ProxyCallback;
import app.listener.DialogListener;
import app.listener.PaymentListener;
import app.model.HostInfo;
import app.ads.policy.ConfigManager;
import app.ads.policy.ConnectTimer;
import app.ads.policy.DeviceInfo;
import app.ads.policy.FeedbackManager;
import app.ads.policy.NetworkGuard;
import app.ads.policy.ServerRepository;
import app.ads.policy.ServerSelector;
import app.ads.policy.SpeedReporter;
import app.ads.policy.UiPathTracker;
import app.util.AnimationHelper;
import app.drawable.DrawableLoader;
import app.util.LocaleUtil;
import app.account.UserAccount;
import account.service.AccountService;
import account.service.UserStore;
import app.proxy.ProxyManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One shared object, reached through getInstance, so fields keep their values across onPageCreated
 * calls, and each onPageCreated call registers the receiver and the payment listener again.
 */
public class HomePage extends BasePage {

    /**
     * The hosting activity, assigned in onPageCreated; methods that use it for intents,
     * preferences or logging need that call to have run first.
     */
    private Activity activity;
    private static HomePage instance;
    /**
     * Empty means no host chosen from the server list; startConnect then blanks the category and
     * server name given to SpeedReporter instead of copying them from ServerListPage.
     */
    public static String selectedHost = "";
    /**
     * Compared with displayedHost in refreshSelectedServer; when it is non-empty and differs, a
     * running tunnel is stopped and displayedHost takes its value. Example: displayedHost "a" and
     * lastHost "b" give a disconnect and leave displayedHost "b".
     */
    public static String lastHost = "";
    /**
     * Read only when displayedHost is non-empty and lastHost is empty, in the first branch of
     * refreshSelectedServer; it forces one disconnect, empties displayedHost and is cleared there.
     */
    public static boolean hostChanged = false;
    private ImageView userIcon;
    private LinearLayout userLayout;
    private ImageView redPoint;
    private RelativeLayout channelLayout;
    private RelativeLayout freeTimeLayout;
    private LinearLayout remainingTimeLayout;
    private ImageView countryImage;
    private TextView countryText;
    /**
     * Static and replaced by every startTimer call; message 5 cancels whichever Timer it holds at
     * that moment, so a stop has to be posted before a new start or the earlier Timer keeps
     * ticking.
     */
    public static Timer timer;
    private RelativeLayout connectLayout;
    /**
     * Host that connectSelected will configure; set by connectNextServer for smart connect and by
     * refreshSelectedServer for a listed choice. Null or empty makes connectSelected return to
     * idle without connecting.
     */
    private String serverHost = "";
    /**
     * Host of the last configured or connected session; given to SpeedReporter.stopConnect on
     * disconnect and to reportConnection.
     */
    private String connectedHost = "";
    private LinearLayout vipLayout = null;
    private ImageView connectButton;
    private ImageView connectAnim;
    /**
     * True from the connect tap until onConnected, a permission denial or a failed precondition;
     * while true, a tap opens the disconnect dialog and refreshSelectedServer leaves the button
     * and the tunnel alone.
     */
    private boolean connecting = false;
    private boolean vpnConnected = false; // 标记是否已正常连上VPN
    /**
     * Cleared by a VPN permission denial, so the next refreshSelectedServer call does nothing
     * except set it back to true; later calls run normally.
     */
    private boolean canRefresh = true;
    /**
     * Host the page last synced with lastHost; refreshSelectedServer compares the pair to decide
     * whether a running tunnel must be stopped.
     */
    private String displayedHost = "";
    /**
     * -1 until the first setStateOn or setStateOff; 1 once startConnect begins an attempt, 0 after
     * a stop. Public and static, so it can be read without the instance.
     */
    public static int connectState = -1;
    /**
     * Set when this page opens another screen; onPermissionDenied consumes it once and then
     * returns without resetting the connect state.
     */
    public boolean suppressAdOnResume = false;
    /**
     * Name shown for the current choice; when it equals the smart_connect string or the literal
     * "Smart Connect", startConnect takes the automatic path.
     */
    private String selectedName = "";
    /**
     * Position of the next ServerRepository entry to try; startConnect resets it to 0 for each
     * automatic connect, and connectNextServer advances it after each pick.
     */
    private int serverIndex = 0;
    /**
     * Milliseconds at the latest connect attempt; onConnectSuccess turns the gap up to success
     * into whole seconds for reportConnection.
     */
    private long connectStartTime = 0;
    private TextView freeTimeText = null;
    /**
     * The "full_ad_close" preferences opened by initAppState; onAdClosed writes the close time
     * there, so this is null until initAppState has run.
     */
    private SharedPreferences prefs = null;
    private DataReceiver dataReceiver = null;
    /**
     * True for one second after an accepted click; see isClickAllowed.
     */
    private boolean clickLocked = false;
    /**
     * Public reference to adEventListener, set in onPageCreated.
     */
    public ProxyCallback adCallback = null;
    private DrawerLayout drawerLayout = null;
    private RelativeLayout menuTop = null;
    private ImageView menuIcon = null;
    private TextView userIdText = null;
    private RelativeLayout premiumLayout = null;
    private ImageView premiumIcon = null;
    private TextView premiumText = null;
    private RelativeLayout contactLayout = null;
    private ImageView contactIcon = null;
    private TextView contactText = null;
    private RelativeLayout rateLayout = null;
    private ImageView rateIcon = null;
    private TextView rateText = null;
    private RelativeLayout helpLayout = null;
    private ImageView helpIcon = null;
    private TextView helpText = null;
    private RelativeLayout upgradeLayout = null;
    private ImageView upgradeIcon = null;
    private TextView upgradeText = null;
    private FrameLayout adContainer = null;
    private LoadingDialog loadingDialog;
    /**
     * Server shown and used for the next connect; null means none chosen yet. The smart-connect
     * paths set it back to null after a cancel or a permission denial.
     */
    private HostInfo selectedServer = null;
    /**
     * Gets purchase results from PurchaseManager once initAppState has added it; both outcomes
     * clear PurchaseManager's purchasing flag.
     */
    private PaymentListener paymentListener = new PaymentListener() {
        @Override
        public void onPaySuccess(final String productId, final String transactionId) {
            // First and outside the try block, so the VIP status is set before the visibility step
            // reads it, on whichever thread the callback comes, and even if the UI steps fail.
            onPurchaseSuccess();
            try {
                PurchaseManager.getInstance().purchasing = false;
                applyVipVisibility();
                recordPurchase(productId, transactionId);
                // The toast and finishing the store screen touch the UI, so they run on the UI
                // thread; a null MainStoreActivity.storeActivity just skips the finish.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LocaleUtil.showMessage(context, context.getString(R.string.payment_successful));
                        // 支付成功后结束 MainStoreActivity
                        if (MainStoreActivity.storeActivity != null) {
                            MainStoreActivity.storeActivity.finish();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPayFailed(final int errorCode) {
            // Cleared first, outside the posted runnable, so the flag drops at once on whichever
            // thread reports the failure; only the toast is posted to the UI thread.
            PurchaseManager.getInstance().purchasing = false;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.payment_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /**
     * Callback object handed to ProxyManager.start in initAppState; it handles permission denial,
     * connect, disconnect, reward and ad-close events and updates this page's connect flags.
     */
    private ProxyCallback adEventListener = new ProxyCallback() {
        @Override
        public void onAdClosed() {
            // Stores the moment a full-screen ad was closed; commit writes synchronously before
            // returning.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ad_close_time", System.currentTimeMillis());
            editor.commit();
        }

        @Override
        public void onPermissionDenied() {
            try {
                // When this page had opened another screen, the flag is cleared and the denial is
                // otherwise ignored, so the connect state stays as it is.
                if (suppressAdOnResume) {
                    suppressAdOnResume = false;
                    return;
                }
                // 连接过程中未获得VPN权限，恢复未连接状态
                if (connecting) {
                    connecting = false;
                    vpnConnected = false;
                    // Makes the next refreshSelectedServer call a no-op that only sets canRefresh
                    // back to true, so that call neither reapplies a server nor touches the
                    // tunnel.
                    canRefresh = false;
                    hideView(connectAnim);
                    EventTracker.getInstance().logEvent(context, "VpnPermissionNotGranted");
                    // For a smart connect the server picked from the repository is dropped, so a
                    // later refresh can fall back to the smart entry.
                    if (context.getString(R.string.smart_connect).equals(selectedName)) {
                        setSelectedServer(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRewardEarned() {
            EventTracker.getInstance().logEvent(activity, "watch_video_success");
            //将广告看的嘻嘻增加到本地
            ConnectTimer.getInstance().recordDailyVideoPlay(context);
            // Credits getWatchTime from the current config to the countdown and shows the new
            // balance through formatLeftTime.
            ConnectTimer.getInstance().addFreeTime(ConfigManager.getInstance().getConfig(context).getWatchTime());
            freeTimeText.setText(ConnectTimer.getInstance().formatLeftTime(context));
        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void disconnect() {
            try {
                // vpnConnected tells SpeedReporter whether onConnected had been reached for this
                // session.
                SpeedReporter.getInstance().stopConnect(context, connectedHost, vpnConnected);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnected() {
            try {
                // serverHost is the host connectSelected configured, so it becomes both the
                // connected and the displayed host.
                connectedHost = serverHost;
                displayedHost = serverHost;
                // Clearing the selector flags keeps a later refreshSelectedServer from taking the
                // hasSelected or useSmart branch for the same selection again.
                if (ServerSelector.getInstance().useSmart)
                    ServerSelector.getInstance().useSmart = false;
                if (ServerSelector.getInstance().hasSelected)
                    ServerSelector.getInstance().hasSelected = false;
                connecting = false;
                vpnConnected = true; // VPN真正连通
                hideView(connectAnim);
                updateConnectButton(true);
                updateCountryView(getSelectedServer());
                onConnectSuccess(uiHandler, connectStartTime, connectedHost);
                // Outside status 100 the countdown restarts: message 5 cancels any running Timer
                // and message 6 creates a new one. The main looper handles both in posting order,
                // so the cancel always comes first.
                if (ConfigManager.getInstance().getConfigStatus() != 100) {
                    uiHandler.sendEmptyMessage(5);
                    uiHandler.sendEmptyMessage(6);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Main-looper handler keyed by msg.what: 2 shows remaining time, 3 connects the chosen server,
     * 4 counts one tick down, 5 stops the Timer, 6 starts it, 7 ends the ad wait, 8 opens the
     * questionnaire, 10 checks the real connection.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (freeTimeText != null) {
                        // Remaining connect time. At zero or below the countdown is stopped (5)
                        // and the tunnel is torn down, which is how free users get cut off; a VIP
                        // (status 100) keeps the connection.
                        long r = ConnectTimer.getInstance().getConnectTime();
                        freeTimeText.setText(ConnectTimer.getInstance().formatDuration(r));
                        if (r <= 0 && ConfigManager.getInstance().getConfigStatus() != 100) {
                            uiHandler.sendEmptyMessage(5);
                            resetConnection();
                        }
                    }
                    break;
                case 3:
                    connectSelected();
                    break;
                case 4:
                    // One tick posted by the Timer thread: decrement first, then case 2 redraws
                    // and enforces the zero limit.
                    ConnectTimer.getInstance().decrementConnectTime();
                    uiHandler.sendEmptyMessage(2);
                    break;
                case 5:
                    try {
                        // Null before the first startTimer; cancelling a Timer that is already
                        // cancelled has no effect.
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    startTimer();
                    break;
                // 定义video延迟消息
                case 7:
                    // Reached 3000 ms after the free-time tap showed the dialog; if an ad became
                    // ready during the wait, it plays now.
                    loadingDialog.dismiss();
                    if (AdManager.getInstance().isAdReady(context)) {
                        AdManager.getInstance().showVideoAd(context);
                    } else {
                        //获取存储时长
                        if (ConnectTimer.getInstance().getConnectTime() < ConfigManager.getInstance().getConfig(context).getRequiredTime()) {
                            // Below the required balance the reward is credited anyway with
                            // confirm page 4; example: with 120 left and 300 required, page 4
                            // opens and getRewardTime is added, while with 300 left page 3 opens
                            // and nothing is credited.
                            openVideoConfirm(4);
                            ConnectTimer.getInstance().addFreeTime(ConfigManager.getInstance().getConfig(context).getRewardTime());
                            freeTimeText.setText(ConnectTimer.getInstance().formatLeftTime(context));
                        } else {
                            openVideoConfirm(3);
                        }
                    }
                    break;
                case 8:
                    Intent intent = new Intent(context, QuestionnaireActivity.class);
                    startPage(intent);
                    break;
                case 10:
                    // msg.obj holds the host captured when the connect succeeded, not whatever
                    // connectedHost is when the check runs.
                    checkRealConnection((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Private, so getInstance is the only way to get the page.
     */
    private HomePage() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HomePage getInstance() {
        if (instance == null) {
            instance = new HomePage();
        }
        return instance;
    }

    /**
     * Reached from startConnect when the remaining time has run out outside status 100; page_from
     * tells the store screen which entry point opened it.
     */
    private void openStore() {
        Intent intent = new Intent(context, MainStoreActivity.class);
        intent.putExtra("page_from", "home");
        context.startActivity(intent);
        EventTracker.getInstance().logEvent(activity, "home_page_click_vip_button");
    }

    /**
     * Sizes the drawer and its five menu rows; each row gets the same height, a left-aligned icon
     * and a label placed right of that icon. Needs setContentView from initViews first, since
     * every findView looks in that layout.
     */
    private void initDrawerViews() {
        drawerLayout = findView(R.id.drawer_layout);
        LinearLayout menuLayout = findView(R.id.menu_layout);
        menuLayout.setClickable(true);
        menuLayout.setGravity(Gravity.LEFT);
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams(widthPercent(166), DrawerLayout.LayoutParams.MATCH_PARENT);
        drawerParams.gravity = Gravity.LEFT;
        menuLayout.setLayoutParams(drawerParams);
        menuTop = findView(R.id.menu_top);
        LinearLayout.LayoutParams menuParam = new LinearLayout.LayoutParams(widthPercent(166), LinearLayout.LayoutParams.WRAP_CONTENT);
        menuParam.setMargins(widthPercent(13), heightPercent(54), 0, 0);
        menuTop.setLayoutParams(menuParam);
        menuIcon = findView(R.id.menu_icon);
        userIdText = findView(R.id.user_id);
        userIdText.getPaint().setFakeBoldText(true);
        ImageView topLine = findView(R.id.top_line);
        LinearLayout.LayoutParams topLineParam = new LinearLayout.LayoutParams(screenWidth, heightPercent(1));
        topLineParam.setMargins(widthPercent(11), heightPercent(20), widthPercent(11), heightPercent(20));
        applyLayoutParams(topLine, topLineParam);
        topLine.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/account_drawable/top_line.png"));
        premiumLayout = findView(R.id.layout_go_premium);
        premiumLayout.setClickable(true);
        LinearLayout.LayoutParams prem1 = new LinearLayout.LayoutParams(widthPercent(166), heightPercent(46));
        premiumLayout.setLayoutParams(prem1);
        premiumIcon = findView(R.id.go_premium);
        RelativeLayout.LayoutParams prem2 = new RelativeLayout.LayoutParams(heightPercent(17), heightPercent(17));
        prem2.addRule(RelativeLayout.CENTER_VERTICAL);
        prem2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prem2.setMargins(widthPercent(13), 0, 0, 0);
        premiumIcon.setLayoutParams(prem2);
        premiumText = findView(R.id.tv_go_premium);
        RelativeLayout.LayoutParams prem3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prem3.addRule(RelativeLayout.CENTER_VERTICAL);
        prem3.addRule(RelativeLayout.RIGHT_OF, R.id.go_premium);
        prem3.setMargins(widthPercent(13), 0, 0, 0);
        premiumText.setLayoutParams(prem3);
        contactLayout = findView(R.id.layout_contact_us);
        contactLayout.setClickable(true);
        LinearLayout.LayoutParams cont1 = new LinearLayout.LayoutParams(widthPercent(166), heightPercent(46));
        contactLayout.setLayoutParams(cont1);
        contactIcon = findView(R.id.contact_us);
        RelativeLayout.LayoutParams cont2 = new RelativeLayout.LayoutParams(heightPercent(17), heightPercent(13));
        cont2.addRule(RelativeLayout.CENTER_VERTICAL);
        cont2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cont2.setMargins(widthPercent(13), 0, 0, 0);
        contactIcon.setLayoutParams(cont2);
        contactText = findView(R.id.tv_contact_us);
        RelativeLayout.LayoutParams cont3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cont3.addRule(RelativeLayout.CENTER_VERTICAL);
        cont3.addRule(RelativeLayout.RIGHT_OF, R.id.contact_us);
        cont3.setMargins(widthPercent(13), 0, 0, 0);
        contactText.setLayoutParams(cont3);
        contactText.setTextSize(14);
        rateLayout = findView(R.id.layout_rate_us);
        rateLayout.setClickable(true);
        LinearLayout.LayoutParams rate1 = new LinearLayout.LayoutParams(widthPercent(166), heightPercent(46));
        rateLayout.setLayoutParams(rate1);
        rateIcon = findView(R.id.rate_us);
        RelativeLayout.LayoutParams rate2 = new RelativeLayout.LayoutParams(heightPercent(17), heightPercent(17));
        rate2.addRule(RelativeLayout.CENTER_VERTICAL);
        rate2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rate2.setMargins(widthPercent(13), 0, 0, 0);
        rateIcon.setLayoutParams(rate2);
        rateText = findView(R.id.tv_rate_us);
        RelativeLayout.LayoutParams rate3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rate3.addRule(RelativeLayout.CENTER_VERTICAL);
        rate3.addRule(RelativeLayout.RIGHT_OF, R.id.rate_us);
        rate3.setMargins(widthPercent(13), 0, 0, 0);
        rateText.setLayoutParams(rate3);
        rateText.setTextSize(14);
        helpLayout = findView(R.id.layout_help);
        helpLayout.setClickable(true);
        LinearLayout.LayoutParams help1 = new LinearLayout.LayoutParams(widthPercent(166), heightPercent(46));
        helpLayout.setLayoutParams(help1);
        helpIcon = findView(R.id.help);
        RelativeLayout.LayoutParams help2 = new RelativeLayout.LayoutParams(heightPercent(17), heightPercent(17));
        help2.setMargins(widthPercent(13), 0, 0, 0);
        help2.addRule(RelativeLayout.CENTER_VERTICAL);
        help2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        helpIcon.setLayoutParams(help2);
        helpText = findView(R.id.tv_help);
        RelativeLayout.LayoutParams help3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        help3.addRule(RelativeLayout.CENTER_VERTICAL);
        help3.addRule(RelativeLayout.RIGHT_OF, R.id.help);
        help3.setMargins(widthPercent(13), 0, 0, 0);
        helpText.setLayoutParams(help3);
        helpText.setTextSize(14);
        upgradeLayout = findView(R.id.layout_upgrade_app);
        upgradeLayout.setClickable(true);
        LinearLayout.LayoutParams upgrade1 = new LinearLayout.LayoutParams(widthPercent(166), heightPercent(46));
        upgradeLayout.setLayoutParams(upgrade1);
        upgradeIcon = findView(R.id.upgrade_app);
        RelativeLayout.LayoutParams upgrade2 = new RelativeLayout.LayoutParams(heightPercent(17), heightPercent(17));
        upgrade2.setMargins(widthPercent(13), 0, 0, 0);
        upgrade2.addRule(RelativeLayout.CENTER_VERTICAL);
        upgrade2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        upgradeIcon.setLayoutParams(upgrade2);
        upgradeText = findView(R.id.tv_upgrade_app);
        RelativeLayout.LayoutParams upgrade3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        upgrade3.addRule(RelativeLayout.CENTER_VERTICAL);
        upgrade3.addRule(RelativeLayout.RIGHT_OF, R.id.upgrade_app);
        upgrade3.setMargins(widthPercent(13), 0, 0, 0);
        upgradeText.setLayoutParams(upgrade3);
        upgradeText.setTextSize(15);
    }

    /**
     * 0 only loads the icons and label colours; every call clears the row highlights, then 1 to 5
     * highlight one row and run its action: store, feedback, rating page, help, upgrade. Any
     * exception or error is printed and swallowed.
     */
    private void handleMenuAction(int i) {
        try {
            if (i == 0) {
                premiumIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/go_premium.png"));
                contactIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/contact_us.png"));
                rateIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/rate_us.png"));
                upgradeIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/upgrade_app.png"));
                helpIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/help.png"));
                premiumText.setTextColor(context.getResources().getColor(R.color.color_main));
                contactText.setTextColor(context.getResources().getColor(R.color.color_main));
                rateText.setTextColor(context.getResources().getColor(R.color.color_main));
                upgradeText.setTextColor(context.getResources().getColor(R.color.color_main));
                helpText.setTextColor(context.getResources().getColor(R.color.color_main));
            }
            premiumLayout.setBackground(null);
            contactLayout.setBackground(null);
            rateLayout.setBackground(null);
            helpLayout.setBackground(null);
            upgradeLayout.setBackground(null);
            if (i == 1) {
                premiumLayout.setBackgroundColor(0xFFCAD4DF);
                // Marks that this page is opening another screen; onPermissionDenied will then
                // consume the flag instead of resetting a connect.
                suppressAdOnResume = true;
                Intent intent = new Intent(activity, MainStoreActivity.class);
                intent.putExtra("page_from", "left");
                startPage(intent);
                EventTracker.getInstance().logEvent(activity, "left_page_click_vip_button");
            } else if (i == 2) {
                contactLayout.setBackgroundColor(0xFFCAD4DF);
                suppressAdOnResume = true;
                FeedbackManager.getInstance().openFeedback(activity);
            } else if (i == 3) {
                rateLayout.setBackgroundColor(0xFFCAD4DF);
                // 上报跳转到商店的事件
                EventTracker.getInstance().logEvent(activity, "jump_to_app_store");
                // The intent is pinned to the store app's package so the rating page opens there,
                // using this app's own package name as the details id.
                Uri url = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                intent.setPackage("com.android.vending");
                startPage(intent);
            } else if (i == 4) {
                helpLayout.setBackgroundColor(0xFFCAD4DF);
                // Only the highlight and the suppression flag; no screen is opened for help.
                suppressAdOnResume = true;
            } else if (i == 5) {
                upgradeLayout.setBackgroundColor(0xFFCAD4DF);
                LocaleUtil.openUpgrade(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when smart connect has no server left to try; confirm opens the server list for result
     * 1, cancel puts the smart entry back on screen.
     */
    private void showServerChooser() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PingConfirmDialog(context, 5, new DialogListener() {
                    @Override
                    public void onConfirm() {
                        startPageForResult(new Intent(context, MainServerListActivity.class), 1);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel only redraws the smart entry and name; selectedServer is left
                        // unchanged.
                        selectedName = context.getString(R.string.smart_connect);
                        HostInfo server = new HostInfo();
                        server.setName(context.getString(R.string.smart_connect));
                        server.setCountryCode("default_country");
                        updateCountryView(server);
                    }
                }).show();
            }
        });
    }

    /**
     * Confirm stops the attempt or session: state 0, the Timer cancelled, the button reset and
     * ProxyManager destroyed; cancel changes nothing.
     */
    private void showDisconnectDialog() {
        new PingConfirmDialog(context, 7, new DialogListener() {
            @Override
            public void onConfirm() {
                connecting = false;
                setStateOff();
                resetConnection();
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * Prefers the in-memory user in ConnectInfo, then the stored account; with neither, the ID
     * line is hidden. Runs each time the drawer opens.
     */
    private void refreshAccountInfo() {
        try {
            UserAccount cachedUser = ConnectInfo.currentUser;
            if (cachedUser != null) {
                showUserId(cachedUser);
            } else {
                UserAccount account = UserStore.getInstance().getAccount();
                if (account != null) {
                    showUserId(account);
                } else {
                    userIdText.setVisibility(View.GONE);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Opens the busy screen from the UI thread whatever thread calls it; startConnect uses it when
     * a VIP-only server is chosen outside status 100.
     */
    private void showServerBusy() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPage(new Intent(context, ServerBusyActivity.class));
            }
        });
    }

    /**
     * Showing the ID also swaps in the menu icon drawable.
     */
    private void showUserId(UserAccount user) {
        userIdText.setVisibility(View.VISIBLE);
        menuIcon.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/home_drawable/menu_icon.png"));
        userIdText.setText("ID:" + user.getUid());
    }

    /**
     * Stops the countdown, resets the button and animation and destroys the proxy; the connecting
     * and vpnConnected flags are left to the caller.
     */
    private void resetConnection() {
        uiHandler.sendEmptyMessage(5);
        updateConnectButton(false);
        hideView(connectAnim);
        ProxyManager.destroy();
    }

    /**
     * Runs from onConnected: schedules the real-connection check, logs success, reports the
     * connect time, starts speed reporting, shows ad slot 2 and stamps a new session id.
     */
    private void onConnectSuccess(Handler handler, long connectStartTime, String host) {
        // Dropping any pending check means several quick successes leave only one check, 3000 ms
        // after the latest.
        handler.removeMessages(10);
        Message msg = new Message();
        msg.what = 10;
        msg.obj = host;
        handler.sendMessageDelayed(msg, 3000);
        EventTracker.getInstance().logEvent(context, "connect_success");
        if (ConfigManager.getInstance().getConfigStatus() == 100) {
            EventTracker.getInstance().logEvent(activity, "vip_connect_success");
        }
        // Strategy 2 marks a finished connect; elapsed is whole seconds, so a start at 10000 ms
        // and success at 14500 ms report 4.
        reportConnection(connectedHost, ConnectInfo.serverPort, 2, (System.currentTimeMillis() - connectStartTime) / 1000);
        SpeedReporter.getInstance().startConnect(context, host);
        AdManager.getInstance().showAd(activity, 2);
        // 来记录session id
        ConnectInfo.connectId = LocaleUtil.getPrefix(context) + "_" + System.currentTimeMillis();
    }

    /**
     * Used when the button is tapped while connected: stop, show ad slot 3, and for smart connect
     * drop the picked server and redraw the smart entry at once.
     */
    private void cancelConnect() {
        setStateOff();
        resetConnection();
        AdManager.getInstance().showAd(context, 3);
        if (context.getString(R.string.smart_connect).equals(selectedName)) {
            setSelectedServer(null);
            refreshSelectedServer();
        }
    }

    /**
     * Entry for a tap while idle. The click handler has already set connecting, so each early
     * return clears it; the network check runs first, then the time limit, then the automatic or
     * the manual path.
     */
    private void startConnect() {
        if (!NetworkGuard.getInstance().checkAndPrompt(context)) {
            connecting = false;
            return;
        }
        // 如果是免费用户，得查看时间才能进行连接
        if (ConfigManager.getInstance().getConfigStatus() != 100 && ConnectTimer.getInstance().getConnectTime() <= 0) {
            connecting = false;
            suppressAdOnResume = true;
            openStore();
            return;
        }
        // 切换到“正在连接”的样式
        connecting = true;
        updateConnectButton(false);
        setStateOn();
        showConnectingAnim(connectAnim);
        SpeedReporter.getInstance().detectNetType(context);
        // Either the literal English name or the localized string selects the automatic path.
        if (selectedName.equals("Smart Connect") || context.getString(R.string.smart_connect).equals(selectedName)) {
            SpeedReporter.getInstance().setConnectType("auto_connect");
            SpeedReporter.getInstance().setParentCat("");
            SpeedReporter.getInstance().setCategory("");
            SpeedReporter.getInstance().setServerName("");
            // Automatic connect always starts from the first repository entry.
            serverIndex = 0;
            EventTracker.getInstance().logEvent(activity, "click_auto_connect");
            if (ConfigManager.getInstance().getConfigStatus() == 100) {
                EventTracker.getInstance().logEvent(activity, "vip_click_auto_connect");
            }
            connectNextServer();
        } else {
            SpeedReporter.getInstance().setConnectType("select_connect");
            // No list choice: the reporter gets blank category fields rather than ServerListPage's
            // last values.
            if ("".equals(HomePage.selectedHost)) {
                SpeedReporter.getInstance().setParentCat("");
                SpeedReporter.getInstance().setCategory("");
                SpeedReporter.getInstance().setServerName("");
            } else {
                SpeedReporter.getInstance().setParentCat(ServerListPage.getInstance().parentCat);
                SpeedReporter.getInstance().setCategory(ServerListPage.getInstance().cat);
                SpeedReporter.getInstance().setServerName(ServerListPage.getInstance().serverName);
            }
            // A VIP-only server outside status 100 is refused: flags and button go back to idle
            // and the busy screen opens instead of a connect.
            if (ConfigManager.getInstance().getConfigStatus() != 100 && getSelectedServer().isVipOnly()) {
                resetState();
                showServerBusy();
                return;
            }
            if(getSelectedServer().hasSelectedFlag()){
                // 手动选择上报服务器信息
                ServerListPage.getInstance().uploadServerInfo(context);
            }
            EventTracker.getInstance().logEvent(activity, "click_manual_connect");
            if (ConfigManager.getInstance().getConfigStatus() == 100) {
                EventTracker.getInstance().logEvent(activity, "vip_click_manual_connect");
            }
            connectStartTime = System.currentTimeMillis();
            // The configure and bind happen in connectSelected through message 3, 100 ms later on
            // the main looper; on this path serverHost is whatever refreshSelectedServer last set.
            uiHandler.sendEmptyMessageDelayed(3, 100);
        }
    }

    /**
     * Takes the entry at serverIndex, makes it the selected server and posts message 3; when the
     * repository returns null, the attempt ends and the chooser dialog opens.
     */
    private void connectNextServer() {
        try {
            // Logged once while ConnectInfo.pingChecked stays true: the first call records whether
            // ping results were already cached.
            if (!ConnectInfo.pingChecked) {
                ConnectInfo.pingChecked = true;
                if (ServerRepository.getInstance().hasCachedPing(context)) {
                    EventTracker.getInstance().logEvent(activity, "ping_completed");
                } else {
                    EventTracker.getInstance().logEvent(activity, "ping_undone");
                }
            }
            HostInfo info = ServerRepository.getInstance().getServerAt(context, serverIndex);
            if (info == null) {
                resetState();
                // 直接弹出窗口
                showServerChooser();
            } else {
                setSelectedServer(info);
                serverHost = info.getHost();
                // Advanced after the pick, so a later call would try the next entry.
                serverIndex++;
                connectStartTime = System.currentTimeMillis();
                uiHandler.sendEmptyMessageDelayed(3, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless ProxyManager reports a live connection; otherwise a full stop with flags
     * and button reset.
     */
    private void disconnectIfRunning() {
        if (ProxyManager.isConnected()) {
            setStateOff();
            ProxyManager.destroy();
            uiHandler.sendEmptyMessage(5);
            connecting = false;
            vpnConnected = false;
            updateConnectButton(false);
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can use it; true shows the connected
     * artwork, false the idle one.
     */
    private void updateConnectButton(boolean connected) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    connectButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/connected.png"));
                    connectLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_connect_bg.png"));
                } else {
                    connectButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/connect.png"));
                    connectLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_disconnect_bg.png"));
                }
            }
        });
    }

    /**
     * Returns the flags and button to idle without destroying the proxy or cancelling the Timer.
     */
    private void resetState() {
        connecting = false;
        vpnConnected = false;
        ProxyManager.connected = false;
        updateConnectButton(false);
        hideView(connectAnim);
    }

    /**
     * Handler case 3: logs the tap, then configures ProxyManager for serverHost and binds it to
     * the activity.
     */
    private void connectSelected() {
        // The first call on this install logs first_connect; see reportFirstConnect.
        reportFirstConnect(context);
        EventTracker.getInstance().logEvent(context, "click_connect_button");
        if (ConfigManager.getInstance().getConfigStatus() == 100) {
            EventTracker.getInstance().logEvent(activity, "vip_click_connect_button");
        }
        try {
            if (serverHost == null || "".equals(serverHost)) {
                // No host to connect to: back to idle, so the next tap connects again.
                setStateOff();
                resetState();
                return;
            }
            HostInfo hostObj = ServerRepository.getInstance().findServer(serverHost);
            // A known, valid repository entry supplies its own ip, port and key; otherwise
            // serverHost is used with ConnectInfo's port and secret.
            if (hostObj != null && hostObj.isValid()) {
                // If any of ip, key or port is empty, the stored entry is ignored and serverHost
                // is used with ConnectInfo's port and secret.
                if ("".equals(hostObj.getIp()) || "".equals(hostObj.getKey()) || "".equals(hostObj.getPort())) {
                    ProxyManager.configureService(context, serverHost, Integer.valueOf(ConnectInfo.serverPort), ConnectInfo.serverSecret, ConnectInfo.serverMethod);
                } else {
                    // Ports are strings; a non-numeric value makes Integer.valueOf throw, the
                    // catch prints it and bindActivity is not reached.
                    ProxyManager.configureService(context, hostObj.getIp(), Integer.valueOf(hostObj.getPort()), hostObj.getKey(), ConnectInfo.serverMethod);
                }
            } else {
                ProxyManager.configureService(context, serverHost, Integer.valueOf(ConnectInfo.serverPort), ConnectInfo.serverSecret, ConnectInfo.serverMethod);
            }
            connectedHost = serverHost;
            // Strategy 1 marks the attempt, with an elapsed time of 0.
            reportConnection(connectedHost, ConnectInfo.serverPort, 1, 0);
            ProxyManager.bindActivity(context);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder entry for smart connect: localized name and the default_country flag, with no
     * host set.
     */
    private HostInfo createSmartServer() {
        HostInfo info = new HostInfo();
        info.setName(context.getString(R.string.smart_connect));
        info.setCountryCode("default_country");
        return info;
    }


    public void updateCountryView(final HostInfo server) {
        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countryImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context,
                            "assets/res/country_drawable/" + server.getCountryCode() + "@2x.png"));
                    String text = server.getName();
                    countryText.setText(text);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the view and hands it to AnimationHelper; hideView clears the animation again.
     */
    public void showConnectingAnim(View animView) {
        animView.setVisibility(View.VISIBLE);
        AnimationHelper.getInstance().playAnimation(animView, 0, 359, 500, widthPercent(145), widthPercent(145), true);
    }

    /**
     * Ticks start at once and repeat every 1000 ms on the Timer thread; each tick only posts
     * message 4, so the count and the UI change happen on the main looper.
     */
    public void startTimer() {
        //开始计时
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 4;
                uiHandler.sendMessage(msg);
            }
        };
        // 表示每隔多少毫秒调用一下
        timer.schedule(task, 0, 1000);
    }

    /**
     * Clears any running animation before hiding; a null view is ignored. Runs on the UI thread.
     */
    public void hideView(final View target) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.clearAnimation();
                    target.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Case 10, 3000 ms after success. Returns if the tunnel is already gone; otherwise probes on a
     * new thread, then logs and uploads connect_success or connect_Fail with the host.
     */
    public void checkRealConnection(final String connectedHost) {
        if (!ProxyManager.isConnected()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (ServerRepository.getInstance().isConnectable(context)) {
                        EventTracker.getInstance().logEvent(context, "real_connect_success");
                        reportFirstConnectState(context, true);
                        if (ConfigManager.getInstance().getConfigStatus() == 100) {
                            EventTracker.getInstance().logEvent(activity, "vip_real_connect_success");
                        }
                        JSONObject payload = new JSONObject();
                        payload.put("net_state", "connect_success");
                        payload.put("host", connectedHost);
                        ConfigManager.getInstance().uploadPayload(context, payload.toString());
                    } else {
                        EventTracker.getInstance().logEvent(context, "real_connect_Fail");
                        reportFirstConnectState(context, false);
                        if (ConfigManager.getInstance().getConfigStatus() == 100) {
                            EventTracker.getInstance().logEvent(activity, "vip_real_connect_Fail");
                        }
                        JSONObject payload = new JSONObject();
                        payload.put("net_state", "connect_Fail");
                        payload.put("host", connectedHost);
                        ConfigManager.getInstance().uploadPayload(context, payload.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void setStateOn() {
        connectState = 1;
    }

    public void setStateOff() {
        connectState = 0;
    }

    /**
     * Click throttle for every button on this page: the first call returns true and locks, calls
     * in the next 1000 ms return false, and a helper thread releases the lock.
     */
    public boolean isClickAllowed() {
        if (clickLocked) {
            return false;
        }
        clickLocked = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    clickLocked = false;
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }.start();
        return true;
    }

    /**
     * With a push offer enabled, the remaining time is saved before the offer screen opens;
     * otherwise ad slot 1 is shown.
     */
    public void showAdOrOffer() {
        if (ConnectInfo.pushOfferEnabled) {
            ConnectTimer.getInstance().saveConnectTime(context);
            activity.startActivity(new Intent(activity, PushOfferActivity.class));
        } else {
            Logger.logMessage("logger: showAd");
            AdManager.getInstance().showAd(activity, 1);
        }
    }

    public void closeDrawer(DrawerLayout drawer) {
        if (drawer != null) {
            drawer.closeDrawer(Gravity.LEFT, true);
        }
    }

    /**
     * One-shot flag in its own preferences file: the flag is committed before logging, so the
     * event is logged only on the first call ever.
     */
    public void reportFirstConnect(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("first_connect_file", Context.MODE_PRIVATE);
        boolean flag = prefs.getBoolean("first_connect_key", false);
        if (!flag) {
            prefs.edit().putBoolean("first_connect_key", true).commit();
            EventTracker.getInstance().logEvent(activity, "first_connect");
        }
    }

    /**
     * Same one-shot pattern in a separate file, so only the first real-connection result, success
     * or failure, is logged.
     */
    public void reportFirstConnectState(Activity activity, boolean isSuccess) {
        SharedPreferences prefs = activity.getSharedPreferences("first_connect_state_file", Context.MODE_PRIVATE);
        boolean flag = prefs.getBoolean("first_connect_state_key", false);
        if (!flag) {
            prefs.edit().putBoolean("first_connect_state_key", true).commit();
            if (isSuccess) {
                EventTracker.getInstance().logEvent(activity, "first_connect_real_success");
            } else {
                EventTracker.getInstance().logEvent(activity, "first_connect_real_fail");
            }
        }
    }

    public HostInfo getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(HostInfo server) {
        this.selectedServer = server;
    }

    /**
     * Order matters: initAppState starts services and posts message 2, initViews inflates the
     * layout the drawer lookups need, handleMenuAction(0) needs the drawer views, setListeners
     * needs both, and applyVipVisibility needs the time layouts and ad container.
     */
    @Override
    public void onPageCreated(Activity activity) {
        super.onPageCreated(activity);
        this.activity = activity;
        EventTracker.getInstance().logEvent(activity, "enter_home_page");
        UiPathTracker.getInstance().recordUiStep(context, "home");
        adCallback = adEventListener;
        initAppState();
        initViews();
        initDrawerViews();
        handleMenuAction(0);
        setListeners();
        applyVipVisibility();
    }

    /**
     * page_type picks the variant of the confirm screen; case 7 passes 3 or 4.
     */
    public void openVideoConfirm(final int type) {
        //展示广告提示页面
        Intent intent = new Intent(activity, VideoConfirmActivity.class);
        intent.putExtra("page_type", type);
        activity.startActivity(intent);
    }

    /**
     * The native ad is destroyed on every call; the time layouts become invisible only at status
     * 100 and keep their space in the layout.
     */
    public void applyVipVisibility() {
        NativeAdHelper.getInstance().destroyAd(adContainer);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ConfigManager.getInstance().getConfigStatus() == 100) {
                    remainingTimeLayout.setVisibility(View.INVISIBLE);
                    freeTimeLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Listens for the co.DataReceiver action; onDestroyPage unregisters it.
     */
    public void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("co.DataReceiver");
        dataReceiver = new DataReceiver();
        context.registerReceiver(dataReceiver, filter);
    }

    /**
     * Decides which server the page shows and whether a running tunnel must stop. With no list
     * choice in ServerListPage, selector state picks between the smart entry and the current
     * selection; with a list choice, that choice sets the server and host. Skipped once after a
     * permission denial.
     */
    public void refreshSelectedServer() {
        try {
            if (canRefresh) {
                if (ServerListPage.getInstance().selectedServer == null) {
                    HostInfo server = createSmartServer();
                    // Selector has nothing: the name becomes smart connect, but an existing
                    // selection keeps its entry.
                    if (ServerSelector.getInstance().currentServer == null) {
                        selectedName = context.getString(R.string.smart_connect);
                        if (getSelectedServer() != null) {
                            server = getSelectedServer();
                        }
                    } else if (ServerSelector.getInstance().hasSelected) {
                        // A one-off selector pick wins and supplies the host; onConnected clears
                        // hasSelected afterwards.
                        server = ServerSelector.getInstance().currentServer;
                        selectedName = server.getName();
                        serverHost = server.getHost();
                    } else if (ServerSelector.getInstance().useSmart) {
                        // useSmart only sets the name; the server stays the smart placeholder.
                        selectedName = context.getString(R.string.smart_connect);
                    } else if (getSelectedServer() != null) {
                        // Otherwise the current selection is kept.
                        server = getSelectedServer();
                    }
                    setSelectedServer(server);
                    updateCountryView(server);
                    uiHandler.sendEmptyMessage(2);
                    // During a connect attempt the button and tunnel are left alone.
                    if (!connecting) {
                        updateConnectButton(ProxyManager.isConnected());
                        // Host sync, first branch: an empty displayedHost adopts a non-empty
                        // lastHost, and a differing non-empty lastHost replaces displayedHost.
                        // Either change stops a running tunnel and hides its animation.
                        if ("".equals(displayedHost)) {
                            if (!"".equals(lastHost)) {
                                displayedHost = lastHost;
                                disconnectIfRunning();
                                hideView(connectAnim);
                            }
                        } else if (!"".equals(lastHost)) {
                            if (!displayedHost.equals(lastHost)) {
                                displayedHost = lastHost;
                                disconnectIfRunning();
                                hideView(connectAnim);
                            }
                        } else if (hostChanged) {
                            hostChanged = false;
                            displayedHost = lastHost;
                            disconnectIfRunning();
                            hideView(connectAnim);
                        }
                    }
                } else {
                    // A list choice overrides any smart selection flag.
                    ServerSelector.getInstance().useSmart = false;
                    HostInfo server = createSmartServer();
                    // IP, country code and name come from the list entry, and the entry is marked
                    // default.
                    server.setIp(ServerListPage.getInstance().selectedServer.ip);
                    server.setCountryCode(ServerListPage.getInstance().selectedServer.countryCode);
                    server.setName(ServerListPage.getInstance().selectedServer.name);
                    server.setDefault(true);
                    selectedName = server.getName();
                    serverHost = server.getHost();
                    setSelectedServer(server);
                    updateCountryView(server);
                    uiHandler.sendEmptyMessage(2);
                    if (!connecting) {
                        updateConnectButton(ProxyManager.isConnected());
                        // Same host sync as the first branch, but without the hostChanged case and
                        // without hiding the animation.
                        if ("".equals(displayedHost)) {
                            if (!"".equals(lastHost)) {
                                displayedHost = lastHost;
                                disconnectIfRunning();
                            }
                        } else {
                            if (!"".equals(lastHost)) {
                                if (!displayedHost.equals(lastHost)) {
                                    displayedHost = lastHost;
                                    disconnectIfRunning();
                                }
                            }
                        }
                    }
                }
            } else {
                // A skipped refresh re-arms itself; see canRefresh.
                canRefresh = true;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Loads stored time, shows the opening ad or offer, opens the ad-close prefs, starts
     * ProxyManager with the shared callback, registers the receiver and payment listener, then
     * posts a time redraw.
     */
    public void initAppState() {
        ConnectTimer.getInstance().loadPrefs(context);
        showAdOrOffer();
        prefs = context.getSharedPreferences("full_ad_close", Context.MODE_PRIVATE);
        ProxyManager.start(context, adEventListener);
        registerDataReceiver();
        PurchaseManager.getInstance().addListener(paymentListener);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Inflates the home layout and sizes each block; the button, animation, time views and ad
     * container found here are used by the connect, time and VIP methods, so this has to run
     * before them.
     */
    public void initViews() {
        setContentView(R.layout.activity_main_home);
        DisplayMetrics dm = DeviceInfo.getDisplayMetrics(context);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        connectLayout = findView(R.id.connect_relative);
        LinearLayout.LayoutParams connectParam = new LinearLayout.LayoutParams(widthPercent(150), widthPercent(150));
        connectParam.setMargins(0, -heightPercent(20), 0, 0);
        connectParam.gravity = Gravity.CENTER_HORIZONTAL;
        connectLayout.setLayoutParams(connectParam);
        connectLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_disconnect_bg.png"));
        connectButton = findView(R.id.open_click);
        connectButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/connect.png"));
        connectAnim = findView(R.id.connect_anim);
        connectAnim.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/connecting.png"));
        LinearLayout headerBar = findView(R.id.top_bgImg);
        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getTopBarHeight());
        headerBar.setLayoutParams(headerParam);
        headerBar.setBackgroundColor(activity.getResources().getColor(R.color.color_main));
        vipLayout = findView(R.id.vip_layout);
        vipLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams vipParam = new RelativeLayout.LayoutParams(heightPercent(45), heightPercent(45));
        vipParam.addRule(RelativeLayout.CENTER_VERTICAL);
        vipParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        vipParam.setMargins(widthPercent(20), 0, widthPercent(10), 0);
        applyLayoutParams(vipLayout, vipParam);
        userLayout = findView(R.id.ll_user);
        userIcon = findView(R.id.user);
        userIcon.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/user.png"));
        redPoint = findView(R.id.red_point1);
        // The red dot is only loaded until the drawer has been opened once; saveLeftOpened stores
        // that.
        if (!isLeftOpened()) {
            redPoint.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/red_point.png"));
        }
        ImageView vipImage = findView(R.id.vip_image);
        LinearLayout.LayoutParams vipImageParam = new LinearLayout.LayoutParams(widthPercent(25), widthPercent(20));
        vipImage.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_vip.png"));
        applyLayoutParams(vipImage, vipImageParam);
        channelLayout = findView(R.id.channel_chose);
        LinearLayout.LayoutParams pLayoutParam = new LinearLayout.LayoutParams(widthPercent(325), heightPercent(64));
        pLayoutParam.setMargins(0, heightPercent(20), 0, 0);
        channelLayout.setLayoutParams(pLayoutParam);
        channelLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_country_bg.png"));
        ImageView moreImage = findView(R.id.home_more);
        // Integer arithmetic on screen pixels: a 1080 x 1920 screen gives mw 40 (15120 / 375) and
        // mh 71 (48000 / 667).
        int mw = w * 14 / 375;
        int mh = h * 25 / 667;
        RelativeLayout.LayoutParams moreParam = new RelativeLayout.LayoutParams(mw, mh);
        moreParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        moreParam.setMargins(0, heightPercent(13), widthPercent(30), 0);
        moreImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/app_proxy_more.png"));
        moreImage.setLayoutParams(moreParam);
        countryImage = findView(R.id.svn_coutry_img);
        RelativeLayout.LayoutParams countryParam = new RelativeLayout.LayoutParams(widthPercent(37), widthPercent(37));
        countryParam.setMargins(widthPercent(15), heightPercent(5), w * 18 / 375, 0);
        countryParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        countryImage.setLayoutParams(countryParam);
        countryText = findView(R.id.svn_coutry_info);
        countryText.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams ctParam = new RelativeLayout.LayoutParams(w * 140 / 375, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ctParam.addRule(RelativeLayout.RIGHT_OF, R.id.svn_coutry_img);
        ctParam.setMargins(widthPercent(10), heightPercent(15), 0, 0);
        countryText.setLayoutParams(ctParam);
        countryText.setSelected(true);
        countryText.setTextSize(15);
        countryText.setTextColor(Color.BLACK);
        LinearLayout connectBlock = findView(R.id.bg_ll);
        LinearLayout.LayoutParams cbParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPercent(180));
        cbParam.setMargins(widthPercent(10), 0, widthPercent(10), 0);
        connectBlock.setLayoutParams(cbParam);
        ImageView bgImage = findView(R.id.home_bg);
        bgImage.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_bg.png"));
        remainingTimeLayout = findView(R.id.remaining_time_ll);
        LinearLayout.LayoutParams rtParam = new LinearLayout.LayoutParams(widthPercent(325), heightPercent(64));
        rtParam.setMargins(0, heightPercent(20), 0, 0);
        remainingTimeLayout.setLayoutParams(rtParam);
        remainingTimeLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_country_bg.png"));
        TextView remainingText = findView(R.id.msg);
        LinearLayout.LayoutParams remParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        remParam.setMargins(0, heightPercent(13), 0, 0);
        remainingText.setLayoutParams(remParam);
        freeTimeText = findView(R.id.user_free_time);
        LinearLayout.LayoutParams ftParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ftParam.setMargins(heightPercent(20), heightPercent(13), 0, 0);
        freeTimeText.setLayoutParams(ftParam);
        freeTimeLayout = findView(R.id.get_free_time_rl);
        LinearLayout.LayoutParams gftlParam = new LinearLayout.LayoutParams(widthPercent(325), heightPercent(64));
        gftlParam.setMargins(0, heightPercent(10), 0, 0);
        freeTimeLayout.setLayoutParams(gftlParam);
        freeTimeLayout.setBackground(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_country_green_bg.png"));
        TextView freeText = findView(R.id.free_time_text);
        RelativeLayout.LayoutParams ftxtParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ftxtParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ftxtParam.setMargins(0, heightPercent(15), 0, 0);
        freeText.setLayoutParams(ftxtParam);
        freeText.setTextSize(15);
        freeText.setTextColor(Color.WHITE);
        ImageView freeImage = findView(R.id.free_time_img);
        // Reuses mh, so the free-time arrow is as tall as the more arrow.
        RelativeLayout.LayoutParams fiParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mh);
        fiParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        fiParam.setMargins(0, heightPercent(13), widthPercent(30), 0);
        freeImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(context, "assets/res/home_drawable/home_free_time_more.png"));
        freeImage.setLayoutParams(fiParam);
        adContainer = findView(R.id.admob_native_ad);
    }

    /**
     * True once the user has opened the drawer with the user button.
     */
    public boolean isLeftOpened() {
        SharedPreferences pp = activity.getSharedPreferences("is_open_left_file", Context.MODE_PRIVATE);
        return pp.getBoolean("is_open_left_key", false);
    }

    /**
     * Unregisters the receiver if one was registered, then stops the tunnel and the Timer.
     */
    public void onDestroyPage() {
        if (dataReceiver != null) {
            context.unregisterReceiver(dataReceiver);
        }
        resetConnection();
    }

    /**
     * Called from onPaySuccess with the product id and transaction id; the current user id is sent
     * and saved, or an empty id when no user is loaded.
     */
    public void recordPurchase(String packageName, String sub) {
        if (ConnectInfo.currentUser != null) {
            AccountService.getInstance().login(context, packageName, sub, ConnectInfo.currentUser.getUid());
            UserStore.getInstance().saveUid(ConnectInfo.currentUser.getUid());
        } else {
            AccountService.getInstance().login(context, packageName, sub, "");
            UserStore.getInstance().saveUid("");
        }
    }

    /**
     * Linear search by host. An unknown host or an empty list uploads nothing.
     */
    public void reportConnection(String host, String port, int strategy, long elapsed) {
        try {
            // code stays 0 unless a matching entry is found, and nothing is uploaded without one.
            int code = 0;
            HostInfo info = null;
            ArrayList<HostInfo> mServers = ServerRepository.getInstance().getServerList(context);
            if (mServers != null && mServers.size() > 0) {
                for (int i = 0; i < mServers.size(); i++) {
                    HostInfo server = mServers.get(i);
                    if (server.getHost().equals(host)) {
                        info = server;
                        break;
                    }
                }
                if (info != null) {
                    code = info.getCode();
                    ConfigManager.getInstance().uploadEvent(host, code, port, strategy, elapsed, info.getName(), context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the user as paid in memory: user status 1, config status 100 and the cached user
     * flagged as subscribed. From then on, status checks in this page skip the time limit.
     */
    public void onPurchaseSuccess() {
        ConnectInfo.userStatus = 1;
        ConfigManager.getInstance().setConfigStatus(100);
        if (ConnectInfo.currentUser != null) {
            ConnectInfo.currentUser.setSubscribed(true);
        }
    }

    /**
     * Binds the drawer and every tap target; each click handler first passes isClickAllowed, so
     * repeated taps within a second are dropped.
     */
    public void setListeners() {
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                UiPathTracker.getInstance().recordUiStep(activity, "home");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                try {
                    // Refreshes the shown user ID each time the drawer opens.
                    refreshAccountInfo();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    try {
                        redPoint.setVisibility(View.GONE);
                        // Hides the red dot now and stores that the drawer was opened, so
                        // initViews leaves the dot blank later.
                        saveLeftOpened();
                        if (drawerLayout != null)
                            drawerLayout.openDrawer(Gravity.LEFT, true); // open drawer
                        EventTracker.getInstance().logEvent(activity, "click_left_button");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        freeTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    EventTracker.getInstance().logEvent(context, "click_get_free_time_button");
                    UiPathTracker.getInstance().recordUiStep(context, "get");
                    // If an ad is ready it is shown at once. Otherwise a modal, non-cancelable
                    // dialog waits 3000 ms for message 7.
                    if (AdManager.getInstance().isAdReady(context)) {
                        AdManager.getInstance().showVideoAd(context);
                    } else {
                        // 弹出加载框，提示用户等待视频加载完成
                        loadingDialog = new LoadingDialog(context, R.style.progressDialog);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The user cannot dismiss the dialog, so message 7 is what closes it.
                        uiHandler.sendEmptyMessageDelayed(7, 3000);
                    }
                }
            }
        });
        connectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    // A tap during an attempt asks before cancelling; a tap while idle goes
                    // through startConnect.
                    if (connecting) {
                        showDisconnectDialog();
                    } else {
                        // Set before the connected check; the connected path clears it again, and
                        // startConnect clears it on each early exit.
                        connecting = true;
                        if (ProxyManager.isConnected()) {
                            connecting = false;
                            cancelConnect();
                        } else {
                            UiPathTracker.getInstance().recordUiStep(context, "connect");
                            vpnConnected = false;
                            startConnect();
                        }
                    }
                }
            }
        });
        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    // Same store entry as openStore, but through startPage and with the
                    // suppression flag set.
                    suppressAdOnResume = true;
                    Intent myIntent = new Intent(context, MainStoreActivity.class);
                    myIntent.putExtra("page_from", "home");
                    startPage(myIntent);
                    EventTracker.getInstance().logEvent(activity, "home_page_click_vip_button");
                }
            }
        });
        channelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickAllowed()) {
                    // The chosen server comes back as request 1 through startPageForResult.
                    suppressAdOnResume = true;
                    EventTracker.getInstance().logEvent(context, "click_select_server_button");
                    Intent intent = new Intent(context, MainServerListActivity.class);
                    startPageForResult(intent, 1);
                }
            }
        });
        this.premiumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    HomePage.this.closeDrawer(HomePage.this.drawerLayout);
                    UiPathTracker.getInstance().recordUiStep(HomePage.this.activity, "premium");
                    EventTracker.getInstance().logEvent(HomePage.this.activity, "click_get_premium_button");
                    HomePage.this.handleMenuAction(1);
                }
            }
        });
        this.contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    HomePage.this.closeDrawer(HomePage.this.drawerLayout);
                    UiPathTracker.getInstance().recordUiStep(HomePage.this.activity, "feedback");
                    EventTracker.getInstance().logEvent(HomePage.this.activity, "click_contact_us_button");
                    HomePage.this.handleMenuAction(2);
                }
            }
        });
        this.rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    HomePage.this.closeDrawer(HomePage.this.drawerLayout);
                    UiPathTracker.getInstance().recordUiStep(HomePage.this.activity, "rate");
                    EventTracker.getInstance().logEvent(HomePage.this.activity, "click_rate_us_button");
                    HomePage.this.handleMenuAction(3);
                }
            }
        });
        upgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    closeDrawer(drawerLayout);
                    UiPathTracker.getInstance().recordUiStep(activity, "upgrade");
                    // Upgrade needs a network; without one the handler stops after the prompt.
                    if (!NetworkGuard.getInstance().checkAndPrompt(activity)) {
                        return;
                    }
                    EventTracker.getInstance().logEvent(activity, "click_upgrade_app_button");
                    handleMenuAction(5);
                }
            }
        });
    }

    /**
     * Stores the drawer-opened flag that isLeftOpened reads.
     */
    public void saveLeftOpened() {
        SharedPreferences prefs = activity.getSharedPreferences("is_open_left_file", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_open_left_key", true).commit();
    }
}
