/*
 * Models the reply that maps each region to its live node items. toNode turns one item into a
 * Lookup.Node tagged with that region and builds its base URL.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

/** The reply of get_system_live_nodes: the live nodes of each region. */
@Serializable
data class LiveNodes(
    val nodes: Map<String, List<Item>> = emptyMap()
) {
    @Serializable
    data class Item(
        val type: String = "",
        val host: String = "",
        val ip: String = "",
        val port: Int = 0,
        val protocol: String = "http"
    ) {
        fun toNode(region: String): Lookup.Node {
            val name = host.ifEmpty { ip }
            val url = if (port > 0) "$protocol://$name:$port" else "$protocol://$name"
            return Lookup.Node(type, host, ip, port, url, region)
        }
    }
}
