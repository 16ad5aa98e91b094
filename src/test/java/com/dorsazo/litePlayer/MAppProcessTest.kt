/*
 * Starts MApp the way Start does, first as the server process and then as the player process. It
 * waits for each of the player's managers to report ready: screen info, cache, player core and
 * channel. An unbound screen must then open BindScreenActivity.
 */
package com.dorsazo.litePlayer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import ashy.earl.cache.core.CacheManager
import com.dorsazo.bindscreen.BindScreenActivity
import com.dorsazo.litePlayer.app.DeamonService
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.player.channel.ChannelManager
import com.dorsazo.player.playback.ScreenManager
import com.dorsazo.server.ServerProcess
import com.dorsazo.server.app.DorsazoServer
import com.dorsazo.server.client.DorsazoServerClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import com.dorsazo.server.startMApp

/** MApp brought up in the server process, then in the player process, as Start does: the player's managers run. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MAppProcessTest : ServerProcess() {
    @Test
    fun bothBranchesStartTheirManagersAndTheUnboundScreenShowsTheBindScreen() {
        // startMApp runs both process branches, so the player managers started below depend on the
        // server side being up.
        startMApp(app)
        Robolectric.buildActivity(PlayActivity::class.java).setup()

        until("the player's screen info") { ScreenManager.getInstance().screenInfo != null }
        until("the cache") { CacheManager.getInstance().isInited }
        until("the player core") { PlayerCore.getInstance().isInited }
        until("the channel") { ChannelManager.getInstance().isInited }
        until("the bind screen") {
            shadowOf(app).peekNextStartedActivity()?.component?.className == BindScreenActivity::class.java.name
        }
        // BindUi passes the app's version name to the bind screen as the "versionName" extra.
        assertEquals("1.4.129", shadowOf(app).nextStartedActivity.getStringExtra("versionName"))
    }
}
