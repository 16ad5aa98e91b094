package com.dorsazo.netcore

import com.dorsazo.data.Lookup
import okhttp3.Request

/** Builds the request of one attempt against node. */
fun interface RequestBuilder {
    fun build(node: Lookup.Node): Request
}
