/*
 * Builds the Lua module table for local tray notifications: loading it creates the default
 * channel, then exposes scheduling, cancelling and a settings query to Lua. scheduleNotification
 * reads a delay in seconds and an options table from the Lua stack, turns them into a
 * TrayNotification and hands it to the NotificationSystem singleton with an elapsed-realtime
 * target time. On the normal path the parsing helpers push each table field, read it and pop it
 * again, so the stack is back at its call-time depth when the notification is built. The
 * permission, badge and push-registration entries exist in the table but do nothing.
 */
package plugin.notifications;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import br.com.draderex.notifications.NotificationSystem;
import br.com.draderex.notifications.TrayNotification;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plugin.tpnlibrarybase.DataNotification;
import plugin.tpnlibrarybase.LuaCallback;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LuaLoader implements JavaFunction {

    @Override
    public int invoke(LuaState L) {
        // The channel is created on every module load, before any Lua call can schedule a
        // notification into it.
        NotificationSystem.getInstance().createDefaultChannel(TPNEnvironment.getActivity());

        // Shared by the three entries with no Android behaviour here; it returns 0, so the Lua
        // caller gets no results.
        JavaFunction doNothingFunction = new JavaFunction() {
            @Override
            public int invoke(LuaState luaState) {
                return 0;
            }
        };

        // Each ModuleFunction pairs a Lua-visible name with its handler.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("scheduleNotification", new JavaFunction() {
                    @Override
                    public int invoke(LuaState lua) {
                        Context context = TPNEnvironment.getActivity().getApplicationContext();
                        // Lua argument 1 is the delay and argument 2 the options table, both read
                        // from this same Lua state.
                        createAndScheduleLuaNotification(lua, context);
                        return 0;
                    }
                }),
                new ModuleFunction("cancelNotification", new JavaFunction() {
                    @Override
                    public int invoke(LuaState lua) {
                        Context context = TPNEnvironment.getActivity().getApplicationContext();
                        // No Lua argument is read, so Lua cannot pick a notification to cancel;
                        // only the context is passed on.
                        NotificationSystem.getInstance().cancelNotification(context);
                        return 0;
                    }
                }),
                new ModuleFunction("requestNotificationPermissions", doNothingFunction),
                new ModuleFunction("setApplicationIconBadgeNumber", doNothingFunction),
                new ModuleFunction("registerForPushNotifications", doNothingFunction),
                new ModuleFunction("getUserNotificationSettings", new JavaFunction() {
                    @Override
                    public int invoke(LuaState luaState) {
                        // Argument 1 must be the Lua function that receives the answer; the result
                        // goes through it instead of being returned, which is why invoke returns
                        // 0.
                        LuaCallback callback = LuaCallback.fromLua(luaState, 1);
                        Context context = TPNEnvironment.getActivity();
                        boolean areEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                        // The callback gets one string: "authorized" when notifications are
                        // enabled for the app, otherwise "unauthorized".
                        callback.invokeWithLove(new Object[]{userSettingsToString(areEnabled)});
                        return 0;
                    }
                })
        });
    }

    private void createAndScheduleLuaNotification(LuaState lua, Context context) {
        // The delay is read first, so a bad argument 1 raises before any table field is touched,
        // and scheduling happens only if both parts parse.
        double timeToNotify = calculateTimeToNotify(lua, 1);
        TrayNotification notification = createLuaNotification(lua, context);

        NotificationSystem.getInstance().scheduleNewNotification(context, timeToNotify, notification);
    }

    private double calculateTimeToNotify(LuaState lua, int index) {
        // A table at this index raises a Lua error. Otherwise, for example, a delay of 5 with
        // elapsedRealtime at 100000 gives 105000, and 0.25 gives 250 ms past now; checkNumber
        // raises on a non-number.
        if (lua.isTable(index)) {
            throw new LuaRuntimeException("Using UTC time for notifications is Not Yet Implemented on Android.");
        } else {
            // Delay is given in seconds; the result is in elapsed-realtime milliseconds
            double delay = lua.checkNumber(index);
            return SystemClock.elapsedRealtime() + delay * 1000;
        }
    }

    @SuppressWarnings({"Deprecation", "ConstantConditions"})
    private TrayNotification createLuaNotification(LuaState lua, Context context) {
        // checkType raises a Lua error when argument 2 is not a table, before anything is pushed.
        lua.checkType(2, LuaType.TABLE);

        lua.getField(2, "alert");
        // alert is required: checkString raises when the field is missing or cannot be read as a
        // string.
        String message = lua.checkString(-1);

        // The sound is always the device's default notification sound; no table field changes it.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        lua.getField(2, "iconColor");
        // Defaults used when iconColor is absent or cannot be read.
        Integer defRed = 26, defGreen = 179, defBlue = 255, defAlpha = 255;
        List<Integer> iconColor = new ArrayList<Integer>(Arrays.asList(defRed, defGreen, defBlue, defAlpha));

        if (!lua.isNil(-1)) {
            try {
                // Clearing first means the list holds only the four values read from Lua; any read
                // failure replaces the whole list with the defaults, so a partial list is never
                // kept.
                iconColor.clear();
                // Lua gives color components in the 0..1 range
                for (int i = 1; i < 5; i++) {
                    lua.rawGet(-1, i);
                    // Each component is scaled and rounded up: 0.5 becomes ceil(127.5) = 128, and
                    // 1.0 becomes 255.
                    iconColor.add((int)Math.ceil(lua.checkNumber(-1) * 255));
                    lua.pop(1);
                }
            } catch (Exception e) {
                Log.i("draderexException", "Exception getting notification ICON COLOR from lua : " + e);
                iconColor = new ArrayList<Integer>(Arrays.asList(defRed, defGreen, defBlue, defAlpha));
            }
        }

        // Pops the iconColor value, whether nil or a table, pushed by getField above.
        lua.pop(1);
        lua.getField(2, "useLargeIcon");
        // Lua truthiness applies: only nil (an absent field) and false give false.
        boolean useLargeIcon = lua.toBoolean(-1);
        lua.pop(1);

        lua.getField(2, "led");
        // Default on and off timings used when led is absent or cannot be read.
        List<Integer> ledParameters = new ArrayList<Integer>(Arrays.asList(1000, 1000));

        if (!lua.isNil(-1)) {
            try {
                ledParameters.clear();
                lua.getField(-1, "timeOn");
                // The cast truncates fractions, so a timeOn of 1500.9 becomes 1500.
                ledParameters.add((int)lua.checkNumber(-1));
                lua.pop(1);
                lua.getField(-1, "timeOff");
                ledParameters.add((int)lua.checkNumber(-1));
                lua.pop(1);
            } catch (Exception e) {
                Log.i("draderexException", "Exception getting notification LED configurations from lua : " + e);
                ledParameters = new ArrayList<Integer>(Arrays.asList(1000, 1000));
            }

        }

        // Pops the led value pushed above.
        lua.pop(1);
        lua.getField(2, "messageId");
        String id;
        // When messageId is absent or isString reports false, the id falls back to "unknown".
        if(lua.isString(-1)) {
            id = lua.checkString(-1);
        } else {
            id = "unknown";
        }

        lua.pop(1);

        // The data part carries a fixed 0 and the literal "{}" next to the id; no Lua field feeds
        // them.
        DataNotification data = new DataNotification(0, "{}", id);
        return new TrayNotification(data, null, message, sound, iconColor, useLargeIcon, ledParameters);
    }

    private String userSettingsToString(boolean state) {
        return state ? "authorized" : "unauthorized";
    }
}
