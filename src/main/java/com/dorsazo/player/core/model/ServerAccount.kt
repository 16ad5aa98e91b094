package com.dorsazo.player.core.model

/** An account on a server (IM and the like): who, at which domain and host:port, with its password. */
class ServerAccount(
    @JvmField val account: String?,
    @JvmField val domain: String?,
    @JvmField val host: String?,
    @JvmField val port: Int,
    @JvmField val password: String?
)
