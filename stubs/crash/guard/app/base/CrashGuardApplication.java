// Stand-in for a crash-guard library's Application base class. This small replacement only
// installs a default uncaught-exception handler that reports the exception to the hooks below.
package crash.guard.app.base;

import android.app.Application;

public class CrashGuardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                onUncaughtException(thread, e, false);
                onFatalError(e);
            }
        });
    }

    // An uncaught exception, before onFatalError. willShow: whether a crash screen will show (never).
    public void onUncaughtException(Thread thread, Throwable e, boolean willShow) {
    }

    // The app can't go on after e; subclasses restart it here.
    public void onFatalError(Throwable e) {
    }

    // Hook for a safe mode after repeated crashes; nothing enters it in this replacement.
    public void onEnterSafeMode() {
    }
}
