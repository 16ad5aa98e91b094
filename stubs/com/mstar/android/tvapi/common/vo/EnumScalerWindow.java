// Stand-in for the MStar TV vendor SDK's scaler window names (a TV device's video scaler).
package com.mstar.android.tvapi.common.vo;

public enum EnumScalerWindow {
    E_MAIN_WINDOW
}
