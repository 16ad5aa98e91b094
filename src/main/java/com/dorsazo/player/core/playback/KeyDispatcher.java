package com.dorsazo.player.core.playback;

import android.view.KeyEvent;
import android.view.MotionEvent;

import ashy.earl.retry.ObserverList;

/**
 * Hands the key events of the screen in front (PlayActivity) to its listeners, on the main thread,
 * in the order they were added; the first listener that returns true consumes the event.
 */
public class KeyDispatcher {
    public interface Listener {
        boolean onKeyEvent(KeyEvent event);

        boolean onMotionEvent(MotionEvent event);
    }

    private static final KeyDispatcher instance = new KeyDispatcher();

    private final ObserverList<Listener> listeners = new ObserverList<>();

    public static KeyDispatcher getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        for (Listener listener : listeners) {
            if (listener.onKeyEvent(event)) {
                listeners.endIteration();
                return true;
            }
        }
        return false;
    }
}
