/*
 * Keeps a single shared instance whose games client and Lua message listener live in static
 * fields. getMessageManager creates the instance on its first call and may replace the listener on
 * any call, so the client passed on the first call is the one kept.
 */
package plugin.tpngoogleplaygames;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import plugin.tpnlibrarybase.LuaReference;

public class MessageManager {

    static GoogleApiClient fGamesClient;
    static LuaReference fMessageListener;
    static MessageManager fMessageManager;



    /**
     * Only the first call's client is stored, because later calls reuse the existing instance. A
     * listener that reports not valid leaves the earlier listener in place.
     */
    public static MessageManager getMessageManager(LuaReference messageListener, GoogleApiClient client) {
        if (fMessageManager == null) {
            fMessageManager = new MessageManager(client);
        }
        if (messageListener.valid()) {
            setMessageListener(messageListener);
        }
        return fMessageManager;
    }

    /**
     * Writes a static field, so every caller shares this client.
     */
    private MessageManager(GoogleApiClient gamesClient) {
        fGamesClient = gamesClient;
    }

    public static void setMessageListener(LuaReference messageListener) {
        fMessageListener = messageListener;
    }

    public void sendMessage(ArrayList<String> strings, String s, String messageId, boolean dataIsText) { }

    public void onRealTimeMessageReceived(Object realTimeMessage) { }
}
