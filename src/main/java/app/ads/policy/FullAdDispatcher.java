/*
 * Decides whether a full-screen ad may appear at a position, and which network serves it.
 * tryShowFullAd first checks the configured positions and the time since the last close, then
 * dispatchFullAd alternates between Facebook and AdMob in the configured order. showVideoAd does
 * the same between AdMob and Unity for rewarded video. Both cache their sort string after the
 * first non-empty read and keep a last-shown flag in this instance. recordFullAdClick and
 * isUnderDailyLimit share one preferences file that holds a date and a click count per placement,
 * and three clicks in a day stop further full ads.
 */
package app.ads.policy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.services.ads.UnityAdsImplementation;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.core.Logger;
import app.ads.AdMobManager;
import app.ads.FacebookInterstitial;

public class FullAdDispatcher {
    private static FullAdDispatcher instance;

    private FullAdDispatcher() {

    }

    private String videoSortOrder = "";
    private String fullSortOrder = "";
    private boolean lastShownUnity = false;
    private boolean lastShownFacebook = false;

    /**
     * An empty positions string always gives false. The close time defaults to 0, so if no close
     * was ever recorded the elapsed seconds are large and only the position list decides.
     */
    private boolean isShowAllowed(Context context, int position) {
        boolean isAllowed = false;
        String fullPositions = ConfigManager.getInstance().getConfig(context).getFullAdPositions();

        if (!"".equals(fullPositions)) {

            SharedPreferences closeRecord = context.getSharedPreferences("full_ad_close", Context.MODE_PRIVATE);
            long lastCloseTime = closeRecord.getLong("ad_close_time", 0l);

            long currentTime = System.currentTimeMillis();

            // The interval from the config is compared in seconds. Example: a close 45000 ms ago
            // gives 45 seconds, which passes an interval of 30 but not 60.
            int seconds = (int) ((currentTime - lastCloseTime) / 1000);

            // The position must be one of the comma-separated entries: position 1 does not match
            // "12,20".
            if (Arrays.asList(fullPositions.split(",")).contains(String.valueOf(position)) && seconds >= ConfigManager.getInstance().getConfig(context).getFullAdInterval()) {
                isAllowed = true;
            }
        }

        if (isAllowed) {
            Logger.logMessage("Full位置:<" + position + ">可以展示");
        } else {
            Logger.logMessage("Full位置:<" + position + ">不展示");
        }

        return isAllowed;
    }

    public static FullAdDispatcher getInstance() {
        if (instance == null) {
            instance = new FullAdDispatcher();
        }

        return instance;
    }

    private void dispatchFullAd(Activity activity, int position) {

        // The sort order is read only while the cached string is empty, so later config changes
        // are not picked up. A null or empty config value is replaced with "admob".
        if ("".equals(fullSortOrder)) {
            fullSortOrder = ConfigManager.getInstance().getConfig(activity).getFullAdSort();
            if (fullSortOrder != null && !"".equals(fullSortOrder)) {
                if (fullSortOrder.contains(",")) {
                    String[] arr = fullSortOrder.split(",");
                    // lastShownFacebook == false means Facebook is tried first. The first entry of
                    // the list therefore sets the flag so that its network leads. A single entry
                    // with no comma leaves the flag unchanged.
                    if ("facebook".equals(arr[0])) {
                        lastShownFacebook = false;
                    } else if ("admob".equals(arr[0])) {
                        lastShownFacebook = true;
                    }
                }
            } else {
                lastShownFacebook = true;
                fullSortOrder = "admob";
            }
        }
        Logger.logError("fullSort = " + fullSortOrder + " lastShowFb = " + lastShownFacebook + " lastShowFb = " + lastShownFacebook);
        if (fullSortOrder.contains(",")) {
            if (!lastShownFacebook) {
                // Whichever network actually shows flips the flag, so the next call prefers the
                // other network. If neither network is ready or under the limit, nothing is shown
                // and the flag stays as it was.
                if (FacebookInterstitial.getInstance().isAdReady(2) && isUnderDailyLimit(activity, "")) {
                    FacebookInterstitial.getInstance().showAd(activity, position);
                    lastShownFacebook = true;
                } else if (AdMobManager.getInstance().isAdReady(1) && isUnderDailyLimit(activity, "")) {
                    AdMobManager.getInstance().showInterstitial(activity, position);
                    lastShownFacebook = false;
                }
            } else {
                if (AdMobManager.getInstance().isAdReady(1) && isUnderDailyLimit(activity, "")) {
                    AdMobManager.getInstance().showInterstitial(activity, position);
                    lastShownFacebook = false;
                } else if (FacebookInterstitial.getInstance().isAdReady(2) && isUnderDailyLimit(activity, "")) {
                    FacebookInterstitial.getInstance().showAd(activity, position);
                    lastShownFacebook = true;
                }
            }
        } else {
            // In single-network mode there is no fallback. Any value other than "admob" or
            // "facebook" is treated as AdMob.
            if ("admob".equals(fullSortOrder) && isUnderDailyLimit(activity, "")) {
                if (AdMobManager.getInstance().isAdReady(1)) {
                    AdMobManager.getInstance().showInterstitial(activity, position);
                }
            } else if ("facebook".equals(fullSortOrder) && isUnderDailyLimit(activity, "")) {
                if (FacebookInterstitial.getInstance().isAdReady(2)) {
                    FacebookInterstitial.getInstance().showAd(activity, position);
                }
            } else {
                if (AdMobManager.getInstance().isAdReady(1) && isUnderDailyLimit(activity, "")) {
                    AdMobManager.getInstance().showInterstitial(activity, position);
                }
            }
        }

        Logger.logError("fullSort = " + fullSortOrder + " lastShowFb = " + lastShownFacebook + " lastShowFb = " + lastShownFacebook);

    }

    public void showVideoAd(Activity activity) {
        // The default "admob,unity" sets lastShownUnity to true, so AdMob is tried first. The
        // rewarded video path does not check isShowAllowed or the daily click limit.
        if ("".equals(videoSortOrder)) {
            videoSortOrder = ConfigManager.getInstance().getConfig(activity).getVideoAdSort();
            if (videoSortOrder != null && !"".equals(videoSortOrder)) {
                if (videoSortOrder.contains(",")) {
                    String[] arr = videoSortOrder.split(",");
                    if ("unity".equals(arr[0])) {
                        lastShownUnity = false;
                    } else if ("admob".equals(arr[0])) {
                        lastShownUnity = true;
                    }
                }
            } else {
                lastShownUnity = true;
                videoSortOrder = "admob,unity";
            }
        }
        if (videoSortOrder.contains(",")) {
            if (lastShownUnity) {
                if (AdMobManager.getInstance().isAdReady(2)) {
                    AdMobManager.getInstance().showRewardedVideo(activity);
                    lastShownUnity = false;
                } else if (UnityAdsImplementation.isReady()) {
                    Logger.logMessage("播放广告UnityAds1");

                    // Unity prefers the "rewardedVideo" placement, then "video". The flag is set
                    // to true before show is called.
                    if (UnityAdsImplementation.isReady("rewardedVideo")) {
                        lastShownUnity = true;
                        UnityAdsImplementation.show(activity, "rewardedVideo");
                    } else if (UnityAdsImplementation.isReady("video")) {
                        lastShownUnity = true;
                        UnityAdsImplementation.show(activity, "video");
                    }
                }
            } else {
                if (UnityAdsImplementation.isReady()) {
                    Logger.logMessage("播放广告UnityAds1");

                    if (UnityAdsImplementation.isReady("rewardedVideo")) {
                        lastShownUnity = true;
                        UnityAdsImplementation.show(activity, "rewardedVideo");
                    } else if (UnityAdsImplementation.isReady("video")) {
                        lastShownUnity = true;
                        UnityAdsImplementation.show(activity, "video");
                    }
                } else if (AdMobManager.getInstance().isAdReady(2)) {
                    AdMobManager.getInstance().showRewardedVideo(activity);
                    lastShownUnity = false;
                }
            }
        } else {
            // In single-network mode only the exact value "unity" picks Unity, and every other
            // value plays AdMob.
            if ("unity".equals(videoSortOrder)) {
                Logger.logError("仅播放广告unity视频");
                if (UnityAdsImplementation.isReady()) {
                    Logger.logMessage("播放广告UnityAds1");

                    if (UnityAdsImplementation.isReady("rewardedVideo")) {
                        UnityAdsImplementation.show(activity, "rewardedVideo");
                    } else if (UnityAdsImplementation.isReady("video")) {
                        UnityAdsImplementation.show(activity, "video");
                    }
                }
            } else {
                Logger.logError("仅播放广告admob视频");
                if (AdMobManager.getInstance().isAdReady(2)) {
                    AdMobManager.getInstance().showRewardedVideo(activity);
                }
            }
        }
    }

    public void recordFullAdClick(Context context, String adPlacement) {
        // The date is a "yyyy-MM-dd" string. One shared date key decides when counts reset, while
        // each placement keeps its own count key.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SharedPreferences recordSp = context.getSharedPreferences("full_ad_click_times_file", Context.MODE_PRIVATE);
        String lastDay = recordSp.getString("full_ad_click_last_date_key", "");
        // On the first click ever, or the first click on a new day, the count is set to 1 instead
        // of being incremented. Each edit is committed synchronously on its own.
        if ("".equals(lastDay)) {
            recordSp.edit().putString("full_ad_click_last_date_key", today).commit();
            recordSp.edit().putInt(adPlacement + "_full_ad_click_times_key", 1).commit();
        } else {
            if (lastDay.equals(today)) {
                int count = recordSp.getInt(adPlacement + "_full_ad_click_times_key", 0);
                count++;
                recordSp.edit().putInt(adPlacement + "_full_ad_click_times_key", count).commit();
            } else {
                recordSp.edit().putString("full_ad_click_last_date_key", today).commit();
                recordSp.edit().putInt(adPlacement + "_full_ad_click_times_key", 1).commit();
            }
        }
    }

    public boolean isUnderDailyLimit(Context context, String adPlacement) {
        boolean isUnderLimit = true;

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences recordSp = context.getSharedPreferences("full_ad_click_times_file", Context.MODE_PRIVATE);

        String lastDay = recordSp.getString("full_ad_click_last_date_key", "");
        if ("".equals(lastDay)) {
            isUnderLimit = true;
        } else {
            if (lastDay.equals(today)) {
                int clickCount = recordSp.getInt(adPlacement + "_full_ad_click_times_key", 0);
                // The limit is three clicks a day. Example: after the third click today the stored
                // count is 3, and 3 < 3 fails, so this returns false until the date changes.
                if (clickCount < 3) {
                    isUnderLimit = true;
                } else {
                    isUnderLimit = false;
                }
            } else {

                isUnderLimit = true;
            }
        }

        return isUnderLimit;
    }

    public void tryShowFullAd(Activity activity, int position) {
        // Any exception from the check or the dispatch is caught and dropped, so a caller never
        // sees a failure, and no ad is shown.
        try {
            if (isShowAllowed(activity, position)) {
                dispatchFullAd(activity, position);
            }
        } catch (Exception e) {
        }
    }
}
