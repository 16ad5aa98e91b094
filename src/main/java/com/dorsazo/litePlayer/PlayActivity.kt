package com.dorsazo.litePlayer

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlaylistCommand
import ashy.earl.player.TransitionController
import com.dorsazo.litePlayer.app.KeepRunningClient
import com.dorsazo.litePlayer.core.PlayerCore
import com.dorsazo.litePlayer.debug.DebugOverlay
import com.dorsazo.litePlayer.scheduler.FallbackScheduler
import com.dorsazo.litePlayer.scheduler.FirstPrepareScheduler
import com.dorsazo.litePlayer.scheduler.PauseScheduler
import com.dorsazo.player.core.playback.KeyDispatcher
import com.dorsazo.sync.SyncSwitchManager

/**
 * The launcher screen: plays full screen while it is in front. The player's schedulers, first to
 * last in priority: the server's stop command (the default item), the default item shown at
 * start, the item the screen's sync group switches to (SyncSwitchManager), the schedule's sections
 * (PlayerCore), and the default item when nothing else plays.
 */
class PlayActivity : Activity() {
    lateinit var player: ItemPlayer
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        val sync = SyncSwitchManager.getInstance()
        player = ItemPlayer("PlayActivity", container, PauseScheduler(), FirstPrepareScheduler(),
            sync.syncTimer, PlayerCore.getInstance().playScheduler, FallbackScheduler())
        player.switcher = TransitionController()
        sync.addPlayer(player)
        sync.addSchedulers(PlayerCore.getInstance().playScheduler)
        PlaylistCommand.getInstance().setPlayers(player)
        DebugOverlay.getInstance().setContainer(container)
        // The daemon restarts the player while this activity is up.
        KeepRunningClient.getInstance().setKeepRun(true, this)
    }

    override fun onDestroy() {
        if (isFinishing) KeepRunningClient.getInstance().setKeepRun(false, this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        player.start()
    }

    override fun onStop() {
        player.stop()
        super.onStop()
    }

    /** Keys go to KeyDispatcher's listeners (DebugOverlay's shortcuts) first. */
    override fun dispatchKeyEvent(event: KeyEvent) =
        KeyDispatcher.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
}
