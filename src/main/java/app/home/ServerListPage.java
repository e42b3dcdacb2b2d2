/*
 * Shows the servers of one category, given as a ServerNode through setServerData before the page
 * is created. onPageCreate inflates the base layout, and applyCategory picks texts, tracking
 * prefix and header image by category name, then adds for each country a clickable row, a hidden
 * ListView of its servers and a separator. Tapping a row toggles its list so at most one is open;
 * tapping a server either records the choice in public fields and HomePage statics and finishes,
 * or opens the store. View ids encode the country index, and the handlers subtract the base to
 * find the country again. uploadServerInfo reports the last choice once.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.belravan.view.MainStoreActivity;
import co.belravan.view.adapter.ServerAdapter;
import co.belravan.view.custom.NewListView;

import com.fastway.vpn.sable.free.vpn.proxy.R;

import app.ads.policy.ConfigManager;
import app.ads.policy.ServerRepository;
import app.core.ConnectInfo;
import app.net.ApiClient;
import app.core.server.CountryGroup;
import app.core.server.ServerEntry;
import app.core.server.ServerNode;
import app.core.server.ServerResponse;
import app.tracking.EventTracker;
import app.drawable.DrawableLoader;
import app.net.RequestBuilder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ServerListPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static ServerListPage instance = null;
    /**
     * The category being shown; applyCategory and both click handlers read it.
     */
    private ServerNode serverData = null;
    /**
     * Two-letter code chosen by applyCategory and used as the first part of connectServer's event
     * name.
     */
    private String categoryCode = "";
    private LinearLayout topLayout = null;
    private TextView typeTitle = null;
    private TextView typeDesc = null;
    private LinearLayout listContainer = null;
    private RelativeLayout backLayout;
    /**
     * Maps each country row id (10000 + index) to that country's server list; the key is the row
     * id, not the list's own id.
     */
    private HashMap<Integer, ListView> listViews = null;
    /**
     * Row id of the open list, or -1 when all lists are closed.
     */
    private int expandedId = -1;
    public String parentCat = "";//点击的是哪个cat
    /**
     * cat, host and serverName hold the last chosen server's country, name and host; connectServer
     * writes them and uploadServerInfo sends them.
     */
    public String cat = "";
    public String host = "";
    public String serverName = "";
    private String clickPrefix = "";//点击前缀
    /**
     * Entry picked in onItemClick, kept on the shared instance after the activity finishes.
     */
    public ServerEntry selectedServer = null;

    private ServerListPage() {
    }

    public static ServerListPage getInstance() {
        if (instance == null) instance = new ServerListPage();
        return instance;
    }

    /**
     * Sizes the inflated views from scaled design units; e.g. on a 1080-pixel-wide screen the back
     * button's left margin is 1080 * 17 / 375 = 48 px after integer division.
     */
    private void buildLayout() {
        setContentLayout(R.layout.activity_main_server_base);
        topLayout = findView(R.id.server_list_top);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scaleWidth(375), scaleHeight(220));
        applyParams(topLayout, layoutParams);
        RelativeLayout listLayout2 = findView(R.id.list_layout2);
        // Top padding adds the status bar height plus 10 px so the header content starts below the
        // status bar.
        listLayout2.setPadding(0, statusBarHeight() + 10, 0, 0);
        RelativeLayout listLayout = findView(R.id.list_layout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        listLayout.setLayoutParams(lp);
        backLayout = findView(R.id.back_listview_layout);
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(widthPercent(6), heightPercent(6));
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backLayoutParams.setMargins(screenWidth * 17 / 375, 0, 0, 0);
        backLayout.setLayoutParams(backLayoutParams);
        ImageView backImg = findView(R.id.back_listview);
        RelativeLayout.LayoutParams backImgLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(22), scaleHeight(36));
        backImgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backImg.setLayoutParams(backImgLayoutParams);
        Drawable backDrawable = DrawableLoader.getInstance().loadDrawable(activity, "assets/res/common_drawable/common_back.png");
        backImg.setImageDrawable(backDrawable);
        TextView titleText = findView(R.id.title);
        RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(widthPercent(60), heightPercent(6));
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleText.setLayoutParams(titleTextLayoutParams);
        titleText.setTextSize(20);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        typeTitle = findView(R.id.server_type);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(containerSize, containerSize);
        titleLayoutParams.setMargins(scaleWidth(30), scaleHeight(20), 0, 0);
        applyParams(typeTitle, titleLayoutParams);
        typeTitle.setTextSize(20);
        typeTitle.setTextColor(Color.WHITE);
        typeDesc = findView(R.id.server_type_desc);
        LinearLayout.LayoutParams typeDescLayoutParams = new LinearLayout.LayoutParams(scaleWidth(148), containerSize);
        typeDescLayoutParams.setMargins(scaleWidth(20), scaleHeight(10), 0, 0);
        applyParams(typeDesc, typeDescLayoutParams);
        typeDesc.setTextSize(14);
        typeDesc.setTextColor(Color.WHITE);
        ScrollView listLayoutScroll = findView(R.id.list_layout_scroll);
        LinearLayout.LayoutParams listLayoutScrollLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The negative top margin pulls the scroll area 20 scaled units up over the header.
        listLayoutScrollLayoutParams.setMargins(0, -scaleHeight(20), 0, 0);
        listLayoutScroll.setBackgroundResource(R.drawable.main_server_list_bg);
        applyParams(listLayoutScroll, listLayoutScrollLayoutParams);
        listContainer = findView(R.id.list_layout_bg);
        FrameLayout.LayoutParams listContainerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        applyParams(listContainer, listContainerLayoutParams);
    }

    /**
     * Returns true when the flag is already stored, which makes uploadServerInfo stop. The first
     * call with no flag commits it and returns false, so the upload runs only then. The flag is
     * written before the request, so a failed request is not tried again on later calls.
     */
    private boolean shouldSendLog(Activity page) {
        SharedPreferences sharedPreferences = page.getSharedPreferences("send_log_to_server_file", Context.MODE_PRIVATE);
        boolean hasSentLog = sharedPreferences.getBoolean("send_log_to_server_key", false);
        if (hasSentLog) {
            return true;
        }
        sharedPreferences.edit().putBoolean("send_log_to_server_key", true).commit();
        return false;
    }

    /**
     * Records the chosen server on the shared instance and sets HomePage.selectedHost to
     * "FromCat". The event name joins categoryCode, country and server: "st", "United States" and
     * "US-1" give "st_UnitedStates_US_1" once spaces are removed and hyphens turned into
     * underscores.
     */
    private void connectServer(String cat, String serverName, String host) {
        this.cat = cat;
        this.host = host;
        this.serverName = serverName;
        // parentCat takes the category name, so uploadServerInfo can report it with the server.
        this.parentCat = serverData.name;
        HomePage.getInstance();
        HomePage.selectedHost = "FromCat";
        String name = categoryCode + "_" + cat + "_" + serverName;
        name = name.replaceAll(" ", "").replaceAll("-", "_");
        EventTracker.getInstance().track(activity, name);
    }

    /**
     * Row ids start at 10000, so id 10002 maps to the country at index 2. The event is clickPrefix
     * plus that country name, cleaned the same way as in connectServer, and a bad index is caught
     * and printed.
     */
    private void logServerClick(int homeObjectId) {
        try {
            int index = homeObjectId - 10000;
            CountryGroup directCountry = serverData.countries.get(index);
            String eventName = clickPrefix + directCountry.name;
            eventName = eventName.replaceAll(" ", "").replaceAll("-", "_");
            EventTracker.getInstance().track(activity, eventName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindBackClick() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    /**
     * Any category name other than Download, Streaming or Game falls to the social branch,
     * including its tracking event, prefix and code.
     */
    private void applyCategory() {
        typeTitle.setText(serverData.name);
        if (serverData.name.equals("Download")) {
            EventTracker.getInstance().track(activity, "home_page_click_download_button");
            clickPrefix = "download_page_click_";
            categoryCode = "do";
            typeDesc.setText("HBO,Netflix,Youtube,Line,Instagram,etc.");
            topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/base_server_drawable/social_network_top_bg.png"));
        } else if (serverData.name.equals("Streaming")) {
            EventTracker.getInstance().track(activity, "home_page_click_video_button");
            clickPrefix = "streaming_page_click_";
            categoryCode = "st";
            typeDesc.setText("HBO,Hulu,Youtube,Netflix,etc.");
            topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/base_server_drawable/streaming_top_bg.png"));
        } else if (serverData.name.equals("Game")) {
            EventTracker.getInstance().track(activity, "home_page_click_game_button");
            clickPrefix = "game_page_click_";
            categoryCode = "ga";
            typeDesc.setText("PUBG,Roblox,League of Heros,Call ofDuty,etc.");
            topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/base_server_drawable/game_top_bg.png"));
        } else {
            EventTracker.getInstance().track(activity, "home_page_click_social_button");
            clickPrefix = "social_page_click_";
            categoryCode = "so";
            typeDesc.setText("Instagram,Tiktok,Tinder,Twitter,etc.");
            topLayout.setBackground(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/base_server_drawable/social_network_top_bg.png"));
        }
        ArrayList<CountryGroup> countries = serverData.countries;
        // With a null or empty country list no rows are added and listViews keeps its previous
        // value.
        if (countries != null && countries.size() > 0) {
            listViews = new HashMap<Integer, ListView>();
            for (int ii = 0; ii < countries.size(); ii++) {
                RelativeLayout serverItem = new RelativeLayout(activity);
                // Ids for country index ii come from separate bases (10000, 100000, 1000000,
                // 10000000), so rows, dots, flags and lists do not clash. The handlers subtract
                // the row and list bases to get ii back, and the bases stay distinct only while ii
                // is below 90000.
                int id = 10000 + ii;
                serverItem.setId(id);
                LinearLayout.LayoutParams serverItemLayoutParams = new LinearLayout.LayoutParams(fullSize, containerSize);
                serverItemLayoutParams.setMargins(scaleWidth(30), scaleHeight(30), 0, 0);
                applyParams(serverItem, serverItemLayoutParams);
                serverItem.setOnClickListener(this);
                ImageView roundImg = new ImageView(activity);
                int sentId = 100000 + ii;
                roundImg.setId(sentId);
                RelativeLayout.LayoutParams roundImgLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(13), scaleWidth(13));
                roundImgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                roundImgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                applyParams(roundImg, roundImgLayoutParams);
                roundImg.setImageDrawable(loadAssetDrawable("assets/res/base_server_drawable/hidden.png"));
                ImageView countryImg = new ImageView(activity);
                int countryId = 1000000 + ii;
                countryImg.setId(countryId);
                RelativeLayout.LayoutParams countryImgLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(25), scaleWidth(25));
                countryImgLayoutParams.setMargins(scaleWidth(10), 0, 0, 0);
                // The flag is placed by the dot's id and the name by the flag's id, which is why
                // each child gets an id.
                countryImgLayoutParams.addRule(RelativeLayout.RIGHT_OF, sentId);
                countryImgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                applyParams(countryImg, countryImgLayoutParams);
                countryImg.setImageDrawable(loadAssetDrawable("assets/res/country_drawable/" + countries.get(ii).code + "@2x.png"));
                TextView serverNameText = new TextView(activity);
                RelativeLayout.LayoutParams serverNameTextLayoutParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
                serverNameTextLayoutParams.setMargins(scaleWidth(10), 0, 0, 0);
                serverNameTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, countryId);
                serverNameTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                applyParams(serverNameText, serverNameTextLayoutParams);
                serverNameText.setText(countries.get(ii).name);
                serverNameText.setTextColor(0xff808f9d);
                ImageView vipIcon = new ImageView(activity);
                RelativeLayout.LayoutParams vipIconLayoutParams = new RelativeLayout.LayoutParams(scaleWidth(20), scaleWidth(20));
                vipIconLayoutParams.setMargins(0, 0, scaleWidth(30), 0);
                vipIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                vipIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                applyParams(vipIcon, vipIconLayoutParams);
                vipIcon.setImageDrawable(DrawableLoader.getInstance().loadDrawable(activity, "assets/res/server_drawable/vip_server.png"));
                serverItem.addView(roundImg);
                serverItem.addView(countryImg);
                serverItem.addView(serverNameText);
                // The VIP badge is shown unless a config exists and marks the user as VIP, so a
                // missing config counts as non-VIP.
                if (ConfigManager.getInstance().config == null || !ConfigManager.getInstance().config.isVipUser()) {
                    serverItem.addView(vipIcon);
                }
                ArrayList<ServerEntry> servers = countries.get(ii).servers;
                ListView listView = new NewListView(activity);
                int sentListId = 10000000 + ii;
                listView.setId(sentListId);
                LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(fullSize, fullSize);
                listViewLayoutParams.setMargins(0, scaleHeight(5), 0, 0);
                applyParams(listView, listViewLayoutParams);
                ServerAdapter sa = new ServerAdapter(activity, servers);
                listView.setDivider(null);
                listView.setAdapter(sa);
                // Lists start hidden; onClick shows at most one at a time.
                listView.setVisibility(View.GONE);
                listView.setOnItemClickListener(this);
                listView.setCacheColorHint(0);
                listViews.put(id, listView);
                listContainer.addView(serverItem);
                listContainer.addView(listView);
                TextView separator = new TextView(activity);
                // 1 dp converted to pixels sets the line height; the width is 330/375 of the
                // screen, e.g. 330 * 1080 / 375 = 950 px after integer division.
                int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
                LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(330 * screenWidth / 375, pixel);
                separatorLayoutParams.setMargins(0, scaleHeight(14), 0, 0);
                separatorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                applyParams(separator, separatorLayoutParams);
                separator.setBackgroundColor(0xffd7d7d7);
                listContainer.addView(separator);
            }
        }
    }

    @Override
    public void onPageCreate(Activity page) {
        super.onPageCreate(page);
        // Each visit builds its lists closed; the shared instance must not keep the last visit's.
        expandedId = -1;
        buildLayout();
        applyCategory();
        bindBackClick();
    }

    /**
     * With no list open, the tapped one opens; tapping the open row closes it; tapping another row
     * opens that one and hides the old. Only opening logs a click, so tapping 10001 twice logs
     * once and leaves expandedId at -1.
     */
    @Override
    public void onClick(View view) {
        int sentHomeId = view.getId();
        if (expandedId == -1) {
            this.expandedId = sentHomeId;
            listViews.get(sentHomeId).setVisibility(View.VISIBLE);
            logServerClick(sentHomeId);
        } else {
            if (expandedId == sentHomeId) {
                listViews.get(sentHomeId).setVisibility(View.GONE);
                expandedId = -1;
            } else {
                listViews.get(sentHomeId).setVisibility(View.VISIBLE);
                listViews.get(expandedId).setVisibility(View.GONE);
                expandedId = sentHomeId;
                logServerClick(sentHomeId);
            }
        }
    }

    /**
     * The list id minus 10000000 gives the country index, and position picks the server in it.
     * Before any branch the cache is cleared, the entry is marked used and manualConnect is set to
     * false, even when the store opens instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            int index = parent.getId() - 10000000;
            ServerEntry sData = serverData.countries.get(index).servers.get(position);
            ServerRepository.getInstance().clearCache();
            sData.setUsed(true);
            ConnectInfo.manualConnect = false;
            //VIP用户
            if (ConfigManager.getInstance().config != null && ConfigManager.getInstance().config.isVipUser()) {
                connectServer(serverData.countries.get(index).name, sData.serverName, sData.host);
                HomePage.getInstance();
                HomePage.lastHost = sData.host;
                selectedServer = sData;
                activity.finish();
            } else {
                //服务器的VIP类型
                if (sData.vipType == 1) {
                    //已订阅
                    if (ConfigManager.getInstance().getConfigStatus() == 100) {
                        // Status 100 is the value LoadingPage sets for a subscribed account, so
                        // such non-VIP users still get servers with vipType 1.
                        connectServer(serverData.countries.get(index).name, sData.serverName, sData.host);
                        HomePage.getInstance();
                        HomePage.lastHost = sData.host;
                        selectedServer = sData;
                        activity.finish();
                        //未订阅则打开商店
                    } else {
                        // Without that status the store opens with page_from "server_list", and
                        // this page stays open with no server chosen.
                        Intent intent = new Intent(activity, MainStoreActivity.class);
                        intent.putExtra("page_from", "server_list");
                        openActivity(intent);
                    }
                } else {
                    // Servers whose vipType is not 1 can be picked by everyone.
                    connectServer(serverData.countries.get(index).name, sData.serverName, sData.host);
                    HomePage.getInstance();
                    HomePage.lastHost = sData.host;
                    selectedServer = sData;
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the last chosen parentCat, cat, host and serverName as a JSON body built by
     * RequestBuilder. The request runs on the io scheduler, and its result, errors included, is
     * ignored.
     */
    public void uploadServerInfo(Activity page) {
        try {
            boolean result = shouldSendLog(page);
            if (result) {
                return;
            }
            JSONObject json = new JSONObject();
            json.put("parent_cat", parentCat);
            json.put("cat", cat);
            json.put("host", host);
            json.put("server_name", serverName);
            String payload = RequestBuilder.buildPostData(page, json);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
            ApiClient.getInstance().getService().postPayload(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ServerResponse>() {
                @Override
                public void onNext(ServerResponse response) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onSubscribe(Disposable disposable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to be called before the page is created, because onPageCreate builds every row from this
     * node.
     */
    public void setServerData(ServerNode sData) {
        this.serverData = sData;
    }
}
