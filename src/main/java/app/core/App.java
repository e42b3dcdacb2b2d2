/*
 * Application subclass built on a crash-guard base class. It installs MultiDex, then at creation
 * sets debug logging for the device, loads the local host list through HostSpeedChecker, and
 * starts the Google Mobile Ads and Audience Network SDKs. On a fatal error it relaunches the
 * package's launch activity with a REBOOT extra. Uncaught exceptions are logged and sent as a
 * tracking event, and entering safe mode is only logged.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.ads.policy.HostSpeedChecker;
import app.tracking.EventTracker;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import crash.guard.app.base.CrashGuardApplication;

public class App extends CrashGuardApplication {

    @Override
    public void onFatalError(Throwable e) {
        // The base handler runs first; the relaunch below is started from the application context.
        super.onFatalError(e);
        Log.i("Logger", "重启应用");
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP plus the "REBOOT" extra lets the relaunched activity stack be reset and the
        // start be told apart from a normal launch.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.putExtra("REBOOT","reboot");
        startActivity(mStartActivity);

    }

    @Override
    protected void attachBaseContext(Context context) {
        // MultiDex.install runs before super.attachBaseContext, ahead of every other
        // startup step in this class.
        MultiDex.install(this);
        super.attachBaseContext(context);
    }


    @Override
    public void onUncaughtException(Thread thread, Throwable e, boolean willShow) {
        super.onUncaughtException(thread, e, willShow);
        Logger.logWarning("Logger :onCaughtException thread = "+thread.getName()+" throwable = "+e.getMessage());
        // The event name holds the thread name and message; a null message appears as the text
        // "null" through string concatenation.
        EventTracker.getInstance().trackEvent(this,"Logger :onCaughtException thread = "+thread.getName()+" throwable = "+e.getMessage());
    }

    @Override
    public void onEnterSafeMode() {
        super.onEnterSafeMode();
        Log.i("Logger","进入安全模式");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the debug flag is settled before the later startup steps log anything.
        Logger.enableDebugForDevice(this);
        HostSpeedChecker.loadLocalHost(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                // Nothing to do once the ads SDK has finished initializing.
            }
        });
        AudienceNetworkAds.initialize(this);
    }
}
