/*
 * Gives Lua one function, getId, that fetches the Google Play services app set ID asynchronously.
 * The Lua callback in argument 1 later receives (true, id) on success or (false, message) on
 * failure, while getId itself returns no values.
 */
package plugin.tpnstorevendorid;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.LuaCallback;

public class LuaLoader implements JavaFunction
{
	private String TAG = "TPNStoreVendorId";

	@Override
    public int invoke(LuaState L) { return L.pushModuleTable(new ModuleFunction[]{
		new ModuleFunction("getId", new JavaFunction(){
			@Override
			public int invoke(LuaState L) {
				return getId(L);
			}}),
    });}

    private int getId(LuaState L) {
		// Kept final so both task listeners can capture the same callback.
		final LuaCallback callback = LuaCallback.fromLua(L, 1);

		final GameActivity currentActivity = TPNEnvironment.getActivity();

		// The client is built from the application context of the current game activity.
		AppSetIdClient client = AppSet.getClient(currentActivity.getAppContext());
		Task<AppSetIdInfo> task = client.getAppSetIdInfo();

		task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
			@Override
			public void onSuccess(AppSetIdInfo appSetIdInfo) {
				appSetIdInfo.getScope();
				String id = appSetIdInfo.getId();
				callback.invokeWith(true, id);
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				callback.invokeWith(false, e.getLocalizedMessage());
			}
		});

	    // Zero results: the ID reaches Lua only through the callback.
	    return 0;
	}
}
