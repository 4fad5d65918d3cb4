// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process is not served as a
// jar): the lifecycle of the whole app, attached to the application by init as the app starts
// (lifecycle-process's start-up provider does it on a device, the host under Robolectric). It is
// started while one of the app's activities is started and stops 700 ms after the last one stops,
// so an activity's quick restart does not move it. A new observer is brought up to the current state.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner instance = new ProcessLifecycleOwner();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable stop = () -> move(Lifecycle.State.CREATED);
    private final LinkedHashMap<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;
    private int started;

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
            Log.d("ProcessLifecycleOwner", "addObserver " + observer);
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            for (Lifecycle.State at = Lifecycle.State.INITIALIZED; at != state; ) {
                Lifecycle.Event event = Lifecycle.Event.upFrom(at);
                at = event.getTargetState();
                eventObserver.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }
    };

    public static ProcessLifecycleOwner get() {
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The app starts: a new process, with no observers and no started activity yet. */
    public static void init(Context context) {
        instance.observers.clear();
        instance.state = Lifecycle.State.INITIALIZED;
        instance.started = 0;
        instance.move(Lifecycle.State.CREATED);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (++instance.started == 1) {
                    instance.main.removeCallbacks(instance.stop);
                    instance.move(Lifecycle.State.STARTED);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--instance.started == 0) {
                    instance.main.postDelayed(instance.stop, 700);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void move(Lifecycle.State target) {
        while (state != target) {
            Lifecycle.Event event = state.compareTo(target) < 0 ? Lifecycle.Event.upFrom(state) : Lifecycle.Event.downFrom(state);
            state = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
                observer.onStateChanged(this, event);
            }
        }
    }
}
