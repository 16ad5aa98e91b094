package com.dorsazo.netcore

import com.dorsazo.data.ErrorInfo

/** Hears netcore's data changes (a mask of NetCore's change bits) and its fatal errors. */
interface NetCoreListener {
    fun onDataChanged(changeType: Int)

    fun onErrorChanged(err: ErrorInfo)
}
