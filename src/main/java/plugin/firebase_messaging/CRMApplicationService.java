/*
 * An Application subclass that enables MultiDex once the base context is attached, keeps that base
 * context, and passes it to TPFirebase when the application is created.
 */
package plugin.firebase_messaging;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import br.com.draderex.tpnlibrary.TPFirebase;

public class CRMApplicationService extends MultiDexApplication {

    public static final String TAG = "CRM";
    private Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = base;
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TPFirebase.initialized(context);

        Log.d(TAG, "Successfull initialization");
    }

}
