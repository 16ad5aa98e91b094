/*
 * Reads the mobile operator codes and the cell id from TelephonyManager into a NetworkLocation,
 * and returns one shared all-zero instance whenever any part is missing.
 */
package com.dorsazo.util

import android.content.Context
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation

object Utils {
    /** The mobile cell the device is on. */
    class NetworkLocation(val mcc: Int, val mnc: Int, val cellId: Int) {
        companion object {
            private val EMPTY = NetworkLocation(0, 0, 0)

            @JvmStatic
            fun empty() = EMPTY
        }
    }

    /** The operator (mcc, mnc) and cell of the mobile network; NetworkLocation.empty() without one. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getNetworkLocation(context: Context): NetworkLocation {
        // Without a telephony service the result is the empty location.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return NetworkLocation.empty()
        val operator = tm.networkOperator ?: ""
        // An unknown location type or a SecurityException gives -1, which leads to the empty
        // location below.
        val cellId = try {
            when (val cell = tm.cellLocation) {
                is GsmCellLocation -> cell.cid
                is CdmaCellLocation -> cell.baseStationId
                else -> -1
            }
        } catch (e: SecurityException) {
            -1
        }
        // The operator string is mcc then mnc: "46001" gives mcc 460 and mnc 1; a short or
        // non-numeric string gives null.
        val mcc = operator.take(3).toIntOrNull()
        val mnc = operator.drop(3).toIntOrNull()
        if (mcc == null || mnc == null || cellId < 0) return NetworkLocation.empty()
        return NetworkLocation(mcc, mnc, cellId)
    }
}
