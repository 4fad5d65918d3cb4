package plugin.tpnlibrarybase;

import android.content.Intent;

/**
 * Receives the game activity's lifecycle and activity results.
 */
public interface TPNActivityListener {
    void onCreate();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
