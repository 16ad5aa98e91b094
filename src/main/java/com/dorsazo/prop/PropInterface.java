package com.dorsazo.prop;

import java.util.List;

/**
 * Implemented by com.dorsazo.prop.DeviceProps in the com.dorsazo.prop package, which
 * RemotePropLoader loads.
 */
public interface PropInterface {
    List<DeviceProp> getPropList();
}
