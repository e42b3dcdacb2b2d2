/*
 * Singleton holding a native ad reference. destroyAd releases that ad if one is set, then empties
 * the given container. Null arguments are skipped, and exceptions are printed rather than thrown.
 */
package app.ads;

import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class NativeAdHelper {

    private static NativeAdHelper instance;
    private UnifiedNativeAd nativeAd;

    private NativeAdHelper()
    {

    }

    public static NativeAdHelper getInstance() {
        if (instance == null ){
            instance = new NativeAdHelper();
        }

        return instance;
    }

    public void destroyAd(FrameLayout frameLayout){
        try {
            if (nativeAd != null){
                nativeAd.destroy();
            }
            if (frameLayout != null) {
                frameLayout.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
