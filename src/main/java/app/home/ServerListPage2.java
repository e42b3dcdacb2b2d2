/*
 * Builds the server-picker screen as one shared page with two tab-switched lists, free and VIP,
 * both filled from ServerSelector. onPageShow first lays out every view, then init loads both
 * lists, shows the free tab, requests an ad and attaches the click handlers, so the views must
 * exist before any listener is set. Tapping a row stores that server's IP in HomePage.lastHost,
 * marks the row through ServerSelector, uploads a report and closes the activity. VIP rows do this
 * only when ConfigManager reports status 100; otherwise they open the store. The ping button
 * starts a two-step delayed handler sequence that pings the servers and reloads both lists.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdManager;
import app.ads.policy.ConfigManager;
import app.ads.policy.DeviceInfo;
import app.ads.policy.ServerRepository;
import app.ads.policy.ServerSelector;
import app.ads.policy.UiPathTracker;
import app.account.AccountManager;
import app.core.ConnectInfo;
import app.listener.DialogListener;
import app.model.HostInfo;
import app.proxy.ProxyManager;
import app.tracking.EventTracker;
import app.drawable.DrawableLoader;
import app.util.LocaleUtil;

import co.belravan.view.MainStoreActivity;
import co.belravan.view.adapter.ServerListAdapter;
import co.belravan.view.dialog.LoadingDialog2;
import co.belravan.view.dialog.PingConfirmDialog;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServerListPage2 extends BasePage {
    /**
     * Created on the first getInstance call and then reused, so the view and list fields outlive a
     * single show and are looked up again by each onPageShow.
     */
    private static ServerListPage2 instance = null;

    /**
     * Replaced on every loadServers call and indexed by the row position the item handlers
     * receive, so each must stay in step with the adapter built from it.
     */
    private ArrayList<HostInfo> freeServers;
    private ArrayList<HostInfo> vipServers;

    private ListView freeList;
    private ListView vipList;

    /**
     * Static and public; each load on the UI thread replaces both adapters, so any outside reader
     * sees only the most recent pair.
     */
    public static ServerListAdapter freeAdapter;
    public static ServerListAdapter vipAdapter;

    private TextView freeText;
    private TextView vipText;

    private RelativeLayout backLayout;
    private RelativeLayout freeTab = null;
    private RelativeLayout vipTab = null;
    /**
     * Stays null until the ping flow creates it; handler message 2 dismisses it.
     */
    private LoadingDialog2 loadingDialog = null;
    private ImageView pingButton; // ping按钮
    private RelativeLayout fastServersButton = null;
    private ImageView fastServerImage = null;
    /**
     * Cleared on each show and set when a row in either list picks a server; onBack reads it to
     * decide whether to clear lastHost.
     */
    boolean serverSelected = false;
    /**
     * Private, so getInstance is the only way to obtain the page.
     */
    private ServerListPage2() {

    }

    /**
     * Called last in init, after setupViews has assigned every view field used here; each of those
     * fields is null before that.
     */
    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {  //点击返回
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        freeList.setOnItemClickListener(new AdapterView.OnItemClickListener() { //点击免费服务器列表
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Order matters here: lastHost and the flag are set first, then ServerSelector
                // marks row i and clears every VIP mark, so only one list holds a selection. The
                // report is uploaded before the page closes.
                try {
                    EventTracker.getInstance().trackEvent(activity, "click_select_free_server_button");
                    serverSelected = true;
                    // Clearing selectedHost leaves lastHost as the only host value this tap sets.
                    HomePage.getInstance().selectedHost = "";
                    HomePage.getInstance().lastHost = freeServers.get(i).getIp();
                    ServerSelector.getInstance().selectServer(freeServers, i);
                    ServerSelector.getInstance().clearSelection(vipServers);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("country_name", freeServers.get(i).getCountryName());
                    jsonObject.put("ip", freeServers.get(i).getIp());
                    jsonObject.put("click_vip_state", freeServers.get(i).getVipState());
                    ConfigManager.getInstance().uploadJson(AccountManager.getInstance().getReportKey(), jsonObject, activity);
                    activity.finish();
                }catch (Exception e) {
                    e.printStackTrace();
                    activity.finish();
                } catch (Error error) {
                    error.printStackTrace();
                    activity.finish();
                }
            }
        });

        vipList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //点击vip列表条目
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The report goes out before the status check, so a tap is reported whether or not
                // the server is granted.
                try {
                    EventTracker.getInstance().trackEvent(activity, "click_select_vip_server_button");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("country_name", vipServers.get(i).getCountryName());
                    jsonObject.put("ip", vipServers.get(i).getIp());
                    jsonObject.put("click_vip_state", vipServers.get(i).getVipState());
                    ConfigManager.getInstance().uploadJson(AccountManager.getInstance().getReportKey(), jsonObject, activity);
                    // Any status other than 100 leaves HomePage and the selection marks unchanged.
                    // It then opens MainStoreActivity with page_from set to server_list, and this
                    // page stays open underneath.
                    if (ConfigManager.getInstance().getConfigStatus() == 100) {
                        HomePage.getInstance().selectedHost = "";
                        HomePage.getInstance().lastHost = vipServers.get(i).getIp();
                        serverSelected = true;
                        ServerSelector.getInstance().selectServer(vipServers, i);
                        ServerSelector.getInstance().clearSelection(freeServers);
                        activity.finish();
                    } else {    //跳转到商店页
                        Intent intent = new Intent(activity, MainStoreActivity.class);
                        intent.putExtra("page_from", "server_list");
                        openActivity(intent);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        pingButton.setOnClickListener(new View.OnClickListener() {  //点击ping
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().trackEvent(activity, "server_list_lick_ping");
                //没有网时不加载ping动画
                if (!DeviceInfo.isNetworkAvailable(activity)) {
                    return;
                }
                // While the proxy is connected, a refresh must first be confirmed in
                // PingConfirmDialog. On confirm, the proxy is destroyed, HomePage is switched off
                // and its timer is cancelled. Only then does the same loading sequence as the
                // unconnected branch run.
                if (ProxyManager.isConnected()) {//加速器处于连接状态
                    new PingConfirmDialog(activity, 1, new DialogListener() {
                        @Override
                        public void onConfirm() {   //确定
                            ConnectInfo.refreshServers = true;
                            ProxyManager.destroy();
                            HomePage.getInstance().setStateOff();
                            if (HomePage.getInstance().timer != null) {
                                HomePage.getInstance().timer.cancel();
                            }
                            loadingDialog = new LoadingDialog2(activity);
                            loadingDialog.show();
                            // Message 1 follows after 1500 ms. See the handler for the rest of the
                            // sequence.
                            handler.sendEmptyMessageDelayed(1, 1500);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();
                } else {
                    // The list is flagged as stale before the delayed reload. loadServers sets the
                    // flag back to false when it rebuilds the adapters.
                    ConnectInfo.refreshServers = true;
                    loadingDialog = new LoadingDialog2(activity);
                    loadingDialog.show();
                    handler.sendEmptyMessageDelayed(1, 1500);
                }

            }
        });
        // Smart connect stores no IP. It sets hostChanged, clears both host strings, lets
        // ServerSelector record the smart-connect choice and closes the page.
        fastServersButton.setOnClickListener(new View.OnClickListener() {  //点击fast
            @Override
            public void onClick(View view) {
                EventTracker.getInstance().trackEvent(activity, "server_list_lick_smart_connect");
                HomePage.getInstance().hostChanged = true;
                HomePage.getInstance().lastHost = "";
                HomePage.getInstance().selectedHost = "";
                ServerSelector.getInstance().selectSmartConnect();
                activity.finish();
            }
        });

        freeTab.setOnClickListener(new View.OnClickListener() { //点击免费按钮，切换tab
            @Override
            public void onClick(View view) {
                switchTab(false);
            }
        });

        vipTab.setOnClickListener(new View.OnClickListener() {  //点击vip按钮，切换tab
            @Override
            public void onClick(View view) {
                switchTab(true);
            }
        });

    }

    /**
     * Bound to the main looper, so the dialog and the list reload run on the UI thread. The ping
     * flow posts message 1 after 1500 ms. Case 1 starts the repository's ping test and schedules
     * message 2 for 8000 ms later. Case 2 dismisses the dialog, clears the pinging flag and
     * reloads, so about 9.5 s pass between the tap and the new lists.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ServerRepository.getInstance().startPingTest(activity, true);
                    handler.sendEmptyMessageDelayed(2, 8000);
                    break;
                case 2:
                    // In this file, message 2 is scheduled only from case 1, which is posted only
                    // by the ping flow right after it creates loadingDialog.
                    loadingDialog.dismiss();
                    ConnectInfo.pinging = false;
                    loadServers(true);
                    break;
            }
        }


    };


    /**
     * Lists are loaded before switchTab makes one visible. Ad slot 4 is requested on every show,
     * and listeners are attached last.
     */
    private void init() {
        loadServers(true);
        switchTab(false);
        AdManager.getInstance().showAd(activity, 4);
        setListeners();
    }

    /**
     * Creates the page on first use without any locking; later calls return the same object.
     */
    public static ServerListPage2 getInstance() {
        if (instance == null) {
            instance = new ServerListPage2();
        }
        return instance;
    }

    /**
     * Asks ServerSelector to reload, then reads back its free and VIP lists. Adapters are rebuilt
     * only when shouldRefresh is true, and both callers here pass true. runOnUiThread runs the
     * block at once on the main thread and posts it from any other thread.
     */
    private void loadServers(Boolean shouldRefresh) {    //加载服务器列表
        ServerSelector.getInstance().loadServerList(activity);
        freeServers = ServerSelector.getInstance().getFreeServers();
        vipServers = ServerSelector.getInstance().getVipServers();

        // Only an exact zh-CN tag swaps in the localized lists; every other tag keeps the lists as
        // returned.
        if ("zh-CN".equals(LocaleUtil.getLanguageTag(activity))) {
            freeServers = ServerSelector.getInstance().applyChineseLocale(freeServers);
            vipServers = ServerSelector.getInstance().applyChineseLocale(vipServers);
        }

        if (shouldRefresh) {
            ConnectInfo.refreshServers = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // New adapters are built on each load instead of updating the old ones,
                        // and the static fields are repointed to them.
                        freeAdapter = new ServerListAdapter(activity, freeServers);
                        freeList.setAdapter(freeAdapter);

                        vipAdapter = new ServerListAdapter(activity, vipServers);
                        vipList.setAdapter(vipAdapter);

                    }catch (Exception e) {
                        e.printStackTrace();
                        activity.finish();
                    } catch (Error error) {
                        error.printStackTrace();
                        activity.finish();
                    }

                }
            });
        }

    }
    /**
     * Must run first in setupViews, because setLayout installs the layout that every later
     * findView searches. Sizes scale from a 375-wide design: on a 1080 px screen, the back layer's
     * left margin 17 * 1080 / 375 = 48.96 becomes 48.
     */
    private void setupTopLayout() {
        setLayout(R.layout.activity_main_server);
        LinearLayout topLayout = findView(R.id.server_list_top);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(defaultHeight, defaultHeight);
        topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity,"assets/res/server_drawable/server_list_top_bg.png"));
        applyLayoutParams(topLayout,params);

        // The top padding includes the status bar height, so the header starts below the status
        // bar.
        findView(R.id.list_layout2).setPadding(0,getStatusBarHeight()+heightPercent(5),0,heightPercent(5));
        findView(R.id.list_layout).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        //返回层
        backLayout = findView(R.id.back_listview_layout);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(widthPercent(8),heightRatio(8));
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.setMargins((int)(17 * screenWidth/375),0,0,0);
        backLayout.setLayoutParams(params1);

        //返回
        ImageView backView = findView(R.id.back_listview);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(widthRatio(22),heightPercent(36));
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        backView.setLayoutParams(params2);
        backView.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity,"assets/res/common_drawable/common_back.png"));

        //ping按钮
        pingButton = findView(R.id.start_ping);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(widthRatio(19),widthRatio(19));
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params3.addRule(RelativeLayout.CENTER_VERTICAL);
        params3.setMargins(0,0,widthPercent(5),0);
        pingButton.setLayoutParams(params3);
        pingButton.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity,"assets/res/server_drawable/refresh_ping.png"));

        //标题
        TextView titleView = findView(R.id.title);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(widthPercent(60), heightRatio(6));
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params4.addRule(RelativeLayout.CENTER_VERTICAL);
        titleView.setLayoutParams(params4);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
    }
    /**
     * Looks up and sizes every view that setListeners and switchTab later use, so it must finish
     * before init.
     */
    private void setupViews() {
        setupTopLayout();

        LinearLayout layout = findView(R.id.server_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthRatio(356),heightPercent(50));
        params.setMargins(0,heightPercent(10),0,heightPercent(10));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setBackgroundResource(R.drawable.server_item_bg);
        applyLayoutParams(layout,params);

        freeTab = findView(R.id.rl_left);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(widthRatio(178), heightPercent(50));
        params4.setMargins(0, 0, 0, 0);
        freeTab.setLayoutParams(params4);
        freeText = findView(R.id.server_list_free_text);
        freeText.getPaint().setFakeBoldText(true);

        vipTab = findView(R.id.rl_right);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(widthRatio(178), heightPercent(50));
        params5.setMargins(0, 0, 0, 0);
        vipTab.setLayoutParams(params5);
        vipText = findView(R.id.server_list_vip_text);
        vipText.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The VIP label's left margin scales with width; on a 1080 px screen it is 5 * 1080 / 375
        // = 14.
        params6.setMargins((int)(5*screenWidth/375),0,0,0);
        vipText.setLayoutParams(params6);

        //免费列表
        freeList = findView(R.id.free_list);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(listWidth,defaultHeight);
        params1.setMargins(0,heightPercent(10),0,0);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        applyLayoutParams(freeList,params1);

        //VIP列表
        vipList = findView(R.id.vip_list);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(listWidth,defaultHeight);
        params2.setMargins(0,heightPercent(10),0,0);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        applyLayoutParams(vipList,params2);
        //fast
        fastServersButton = findView(R.id.fast_servers);
        fastServersButton.setGravity(Gravity.CENTER_HORIZONTAL);
        // The fast button's height comes from screen width, not height: 1080 * 50 / 375 = 144 px
        // on a 1080 px wide screen.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(widthRatio(356),screenWidth*50/375);
        params3.gravity = Gravity.CENTER_HORIZONTAL;
        params3.setMargins(0,heightPercent(12),0,0);
        fastServersButton.setLayoutParams(params3);
        fastServersButton.setBackgroundResource(R.drawable.server_item_bg);

        TextView fastText = findView(R.id.fast_server_text);
        fastText.setTextSize(16);
        // Fully opaque ARGB color.
        fastText.setTextColor(0xffffa200);
        ImageView fastImage = findView(R.id.iv_fast);
        fastImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/country_drawable/default_country@2x.png"));

        fastServerImage = findView(R.id.fast_server_img);
        // The shared smartConnectSelected flag picks the marker. The selected image is set as the
        // image content, while the unselected one is set as the background.
        if(ConnectInfo.smartConnectSelected){
            fastServerImage.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/server_drawable/server_clicked.png"));
        }else {
            fastServerImage.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/server_drawable/server_not_clicked.png"));
        }
    }

    /**
     * Keeps exactly one list visible. The active tab gets the selection background and white text,
     * and the other tab loses its background and takes the main color. Each call logs an event and
     * a UI path step, including the call made by init.
     */
    private void switchTab(boolean isVip) {  //切换tab
        if (isVip) {
            EventTracker.getInstance().trackEvent(activity, "enter_vip_server_list_page");
            UiPathTracker.getInstance().recordUiStep(activity, "vip");
            vipTab.setBackgroundResource(R.drawable.server_item_select);
            freeTab.setBackground(null);
            vipText.setTextColor(Color.WHITE);
            freeText.setTextColor(activity.getResources().getColor(R.color.color_main));
            vipList.setVisibility(View.VISIBLE);
            freeList.setVisibility(View.GONE);
        } else {
            EventTracker.getInstance().trackEvent(activity, "enter_free_server_list_page");
            UiPathTracker.getInstance().recordUiStep(activity, "free");
            freeTab.setBackgroundResource(R.drawable.server_item_select);
            vipTab.setBackground(null);
            freeText.setTextColor(Color.WHITE);
            vipText.setTextColor(activity.getResources().getColor(R.color.color_main));
            vipList.setVisibility(View.GONE);
            freeList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Resets refreshServers and the selection flag on every show, then builds the views and runs
     * init. Any Exception or Error on this path closes the activity.
     */
    @Override
    public void onPageShow(Activity activity) {

            super.onPageShow(activity);

        try {
            ConnectInfo.refreshServers = false;
            serverSelected = false;
            EventTracker.getInstance().trackEvent(activity, "enter_server_list_page");
            UiPathTracker.getInstance().recordUiStep(activity, "server");
            setupViews();
            init();
        }catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        } catch (Error error) {
            error.printStackTrace();
            activity.finish();
        }
    }




    /**
     * If no row was picked during this show, lastHost is cleared. refreshServers is set to true in
     * every case, and the exit is logged as a step back to home.
     */
    public void onBack() {
        if (!serverSelected) {
            HomePage.getInstance().lastHost = "";
        }
        ConnectInfo.refreshServers = true;
        EventTracker.getInstance().trackEvent(activity, "server_list_click_back");
        UiPathTracker.getInstance().recordUiStep(activity, "home");
    }
}
