package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

import app.core.Logger;
import app.net.RequestBuilder;

public class LocaleUtil {

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens this app's page in the store app, as the drawer's rate row does.
     */
    public static void openUpgrade(Activity activity) {
        try {
            Uri url = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A short per-device prefix for connection ids: the first 8 characters of the android id.
     */
    public static String getPrefix(Context context) {
        String id = RequestBuilder.getAndroidId(context);
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /**
     * The current locale as language + "-" + country, e.g. "zh-CN" ("en-" without a country).
     */
    public static String getLanguageTag(Context context) {
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = context.getResources().getConfiguration().locale;
        }
        return current.getLanguage() + "-" + current.getCountry();
    }
}
