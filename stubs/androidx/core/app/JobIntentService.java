// Stand-in for AndroidX's JobIntentService: enqueueWork creates the service on the given context
// and runs onHandleWork with the work on a background thread, as the job scheduler would.
package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobIntentService extends Service {
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Log.d("JobIntentService", "enqueueWork " + cls.getName() + " job " + jobId + ": " + work);
        JobIntentService service;
        try {
            service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        service.attachBaseContext(context);
        new Thread(() -> service.onHandleWork(work), cls.getSimpleName()).start();
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
