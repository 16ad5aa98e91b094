/*
 * Callback for a settings change, given its numeric key and new value.
 */
package com.dorsazo.settings.core;

public interface ValueListener {
    void onValueChanged(int key, Object value);
}
