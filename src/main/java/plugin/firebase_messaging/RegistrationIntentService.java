package plugin.firebase_messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;

import plugin.tpnlibrarybase.RuntimeEvent;

public class RegistrationIntentService extends JobIntentService
{
    /**
     * Every enqueueWork call for this class must use this same job id.
     */
    public static final int JOB_ID = 1000;
    private static final String TAG = "FirebaseRegIntentServ";

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        Log.d(TAG, "Executing work: " + intent);
        try
        {
            sendRegistrationToken();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * onHandleWork returns as soon as getId starts. The listener runs later, so the catch there
     * never sees its failures. On failure no event is dispatched.
     */
    private void sendRegistrationToken()
    {
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>()
        {
            @Override
            public void onSuccess(String installationsId)
            {
                Log.i(TAG, "Firebase Registration Token: " + installationsId);

                if (installationsId != null)
                {
                    // Lua receives a "_firebase" event of type "registration" carrying the
                    // Installations ID as its token.
                    RuntimeEvent event = new RuntimeEvent("_firebase");
                    event.put("type", "registration");
                    event.put("token", installationsId);
                    TPNEnvironment.dispatchRuntimeEvent(event);
                }
            }
        });
    }
}
