/*
 * Holds process-wide static state: the current activity, the activity and permission listeners,
 * and a runtime-event dispatcher. Activity listeners registered or unregistered while a subclass
 * iterates over them go into pending sets, which are applied when iteration ends. Runtime events
 * raised before a dispatcher exists are queued and then flushed in order when one is set. Both
 * kinds of listener registration draw numbers from one shared counter.
 */
package plugin.tpnlibrarybase;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class TPNEnvironmentBase {
    private static TPNRuntimeTaskDispatcher taskDispatcher;
    private static GameActivityInterface currentActivity;
    private static Callback runtimeEventDispatcher;
    /**
     * This list is null after a dispatcher has flushed it, which means events go straight to the
     * dispatcher. It becomes a fresh list again when the dispatcher is cleared.
     */
    private static ArrayList<RuntimeEvent> pendingRuntimeEvents = new ArrayList<>();
    private static boolean processingActivityListeners = false;
    /**
     * Each registration of either kind returns the current value and then increments it. For
     * example, a first activity listener gets 0 and a following permission listener gets 1.
     */
    private static int requestCodeOffset = 0;



    protected static HashSet<TPNActivityListener> activityListeners = new HashSet<>();
    protected static HashSet<TPNActivityListener> pendingUnregisterActivityListeners = new HashSet<>();
    protected static HashSet<TPNActivityListener> pendingRegisterActivityListeners = new HashSet<>();

    private static HashSet<TPNPermissionListener> permissionListeners = new HashSet<>();

    public static void setCurrentActivity(GameActivityInterface activity) {
        currentActivity = activity;
    }

    public static GameActivityInterface getActivity() {
        return currentActivity;
    }

    /**
     * Throws NullPointerException if setCurrentActivity has not yet been given an activity.
     */
    public static void runOnUiThread(Runnable r) {
        currentActivity.runOnUiThread(r);
    }

    @Deprecated
    public static void setRuntimeTaskDispatcher(TPNRuntimeTaskDispatcher dispatcher) {
        taskDispatcher = dispatcher;
    }

    @Deprecated
    public static void dispatchTask(TPNRuntimeTask task) {
        if (taskDispatcher != null) {
            taskDispatcher.send(task);
        } else {
            Log.e("TPLibrary", "Calling dispatch task before initializing");

        }
    }



    /**
     * During iteration the listener is parked in a pending set, because changing activityListeners
     * inside a loop over it would cause ConcurrentModificationException. A duplicate listener is
     * ignored by the set, but it still uses up a number.
     */
    public static int registerActivityListeners(TPNActivityListener listener) {
        if (!processingActivityListeners) {
            activityListeners.add(listener);
        } else {
            pendingRegisterActivityListeners.add(listener);
        }
        return requestCodeOffset++;
    }

    public static void unregisterActivityListeners(TPNActivityListener listener) {
        if (!processingActivityListeners) {
            activityListeners.remove(listener);
        } else {
            pendingUnregisterActivityListeners.add(listener);
        }
    }

    /**
     * Subclasses call this with true before looping over activityListeners and with false
     * afterwards. The false call applies removals before additions, so a listener both
     * unregistered and registered during one pass ends up registered, whatever order the two calls
     * came in.
     */
    protected static void iteratingOverActivityListeners(boolean iterating) {
        processingActivityListeners = iterating;

        if (!processingActivityListeners) {
            if (!pendingUnregisterActivityListeners.isEmpty()) {
                activityListeners.removeAll(pendingUnregisterActivityListeners);
                pendingUnregisterActivityListeners.clear();
            }

            if (!pendingRegisterActivityListeners.isEmpty()) {
                activityListeners.addAll(pendingRegisterActivityListeners);
                pendingRegisterActivityListeners.clear();
            }
        }
    }



    public static int registerPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.add(listener);
        return requestCodeOffset++;
    }

    public static void unregisterPermissionListeners(TPNPermissionListener listener) {
        permissionListeners.remove(listener);
    }

    public static void notifyPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Iterates over a copy, so listeners may register or unregister from inside their own
        // callbacks.
        for (TPNPermissionListener listener : new HashSet<>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Any value other than 0 or 1 throws RuntimeException, which passes out of
     * dispatchLaunchNotificationEvent before any event is sent.
     */
    private static String convertNotificationTypeToString(int notificationType) {
        switch (notificationType) {
            case 0:
                return "local";
            case 1:
                return "remote";
            default:
                throw new RuntimeException("Unknown notificationType: " + notificationType);
        }
    }

    public static void dispatchLaunchNotificationEvent(DataNotification data) {
        RuntimeEvent event = new RuntimeEvent("_launchNotification");
        event.put("type", convertNotificationTypeToString(data.getNotificationType()));
        event.put("messageId", data.getMessageId());
        dispatchRuntimeEvent(event);
    }


    /**
     * Passing the current dispatcher again does nothing. Passing null starts a new empty queue so
     * that events buffer again. A new non-null dispatcher receives queued events in arrival order,
     * and the queue is then set to null. Switching between two non-null dispatchers flushes
     * nothing, because the queue is already null.
     */
    public static void changeRuntimeEventDispatcher(Callback dispatcher) {
        synchronized (TPNEnvironmentBase.class) {
            if (dispatcher != runtimeEventDispatcher) {
                runtimeEventDispatcher = dispatcher;

                if (dispatcher == null) {
                    pendingRuntimeEvents = new ArrayList<>();
                } else if (pendingRuntimeEvents != null)
                {
                    for (RuntimeEvent ev : pendingRuntimeEvents) {
                        runtimeEventDispatcher.invokeWith(ev.asMap());
                    }
                    pendingRuntimeEvents = null;
                }
            }
        }
    }

    /**
     * Sends the event at once when a dispatcher is set, otherwise queues it. The class lock keeps
     * a new event from slipping between a flush and the switch to direct delivery.
     */
    public static boolean dispatchRuntimeEvent(RuntimeEvent e) {
        synchronized (TPNEnvironmentBase.class) {
            if (runtimeEventDispatcher != null) {
                runtimeEventDispatcher.invokeWith(e.asMap());
            } else if (pendingRuntimeEvents != null)
            {
                pendingRuntimeEvents.add(e);
            } else {
                return false;
            }
            return true;
        }
    }



}
