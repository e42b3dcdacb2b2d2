// Stand-in for the multidex installer helper the app calls: hands on to androidx.multidex.
package support.multidex;

import android.content.Context;

import androidx.multidex.MultiDex;

public class MultiDexInstaller {

    public static void install(Context context) {
        MultiDex.install(context);
    }
}
