/*
 * Exposes two Lua functions, init and fetchDeeplink, that together deliver a Firebase dynamic link
 * to Lua. init stores a Lua callback in the fetchCallback field. fetchDeeplink asks Firebase for
 * the link carried by the current activity's intent, and the success listener hands the link
 * string to that callback once and then clears the field. init must run before fetchDeeplink,
 * because a result that arrives with no stored callback is only logged.
 */
package plugin.firebase_dynamiclinks;

import android.net.Uri;
import android.util.Log;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

/**
 * Implements the Lua interface for the Firebase Dynamic Links plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction
{
    /**
     * Set by init and cleared after one successful delivery, so each init allows at most one
     * callback invocation.
     */
    private LuaCallback fetchCallback;

    @Override
    public int invoke(LuaState L)
    {
        ModuleFunction[] luaFunctions = new ModuleFunction[]
                {
                        new ModuleFunction("init", new JavaFunction()
                        {
                            @Override
                            public int invoke(LuaState L)
                            {
                                return init(L);
                            }
                        }),
                        new ModuleFunction("fetchDeeplink", new JavaFunction()
                        {
                            @Override
                            public int invoke(LuaState L)
                            {
                                return fetchDeeplink(L);
                            }
                        }),
                };

        return L.pushModuleTable(luaFunctions);
    }

    private void fetchDeepLink()
    {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(TPNEnvironment.getActivity().getIntent())
                .addOnSuccessListener(TPNEnvironment.getActivity(), new OnSuccessListener<PendingDynamicLinkData>()
                {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
                    {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null)
                        {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        // An absent link is reported as an empty string rather than nil, so Lua
                        // gets "" both when Firebase returns no data and when the data holds no
                        // link.
                        String link = "";
                        if (deepLink != null)
                        {
                            link = deepLink.toString();
                        }

                        Log.d("DynamicLinks", link);

                        // Clearing after the call means a later success without a new init is
                        // logged but not delivered.
                        if (fetchCallback != null)
                        {
                            fetchCallback.invokeWithLove(link);
                            fetchCallback = null;
                        }
                    }
                })
                .addOnFailureListener(TPNEnvironment.getActivity(), new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        // On failure the callback is neither invoked nor cleared, so it stays
                        // pending for the next fetchDeeplink call.
                        Log.d("DynamicLinks", "getInvitation: no deep link found.");
                    }
                });
    }

    private int init(LuaState L)
    {
        L.setTop(1); // Keeps only the first argument (the callback) on the stack
        // A non-function argument raises a Lua error here, before the field is assigned, so a bad
        // call leaves any earlier callback in place.
        L.checkType(1, LuaType.FUNCTION);
        fetchCallback = LuaCallback.fromLua(L, 1);

        return 0;
    }

    private int fetchDeeplink(LuaState L)
    {
        // Returns at once; the link reaches Lua later through the stored callback, not as a return
        // value.
        fetchDeepLink();

        return 0;
    }
}
