package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The IM login: the "CS" nodes, the user id and its chat token, kept for the env they were fetched in. */
@Serializable
data class LoginInfo(
    val envToken: String,
    val userId: String,
    val password: String,
    val servers: List<ServerAddress>
) {
    /** domain is the XMPP service name; host, when set, is the address to connect to. */
    @Serializable
    data class ServerAddress(val domain: String, val host: String, val port: Int)
}
