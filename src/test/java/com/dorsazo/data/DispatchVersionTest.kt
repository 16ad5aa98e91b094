/*
 * Checks that a DispatchVersion written to a Parcel reads back equal through CREATOR.
 */
package com.dorsazo.data

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchVersionTest {
    @Test
    fun sentAcrossTheBinderItReadsBackByTheFieldIdsItWasWrittenWith() {
        val version = DispatchVersion("env-1", listOf(DispatchVersion.Version("get_screen_info", 7),
                DispatchVersion.Version("chk_apk_update", 12)))
        val parcel = Parcel.obtain()
        version.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(version, DispatchVersion.CREATOR.createFromParcel(parcel))
        // Reading consumed exactly the bytes that were written, with nothing left over and no
        // overread.
        assertEquals(parcel.dataSize(), parcel.dataPosition())
    }
}
