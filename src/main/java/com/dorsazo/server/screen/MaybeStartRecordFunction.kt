/*
 * Adapts a RecordController to a one-string callback by passing each call's argument straight to
 * its maybeStartRecord.
 */
package com.dorsazo.server.screen

// Function reference to RecordController.maybeStartRecord
internal class MaybeStartRecordFunction(private val receiver: RecordController) : (String) -> Unit {
    override fun invoke(p1: String) = receiver.maybeStartRecord(p1)
}
