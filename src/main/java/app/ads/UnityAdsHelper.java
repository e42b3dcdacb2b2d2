/*
 * Starts the Unity Ads SDK at most once per process and passes video outcomes to the home page.
 * initOnce is the only public entry into setup. The listener calls HomePage's adCallback with
 * onVideoSkipped or onVideoCompleted, and only logs the other events. canShowAd reports whether
 * either video placement has an ad ready.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.ads.UnityAdsImplementation;

import app.core.Logger;
import app.home.HomePage;

public class UnityAdsHelper {

    private static UnityAdsHelper instance;
    private boolean initialized = false;

    /**
     * The activity argument is ignored. getInstance only uses its argument when it creates the
     * instance, on the first call.
     */
    private UnityAdsHelper(Activity activity) {

    }

    public static UnityAdsHelper getInstance(Activity activity) {

        if (instance == null) {
            instance = new UnityAdsHelper(activity);
        }

        return instance;
    }

    private void initUnityAds(final Context context ) {
        Logger.logError("Unity init");

        // The context must really be an Activity, or this cast throws.
        UnityAds.initialize((Activity) context,"YOUR_UNITY_GAME_ID", new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
                Logger.logMessage("Unity onUnityAdsReady="+s);
            }

            @Override
            public void onUnityAdsStart(String s) {
                Logger.logMessage("Unity onUnityAdsStart="+s);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

                Logger.logMessage("Unity onUnityAdsFinish="+finishState);
                // Finish states other than SKIPPED and COMPLETED are only logged, so no callback
                // is made for them. Each callback is skipped while adCallback is null.
                switch (finishState) {
                    case SKIPPED:
                        if (HomePage.getInstance().adCallback !=null)
                            HomePage.getInstance().adCallback.onVideoSkipped();
                        break;
                    case COMPLETED:
                        Logger.logMessage("Unity onUnityAdsFinishCOMPLETED="+finishState);
                        if (HomePage.getInstance().adCallback !=null)
                            HomePage.getInstance().adCallback.onVideoCompleted();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

                Logger.logMessage("Unity onUnityAdsError="+s +"errorCode :" +s);
            }
        });

    }

    private void initSdk(Context context) {
        initUnityAds(context );
    }

    public boolean canShowAd() {

        Logger.logMessage("unity广告canplay:" + UnityAds.isReady());
        // The log shows the SDK's general isReady, but the result is true only if the
        // "rewardedVideo" or "video" placement is ready.
        return UnityAdsImplementation.isReady("rewardedVideo") || UnityAdsImplementation.isReady("video");
    }


    public void initOnce(Context context) {
        if (initialized) {
            return;
        }

        // The flag is set before the SDK is started, so a later call returns early even if this
        // first setup throws.
        initialized = true;

        initSdk(context);
    }

}
