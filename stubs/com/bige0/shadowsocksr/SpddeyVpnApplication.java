// Stand-in for the shadowsocksr VPN library (com.bige0.shadowsocksr), a device-level host that is
// not rebuilt here. It reports the tunnel's states the way the app reads them, through the
// "co.DataReceiver" broadcast with int extra vpn_state (1 connecting, 2 connected, 3 stopping,
// 4 disconnected). It carries no traffic and opens no sockets.
package com.bige0.shadowsocksr;

import android.content.Context;
import android.content.Intent;

public class SpddeyVpnApplication {

    public static SpddeyVpnApplication instance = new SpddeyVpnApplication();

    private Context context = null;
    private boolean running = false;

    // Sets the library up at start-up; the stand-in has nothing to set up
    public void init() {
    }

    /**
     * Starts the tunnel to server:port: broadcasts connecting, then connected.
     */
    public synchronized void startTunnel(Context ctx, String server, int port, String key, String method) {
        context = ctx.getApplicationContext();
        running = true;
        sendState(1);
        sendState(2);
    }

    /**
     * Ends the tunnel if it runs: broadcasts stopping, then disconnected.
     */
    public synchronized void stopTunnel(Context ctx) {
        context = ctx.getApplicationContext();
        if (!running) {
            return;
        }
        running = false;
        sendState(3);
        sendState(4);
    }

    // The context last given to the library, or null
    public Context getContext() {
        return context;
    }

    private void sendState(int state) {
        Intent intent = new Intent("co.DataReceiver");
        intent.setPackage(context.getPackageName());
        intent.putExtra("vpn_state", state);
        context.sendBroadcast(intent);
    }
}
