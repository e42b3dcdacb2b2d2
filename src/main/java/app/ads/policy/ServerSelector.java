/*
 * Holds the server list page's choice and the free/VIP split of the repository's list.
 * loadServerList refills the two lists. selectServer marks one entry with setDefault and records
 * it, and selectSmartConnect unmarks everything and flags smart connect. Both keep the fields and
 * ConnectInfo.smartConnectSelected in step. applyChineseLocale prepares entries for display with
 * the Chinese country names.
 */
package app.ads.policy;

import android.app.Activity;

import app.core.ConnectInfo;
import app.model.HostInfo;

import java.util.ArrayList;

/**
 * The choice made on the server list page (ServerListPage2): one server, or smart connect.
 * HomePage.refreshSelectedServer reads the choice through currentServer, hasSelected and useSmart.
 */
public class ServerSelector {

    private static ServerSelector instance;
    // true after smart connect was picked, until the next connect
    public boolean useSmart = false;
    // true after a server was picked, until the next connect
    public boolean hasSelected = false;
    // the server last picked (kept when smart connect is picked)
    public HostInfo currentServer = null;
    /**
     * Replaced as a whole by loadServerList; the marks set by the select methods live on the
     * entries themselves.
     */
    private ArrayList<HostInfo> freeServers = new ArrayList<HostInfo>();
    private ArrayList<HostInfo> vipServers = new ArrayList<HostInfo>();

    private ServerSelector() {
    }

    public static ServerSelector getInstance() {
        if (instance == null) {
            instance = new ServerSelector();
        }
        return instance;
    }

    /**
     * Splits the repository's newest list into free and VIP-only servers.
     */
    public void loadServerList(Activity activity) {
        // isVipOnly alone decides the split; invalid entries are kept here, unlike in getServerAt.
        ArrayList<HostInfo> list = ServerRepository.getInstance().getServerList(activity);
        ArrayList<HostInfo> free = new ArrayList<HostInfo>();
        ArrayList<HostInfo> vip = new ArrayList<HostInfo>();
        for (int i = 0; i < list.size(); i++) {
            HostInfo info = list.get(i);
            if (info.isVipOnly()) {
                vip.add(info);
            } else {
                free.add(info);
            }
        }
        freeServers = free;
        vipServers = vip;
    }

    public ArrayList<HostInfo> getFreeServers() {
        return freeServers;
    }

    public ArrayList<HostInfo> getVipServers() {
        return vipServers;
    }

    /**
     * Picks list[i]: it becomes the current server and the only one in the list with the flag.
     */
    public void selectServer(ArrayList<HostInfo> list, int i) {
        // Unmarks only the given list before marking list[i]; i must be a valid index of that
        // list, or get throws.
        clearSelection(list);
        currentServer = list.get(i);
        currentServer.setDefault(true);
        hasSelected = true;
        useSmart = false;
        ConnectInfo.smartConnectSelected = false;
    }

    public void clearSelection(ArrayList<HostInfo> list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setDefault(false);
        }
    }

    /**
     * Smart connect: no server is marked; currentServer stays, so HomePage shows the smart
     * placeholder (or the stored server when nothing was ever picked).
     */
    public void selectSmartConnect() {
        // Both lists are unmarked, because smart connect has no single server.
        clearSelection(freeServers);
        clearSelection(vipServers);
        useSmart = true;
        hasSelected = false;
        ConnectInfo.smartConnectSelected = true;
    }

    /**
     * Copies of the servers whose country name is the Chinese one ("country_name_zh"), where the
     * entry has it.
     */
    public ArrayList<HostInfo> applyChineseLocale(ArrayList<HostInfo> list) {
        ArrayList<HostInfo> copies = new ArrayList<HostInfo>();
        for (int i = 0; i < list.size(); i++) {
            HostInfo copy = list.get(i).copy();
            // An empty Chinese name keeps the entry's own country name.
            if (!"".equals(copy.getCountryNameZh())) {
                copy.setCountryName(copy.getCountryNameZh());
            }
            copies.add(copy);
        }
        return copies;
    }
}
