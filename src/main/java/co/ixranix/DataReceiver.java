/*
 * Receives co.DataReceiver broadcasts and passes their extras to ProxyManager. A broadcast with
 * both tx_total and rx_total reports the traffic totals and rx_speed. Otherwise a vpn_state value
 * reports a state change. Any other action, and any intent without extras, is ignored.
 */
package co.ixranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.Logger;
import app.proxy.ProxyManager;

public class DataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("co.DataReceiver".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Traffic takes precedence, so an intent that carries the totals and a vpn_state
                // only reports traffic. getLong returns 0 when a value is missing or is not a
                // long.
                if (extras.containsKey("tx_total") && extras.containsKey("rx_total")) {
                    ProxyManager.reportTraffic(
                            extras.getLong("tx_total"),
                            extras.getLong("rx_total"),
                            extras.getString("rx_speed"));
                } else if (extras.containsKey("vpn_state")) {
                    int vpnState = extras.getInt("vpn_state");
                    Logger.logMessage("vpnState: " + vpnState);
                    ProxyManager.onStateChanged(vpnState);
                }
            }
        }
    }
}
