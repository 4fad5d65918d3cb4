/*
 * Gives the plugins one SharedPreferences file, "tpnpersistence", opened through the app context
 * of the activity that TPNEnvironmentBase holds.
 */
package plugin.tpnlibrarybase.tpnpersistence;

import android.content.Context;
import android.content.SharedPreferences;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

/**
 * The game's persistent key-value store.
 */
public class LuaLoader {
    public static SharedPreferences getPreferences() {
        return TPNEnvironmentBase.getActivity().getAppContext().getSharedPreferences("tpnpersistence", Context.MODE_PRIVATE);
    }
}
