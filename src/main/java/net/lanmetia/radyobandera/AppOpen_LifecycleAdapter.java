/*
 * Routes lifecycle events to AppOpen: only a specific, non-any ON_START event calls
 * onMoveToForeground, and when a MethodCallsLogger is present, only if it approves that call.
 */
package net.lanmetia.radyobandera;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpen_LifecycleAdapter implements GeneratedAdapter {
    final AppOpen mReceiver;

    AppOpen_LifecycleAdapter(AppOpen receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if(!onAny) {
            if(event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onMoveToForeground", 1))) {
                this.mReceiver.onMoveToForeground();
            }

        }
    }
}
