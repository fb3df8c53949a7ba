/*
 * Posts an AppEvent of type "onStart" to the default EventBus on each ON_START of the observed
 * lifecycle; ON_STOP does nothing.
 */
package pl.raldavel.samequizy;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import org.greenrobot.eventbus.EventBus;

public class AppLifecycleListener implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        EventBus.getDefault().post(new AppEvent("onStart"));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // background
    }
}
