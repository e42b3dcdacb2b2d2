/*
 * Static facade over one ProxyClient and one ProxyCallback listener. start must run first: it
 * stores the listener and creates, initializes and starts the client. Most other methods forward
 * to the client or the listener and need start to have run. The connected flag is set by
 * onStateChanged and cleared there or by destroy. Traffic counts go straight to SpeedReporter.
 */
package app.proxy;

import android.app.Activity;
import android.content.Intent;

import app.ads.policy.SpeedReporter;
import app.core.Logger;
import app.callback.ProxyCallback;

public class ProxyManager {

    /**
     * Public and static, so code outside this class can read or write it directly besides through
     * isConnected.
     */
    public static boolean connected = false;
    private static ProxyClient proxyClient;
    private static ProxyCallback listener;

    public static void configureService(Activity activity, String server, int port, String passKey,
                                        String method) {
        // The pass key is masked as "***" in the log line; the other settings are logged as given.
        Logger.logMessage("configService------"+server+" "+port+" "+"***"+" "+method);
        proxyClient.configure(activity, server, port, passKey, method);
    }

    public static void start(Activity activity, ProxyCallback listener) {
        ProxyManager.listener = listener;
        // Each call builds a new client and replaces the stored listener, so later calls go to the
        // newest pair.
        proxyClient = new ProxyClient();
        proxyClient.init(activity);
        proxyClient.start();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("requestCode ="+requestCode+" resultCode= "+resultCode);
        proxyClient.onActivityResult(requestCode, resultCode, data);
    }

    public static void attachActivity(Activity activity) {
        proxyClient.attachActivity(activity);
    }

    public static void resume() {
        proxyClient.resume();
    }

    public static void pause() {
        proxyClient.pause();
    }

    public static void stop() {
        proxyClient.stop();
    }

    public static void bindActivity(Activity mActivity) {
        proxyClient.bindActivity(mActivity);
    }

    public static void destroy() {
        Logger.logMessage("destory:StopSSR");
        proxyClient.destroy();
        connected = false;
        // The listener is told about the disconnect even if no connection had been reported.
        listener.disconnect();
    }

    public static void reportTraffic(long outByte, long inByte, String serverName) {
        // Bytes sent and received are passed with the server name to SpeedReporter, which records
        // the speed.
        SpeedReporter.getInstance().recordSpeed(outByte, inByte, serverName);
    }

    public static void reconnect() {
        // Reconnection is left to the listener; the client is not touched here.
        listener.reconnect();
    }


    // 1: connecting, 2: connected, 3: stopping, 4: disconnected
    public static void onStateChanged(int state) {
        // State 2 sets connected and tells the listener. State 3 or 4 while connected means the
        // tunnel dropped on its own (destroy clears the flag first): the flag is cleared and the
        // listener told, once. State 1 and unknown values are only logged.
        switch (state) {
            case 1:
                Logger.logMessage("start connect");

                break;
            case 2:
                Logger.logMessage("connected");
                connected = true;
                listener.onConnected();
                break;
            case 4:
                Logger.logMessage("disconnected");
                break;
            case 3:
                Logger.logMessage("stop disconnect");
                break;
        }
        if ((state == 3 || state == 4) && connected) {
            connected = false;
            listener.disconnect();
        }
    }
}
