package com.dorsazo.player.core.model

/**
 * The player's view of its screen: parsed by ScreenInfoParser from the server's screen info, kept
 * by the player's ScreenManager (stored under "base_screen_info"). States are 1-based codes with
 * names for storage: orientation 1 landscape, 2 portrait, 3 reverse-landscape, 4 reverse-portrait;
 * run level 1..4 (hardware level 2..5); bind 1 bind, 2 unbind; play 1 start, 2 stop; linkmove
 * (screen group) 1 joined, 2 unjoined.
 */
data class ScreenInfo2(
    @JvmField val screenName: String?,
    @JvmField val screenId: Long,
    @JvmField val screenLabel: String?,
    @JvmField val screenKey: String?,
    @JvmField val screenBindUserId: Long,
    @JvmField val screenDid: String?,
    @JvmField val screenUserId: Long,
    @JvmField val screenOrientation: Int,
    @JvmField val screenSupportRotate: Boolean,
    @JvmField val screenRunLevel: Int,
    @JvmField val screenShopId: Long,
    @JvmField val screenShopName: String?,
    @JvmField val bindState: Int,
    @JvmField val playState: Int,
    @JvmField val linkmoveState: Int,
    @JvmField val contentVersion: String?,
    @JvmField val configAutoStart: Boolean,
    @JvmField val env: String?,
    /** Deploy configs by type: "callnum", "callservice", "qdm", "qxt". */
    @JvmField val deployInfos: HashMap<String, DeployInfo>?
) {
    /** The screen's extra settings ("<x>#cube#l|r|u|d" asks TransitionController for a cube turn); none so far. */
    @JvmField val extra: String? = null

    /** As the server's screen info gives it: the deploy configs come apart. */
    constructor(
        screenName: String?, screenId: Long, screenLabel: String?, screenKey: String?, screenBindUserId: Long,
        screenDid: String?, screenUserId: Long, screenOrientation: Int, screenSupportRotate: Boolean,
        screenRunLevel: Int, screenShopId: Long, screenShopName: String?, playState: Int, linkmoveState: Int,
        contentVersion: String?, configAutoStart: Boolean, env: String?, bindState: Int, callConfig: CallConfig,
        callService: CallService?, qdmConfig: QdmConfig, qxtConfig: QxtConfig
    ) : this(screenName, screenId, screenLabel, screenKey, screenBindUserId, screenDid, screenUserId,
        screenOrientation, screenSupportRotate, screenRunLevel, screenShopId, screenShopName, bindState, playState,
        linkmoveState, contentVersion, configAutoStart, env,
        hashMapOf("callnum" to callConfig, "qdm" to qdmConfig, "qxt" to qxtConfig).apply {
            if (callService != null) put("callservice", callService)
        })

    interface DeployInfo

    data class CallConfig(@JvmField val enable: Boolean, @JvmField val requestGap: Int,
                          @JvmField val urls: List<String>?, @JvmField val storeId: String?) : DeployInfo

    data class CallService(@JvmField val enable: Boolean, @JvmField val url: String?,
                           @JvmField val duration: String?) : DeployInfo

    data class QdmConfig(@JvmField val url: String?, @JvmField val url1: String?,
                         @JvmField val url2: String?) : DeployInfo

    data class QxtConfig(@JvmField val token: String?, @JvmField val sn: String?) : DeployInfo

    companion object {
        private val ORIENTATIONS = arrayOf("landscape", "portrait", "reverse-landscape", "reverse-portrait")
        private val RUN_LEVELS = arrayOf("low", "normal", "high", "top")
        private val BIND_STATES = arrayOf("bind", "unbind")
        private val PLAY_STATES = arrayOf("start", "stop")
        private val LINKMOVE_STATES = arrayOf("joined", "unjoined")

        private fun nameOf(names: Array<String>, value: Int) = names.getOrNull(value - 1) ?: "unknow-$value"

        private fun parse(names: Array<String>, name: String?, def: Int) =
            names.indexOf(name).let { if (it < 0) def else it + 1 }

        @JvmStatic
        fun parseOrientation(name: String?) = parse(ORIENTATIONS, name, 1)

        @JvmStatic
        fun orientationName(orientation: Int) = nameOf(ORIENTATIONS, orientation)

        @JvmStatic
        fun parseRunLevel(name: String?) = parse(RUN_LEVELS, name, 2)

        @JvmStatic
        fun runLevelName(level: Int) = nameOf(RUN_LEVELS, level)

        /** The server's "status" (bind / unbind) and a stored bind state read alike. */
        @JvmStatic
        fun parseBindState(name: String?) = parse(BIND_STATES, name, 2)

        @JvmStatic
        fun bindStateName(state: Int) = nameOf(BIND_STATES, state)

        /** The server's "play_status" (start / stop) and a stored play state; anything else is stop. */
        @JvmStatic
        fun parsePlayState(name: String?) = parse(PLAY_STATES, name, 2)

        @JvmStatic
        fun playStateName(state: Int) = nameOf(PLAY_STATES, state)

        /** The server's "sg_status" (joined / unjoined) and a stored linkmove state. */
        @JvmStatic
        fun parseLinkmoveState(name: String?) = parse(LINKMOVE_STATES, name, 2)

        @JvmStatic
        fun linkmoveStateName(state: Int) = nameOf(LINKMOVE_STATES, state)
    }
}
