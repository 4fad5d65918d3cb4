package plugin.tpnlibrarybase;

import android.app.Activity;
import android.content.Context;

/**
 * What the plugins need of the game's activity.
 */
public interface GameActivityInterface {
    Activity get();

    Context getAppContext();

    void runOnUiThread(Runnable action);
}
