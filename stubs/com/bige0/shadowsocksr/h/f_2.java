// Stand-in for the shadowsocksr VPN library's message helper (com.bige0.shadowsocksr.h.f_2): a
// device-level host that is not rebuilt here. f_2.a.c(text) shows the text as a short Toast.
package com.bige0.shadowsocksr.h;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bige0.shadowsocksr.SpddeyVpnApplication;

public class f_2 {

    public static f_2 a = new f_2();

    // Shows text as a short Toast, on the main thread
    public void c(final String text) {
        final Context context = context();
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    // The context given to the library, else the running application
    private static Context context() {
        Context context = SpddeyVpnApplication.instance.getContext();
        if (context != null) {
            return context;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
