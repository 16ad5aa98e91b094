/*
 * Single-method callback that hands a DispatchVersion notice to its implementer.
 */
package com.dorsazo.dispatch;

import com.dorsazo.data.DispatchVersion;

public interface VersionChangeListener {
    void onVersionChanged(DispatchVersion notice);
}
