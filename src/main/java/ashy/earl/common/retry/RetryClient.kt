/*
 * Binds to className in pkg only after checking that the installed package carries signature, and
 * keeps the outcome as an int state. connect stores the application context and calls bind. The
 * ServiceConnection callbacks set bound and the state, and each failure goes through fail, which
 * unbinds and hands retryTask (whose execute() is bind) to the backoff policy. stop cancels the
 * retry, unbinds and clears context, so any later bind returns at once. state and bound are
 * guarded by the instance's monitor for readers on other threads.
 */
package ashy.earl.common.retry

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import ashy.earl.retry.BackoffRetryPolicy
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.RetryTask

/**
 * Keeps a binding to the service className of package pkg, bound only while pkg is signed with
 * signature, and binds again with backoff after a failure. On the main thread.
 * States: 1 idle, 2 binding, 3 connected, 4 signature mismatch, 5 package missing, 6 bind failed.
 */
abstract class RetryClient(
    private val pkg: String,
    private val className: String,
    private val tag: String,
    private val logTag: String,
    private val signature: Signature
) {
    private var context: Context? = null
    private var state = 1
    private var bound: IInterface? = null
    private var binding = false
    private val policy by lazy { BackoffRetryPolicy<Int>() }
    private val retryTask by lazy {
        object : RetryTask<Int>(logTag, tag, "bind", policy) {
            override fun execute() = bind()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val newInterface = try {
                asInterface(service)
            } catch (e: RemoteException) {
                null
            }
            if (newInterface == null) {
                fail(6)
                return
            }
            // The lock is taken on this@RetryClient, not on the connection object, so it is the
            // same one state() and boundInterface() use. The pending retry is then cancelled
            // because the binding worked.
            synchronized(this@RetryClient) { bound = newInterface }
            policy.cancelRetry(retryTask)
            setState(3)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            synchronized(this@RetryClient) { bound = null }
            this@RetryClient.onServiceDisconnected()
            // the binding stays: the system connects again once the service is back
            setState(2)
        }

        // Unlike a disconnect, a dead binding is not re-established by the system, so it is
        // dropped and retried.
        override fun onBindingDied(name: ComponentName) {
            synchronized(this@RetryClient) { bound = null }
            this@RetryClient.onServiceDisconnected()
            fail(6)
        }

        override fun onNullBinding(name: ComponentName) = fail(6)
    }

    fun connect(ctx: Context) {
        DeviceUtils.assertMainThread()
        // A second connect is ignored until stop clears context.
        if (context != null) return
        context = ctx.applicationContext ?: ctx
        bind()
    }

    fun stop() {
        DeviceUtils.assertMainThread()
        // Cancels any pending retry and the binding; with context null, a retry that still ran
        // would return at once.
        policy.cancelRetry(retryTask)
        unbind()
        context = null
        synchronized(this) { bound = null }
        setState(1)
    }

    @Synchronized
    fun state() = state

    @Synchronized
    fun boundInterface(): IInterface? = bound

    @Throws(RemoteException::class)
    protected abstract fun asInterface(binder: IBinder): IInterface?

    protected open fun onConnectFailed(reason: Int) {}

    protected open fun onServiceDisconnected() {}

    protected open fun onStatusChanged(status: Int) {}

    private fun bind() {
        val ctx = context ?: return
        // Drops any earlier binding first, so a retry does not stack a second binding on
        // connection.
        unbind()
        val info = try {
            @Suppress("DEPRECATION")
            ctx.packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            fail(5)
            return
        }
        // A missing signature list counts as a mismatch; state 4 is reported but no retry is
        // scheduled.
        if (info.signatures?.contains(signature) != true) {
            Logger.w(logTag, "$tag~ $pkg not signed by the server's key, not binding it")
            // a wrong key stays wrong: no retry
            setState(4)
            onConnectFailed(4)
            return
        }
        setState(2)
        // binding records whether bindService accepted the request, so unbind only releases a
        // binding that exists.
        binding = ctx.bindService(Intent().setClassName(pkg, className), connection, Context.BIND_AUTO_CREATE)
        if (!binding) fail(6)
    }

    private fun unbind() {
        if (!binding) return
        binding = false
        context?.unbindService(connection)
    }

    private fun fail(reason: Int) {
        unbind()
        setState(reason)
        onConnectFailed(reason)
        policy.cancelRetry(retryTask, false)
        policy.retry2(retryTask, reason)
    }

    private fun setState(newState: Int) {
        synchronized(this) {
            // An unchanged state triggers no onStatusChanged, and the callback runs outside the
            // lock.
            if (state == newState) return
            state = newState
        }
        onStatusChanged(newState)
    }
}
