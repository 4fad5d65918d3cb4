package plugin.firebase_messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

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
     * onHandleWork returns as soon as getToken starts. The listeners run later, so the catch there
     * never sees their failures. On failure it is logged and no event is dispatched.
     */
    private void sendRegistrationToken()
    {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>()
        {
            @Override
            public void onSuccess(String token)
            {
                Log.i(TAG, "Firebase Registration Token: " + token);

                if (token != null)
                {
                    // Lua receives a "_firebase" event of type "registration" carrying the
                    // messaging registration token.
                    RuntimeEvent event = new RuntimeEvent("_firebase");
                    event.put("type", "registration");
                    event.put("token", token);
                    TPNEnvironment.dispatchRuntimeEvent(event);
                }
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.d(TAG, "Failed to complete token refresh", e);
            }
        });
    }
}
