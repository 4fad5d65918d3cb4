// Stand-in for AndroidX MultiDex: from Android 5 on the platform loads every dex file itself, so
// install has nothing to do there.
package androidx.multidex;

import android.content.Context;
import android.util.Log;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        Log.d("MultiDex", "install: nothing to do, the platform loads secondary dex files");
    }
}
