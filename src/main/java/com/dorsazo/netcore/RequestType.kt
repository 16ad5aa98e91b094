package com.dorsazo.netcore

/** Decides whether a failed call moves on to the next node. */
fun interface RequestType {
    fun shouldTryOtherNode(err: ApiException): Boolean

    companion object {
        @JvmField
        val DEFAULT = NetCore.getDefaultErrorHandler()
    }
}
