// Stand-in for the host platform's event support: a list of listeners, each told of an event by
// calling the named method of the listener type on it, in the order they were added. A listener
// that throws is reported and does not keep the event from the others.
package com.pelnono.platform.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LightweightEventSupport {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventListener l) { listeners.add(l); }
    public void removeEventListener(EventListener l) { listeners.remove(l); }

    public void fireEvent(Class listenerType, String methodName, EventObject event) {
        Method m;
        try {
            m = listenerType.getMethod(methodName, event.getClass());
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(listenerType.getName() + "." + methodName, e);
        }
        for (EventListener l : listeners) {
            if (!listenerType.isInstance(l)) continue;
            try {
                m.invoke(l, event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
