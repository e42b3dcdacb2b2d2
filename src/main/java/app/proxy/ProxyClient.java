package app.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import app.core.Logger;
import app.home.HomePage;

import com.bige0.shadowsocksr.SpddeyVpnApplication;

/**
 * Drives the VPN library for ProxyManager. Connecting asks Android's VPN permission first, then
 * starts the tunnel with the configured server. The tunnel's states come back as the
 * "co.DataReceiver" broadcast. Only destroy ends the tunnel; the lifecycle calls keep it.
 */
public class ProxyClient {

    // Request code of the VPN permission page (the home page uses 1 for the server list)
    public static final int REQUEST_VPN = 2001;

    private Activity activity;
    private String server = "";
    private int port = 0;
    private String key = "";
    private String method = "";

    public void init(Activity activity) {
        this.activity = activity;
    }

    // The library needs no service start; the tunnel starts when the user connects
    public void start() {
    }

    public void configure(Activity activity, String server, int port, String key, String method) {
        this.activity = activity;
        this.server = server;
        this.port = port;
        this.key = key;
        this.method = method;
    }

    /**
     * Connects: asks the VPN permission when Android needs it (the answer comes to
     * onActivityResult), else starts the tunnel now.
     */
    public void bindActivity(Activity activity) {
        this.activity = activity;
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_VPN);
        } else {
            startTunnel();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VPN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            startTunnel();
        } else if (HomePage.getInstance().adCallback != null) {
            HomePage.getInstance().adCallback.onPermissionDenied();
        }
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    // resume, pause and stop follow the home page's lifecycle; the tunnel keeps running
    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    // Ends the tunnel
    public void destroy() {
        if (activity != null) {
            SpddeyVpnApplication.instance.stopTunnel(activity);
        }
    }

    private void startTunnel() {
        Logger.logMessage("startTunnel " + server + ":" + port);
        SpddeyVpnApplication.instance.startTunnel(activity, server, port, key, method);
    }
}
