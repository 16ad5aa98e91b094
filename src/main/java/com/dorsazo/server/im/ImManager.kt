/*
 * Keeps one XMPP chat connection for the process by reading stored login details, fetching fresh
 * ones through LoginInfoFetcher, and logging in to the listed servers in turn. Once logged in, it
 * pings on a fixed interval and passes incoming chat messages to handlers and listeners.
 * Connecting, pinging and sending are scheduled on the "im" scheduler, while incoming messages and
 * state reports are posted to the main loop. Each login attempt gets a fresh identity object in
 * token, and results carrying an older token are dropped. Failures go through reportError, which
 * releases the connection and hands reconnect to a backoff retry task.
 */
package com.dorsazo.server.im

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import ashy.earl.app.App
import ashy.earl.api.ApiCallback
import ashy.earl.app.Module
import ashy.earl.retry.DeviceUtils
import ashy.earl.retry.Logger
import ashy.earl.retry.NetworkMonitor
import ashy.earl.retry.ObserverList
import ashy.earl.retry.BackoffRetryPolicy
import ashy.earl.retry.RetryTask
import ashy.earl.retry.IoUtils
import ashy.earl.task.BinaryTask
import ashy.earl.task.Scheduler
import ashy.earl.task.ScheduledTask
import ashy.earl.task.TernaryTask
import ashy.earl.task.UnaryTask
import com.dorsazo.client.ImListener
import com.dorsazo.client.ImClient.Companion as ImManagerParser
import com.dorsazo.client.MsgHandler
import com.dorsazo.data.LoginInfo
import com.dorsazo.netcore.ApiCall
import com.dorsazo.netcore.NetCore
import com.dorsazo.netcore.ApiException as NetCoreException
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.netcore.NetCoreManager
import com.dorsazo.server.report.UmengReporter
import org.json.JSONObject
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.MyXmppConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.PacketIDFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.ping.packet.Ping
import org.jivesoftware.smackx.ping.packet.Pong
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class ImManager private constructor (): Module() {
    /**
     * Starts at 1. It changes only through setStatus, which notifies listeners only when the value
     * actually differs.
     */
    private var status = 1

    private lateinit var mEnvToken: String
    private var loginInfo: LoginInfo? = null
    private val envStore = SettingsStore.getInstance()
    private val networkMonitor = NetworkMonitor.getInstance()

    private var connection: MyXmppConnection? = null
    private val mainQueue = App.mainLoop
    private val imQueue = Scheduler.create("im")

    /**
     * A new object is made for each connection attempt and compared by identity (!==). Any
     * callback, message or ping that carries an older object is ignored, so a torn-down connection
     * cannot change status or deliver messages.
     */
    private var token: Any = Any()
    private val msgHandlers = ObserverList<MsgHandler>()
    private val listeners = ObserverList<ImListener>()

    /**
     * Backoff policy for login failures. errorTask runs reconnect when a retry fires, and didLogin
     * cancels it with success once a login completes.
     */
    private val errorSignal = BackoffRetryPolicy<Throwable>()
    private val errorTask = object : RetryTask<Throwable>("im", "ImManager", "login-im", errorSignal) {
        override fun execute() {
            reconnect()
        }
    }

    /**
     * Carries the token of the ping that failed, so didPing can pass reportError the token of the
     * connection that was pinged rather than the current one.
     */
    private class PingException(val token: Any, source: Throwable) : IOException(source)
	private class PingPacket : Ping()
	/**
	 * Registered for the ping element in the urn:xmpp:ping namespace, so server pings parse as
	 * PingPacket and the packet listener in connectAndAuth can tell them apart by type.
	 */
	private class PingProvider : IQProvider {
		override fun parseIQ(parser: XmlPullParser): IQ = PingPacket()
	}

    private var pingJob: ScheduledTask? = null

    override fun declareDependencies() {
        dependsOn(NetCoreManager.getInstance())
    }

    /**
     * Sets status 2 and hands any stored login info to didReadLoginInfo, which also starts a fresh
     * fetch. It then reconnects or tears down on each network change.
     */
    override fun onInit() {
        if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ init...")
        setStatus(2)

        mEnvToken = NetCoreManager.getInstance().firstEnv.envToken
        val lgRef = envStore.typeOf(LoginInfo.serializer())
        didReadLoginInfo(envStore.get("im_login_info", lgRef), null)

        NetworkMonitor.getInstance().addListener { isUp, _, _ -> onNetworkChanged(isUp) }
    }

    /**
     * loginJob stays non-null while a connect-and-auth attempt is queued or running, and both
     * reconnect paths return early while it is set.
     */
    private var loginInfoRequest: ScheduledTask? = null
    private var loginJob: ScheduledTask? = null

    /**
     * When the network goes down and there is a live connection, the failure is reported under the
     * current token, which releases it and schedules a retry. Coming back up reconnects at once.
     */
    private fun onNetworkChanged(isUp: Boolean) {
        if (!isUp) {
            if (connection == null) return
            reportError(token, IOException("No network"))
        } else {
            reconnect()
        }
    }

    /**
     * The socket is closed here right away, and the full disconnect is queued on imQueue. Without
     * login info, nothing connects and the failure goes to the retry policy, so reconnect is tried
     * again later.
     */
    private fun reconnect() {
        if (this.loginJob != null) return
        val conn = this.connection

        if (conn != null) {
            imQueue.schedule(UnaryTask(::releaseConnection, conn))
            IoUtils.closeQuietly(conn.socket)
            this.connection = null
        }

        this.pingJob?.cancel()
        this.pingJob = null

        val addrs = this.loginInfo
        if (addrs == null) {
            errorSignal.retry2(errorTask, IOException("No login info"))
        } else {
            // The new token must exist before the login task is scheduled, because connectAndAuth
            // compares against it between steps.
            this.token = Any()   // 重新生成一个token
            this.loginJob = imQueue.schedule(BinaryTask(::connectAndAuth, token, addrs).then(::didLogin))
        }
    }

    /**
     * A stored record from a different environment token is deleted and not used. A matching
     * record connects at once, and a fresh fetch still follows in either case, so stale
     * credentials are replaced when the server returns different ones.
     */
    private fun didReadLoginInfo(lgInfo: LoginInfo?, e: Throwable?) {
        if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ didReadLoginInfo, info:$lgInfo, e:$e")
        e?.printStackTrace()

        if (lgInfo != null) {
            if (lgInfo.envToken != mEnvToken) {
                if (Logger.isLoggable("im", Log.WARN)) Logger.w("im", null, "ImManager~ fetchEnvInfo changed: ${lgInfo.envToken} -> $mEnvToken")
                envStore.remove("im_login_info")
                this.loginInfoRequest = LoginInfoFetcher().call(ApiCallback(::didGotLoginInfo),
                        App.bgLoop, ApiCall.retryPolicy)
                return
            }
            setStatus(3)
            this.loginInfo = lgInfo
            reconnectWith(lgInfo)
        }

        this.loginInfoRequest = LoginInfoFetcher().call(ApiCallback(::didGotLoginInfo),
                App.bgLoop, ApiCall.retryPolicy)
    }

    /**
     * Fetch errors are only logged. If the result equals the info already in use, nothing happens.
     * If it differs, it is stored for the next start and a new connection is made with it.
     */
    private fun didGotLoginInfo(lgInfo: LoginInfo?, e: NetCoreException?) {
        this.loginInfoRequest = null
        if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ didGotLoginInfo, info:$lgInfo, e:$e")
        if (e != null) {
            e.printStackTrace()
            return
        }
        if (lgInfo == this.loginInfo) return
        if (Logger.isLoggable("im", Log.WARN)) Logger.w("im", null, "ImManager~ didGotLoginInfo login info changed: ${this.loginInfo} -> $lgInfo")
        envStore.put("im_login_info", envStore.typeOf(LoginInfo.serializer()), lgInfo!!, null)
        setStatus(3)

        this.loginInfo = lgInfo
        // 重新连接
        reconnectWith(lgInfo)
    }

    /**
     * Like reconnect but with the given info. It also returns early while a login is in flight, so
     * info that arrives during an attempt waits for the next reconnect.
     */
    private fun reconnectWith(info: LoginInfo) {
        if (loginJob != null) return
        this.token = Any()  // 重新生成一个token

        try {
            this.connection?.socket?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val old = this.connection
        if (old != null) {
            imQueue.schedule(UnaryTask(::releaseConnection, old))
            this.connection = null
        }

        this.loginJob = imQueue.schedule(BinaryTask(::connectAndAuth, token, info).then(::didLogin))
    }

    /**
     * Clears loginJob first so later reconnects are no longer blocked. serverAddress is kept for
     * sendMsg to build bare JIDs, then status 5 is set and pinging starts.
     */
    private fun didLogin(connection: MyXmppConnection?, e: Throwable?) {
        loginJob = null
        if (e != null) return reportError(token, e)
        errorSignal.cancelRetry(errorTask, true)  // 重试任务标记为成功

        this.connection = connection!!
        this.serverAddress = connection.address
        setStatus(5)
        startPing()
    }

    /**
     * Pings only while status is 5. Any earlier ping job is cancelled so only one chain runs.
     */
    private fun startPing() {
        pingJob?.cancel()

        if (status == 5) {
            this.pingJob = imQueue.schedule(BinaryTask(::ping, token, this.connection!!).then(::didPing))
        }
    }

    /**
     * Sends presence, then a ping, and waits up to 8000 ms for a reply with the same packet ID.
     * The collector is cancelled whether or not sending throws. A missing reply counts as failure,
     * and every failure is wrapped with the token.
     */
    private fun ping(token: Any, conn: MyXmppConnection): Any {
        try {
            val start = SystemClock.uptimeMillis()
            conn.sendPacket(Presence(Presence.Type.available))

            val ping = Ping(conn.user, conn.serviceName)
            val collector = conn.createPacketCollector(PacketIDFilter(ping.packetID))
            val answer = try {
                conn.sendPacket(ping)
                collector.nextResult(8000L)
            } finally {
                collector.cancel()
            }
            if (answer == null) throw XMPPException("No ping result!")
            if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ ping succeed, use time: ${SystemClock.uptimeMillis() - start} ms")
            return token
        } catch (e: Throwable) {
            if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ ping error:$e")
            throw PingException(token, e)
        }
    }

    /**
     * On success with a current token and status 5, the next ping is queued 300000 ms (5 minutes)
     * later, so each ping starts only after the previous one returns.
     */
    private fun didPing(token: Any?, e: Throwable?) {
        if (e != null) {
            val pe = e as PingException
            return reportError(pe.token, pe.cause!!)
        }
        if (token !== this.token) return     // 过期

        this.pingJob = null
        if (status == 5) {
            val job = BinaryTask(::ping, this.token, connection!!).then(::didPing)
            this.pingJob = job
            imQueue.schedule(job, 300_000L)
        }
    }

    /**
     * Tries servers in list order. Before each one, it checks that the network is up and the token
     * is still current. A connect or login failure records the error, releases that connection and
     * moves on. If no server succeeds, the last error is thrown, or an IOException for an empty
     * list.
     */
    private fun connectAndAuth(token: Any, addr: LoginInfo): MyXmppConnection {
        mainQueue.schedule(BinaryTask(::reportState, token, 4))

        var conn: MyXmppConnection? = null
        var error: Throwable? = null
        for (serverAddr in addr.servers) {
            if (!networkMonitor.isConnected()) throw IOException("No network!")
            if (token !== this.token) throw IOException("Token mismatch: $token vs ${this.token}")

            val one = createConnection(serverAddr, token)
            if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ connecting to $serverAddr...")
            try {
                one.connect()
                if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ connected!")
            } catch (e: Throwable) {
                error = e
                if (e is XMPPException) {
                    if (Logger.isLoggable("im", Log.ERROR)) Logger.e("im", null, "ImManager~ connect $serverAddr failed: ${e.streamError}")
                } else {
                    if (Logger.isLoggable("im", Log.ERROR)) Logger.e("im", null, "ImManager~ connect $serverAddr failed: $e")
                }
                releaseConnection(one)
                continue
            }


            if (token !== this.token) {
                releaseConnection(one)
                throw IOException("Token mismatch: $token vs ${this.token}")
            }

            if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ login as ${addr.userId} - dorsazo-server...")
            try {
                // The XMPP resource depends on the running process: "dorsazo-server" in the
                // com.dorsazo.server process, "lite-player" otherwise.
                if (DeviceUtils.processName() == "com.dorsazo.server")
                    one.login(addr.userId, addr.password, "dorsazo-server")
                else
                    one.login(addr.userId, addr.password, "lite-player")
                if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ logined!")
            } catch (e: Throwable) {
                error = e
                if (Logger.isLoggable("im", Log.ERROR)) Logger.e("im", null, "ImManager~ login failed: $e")
                releaseConnection(one)
                continue
            }

            conn = one
            break
        }

        conn = conn ?: throw (error ?: IOException("connection is null!"))
        // The token is checked again after login, because a reconnect may have started while this
        // one was logging in.
        if (token !== this.token) {
            releaseConnection(conn)
            throw IOException("Token mismatch: $token vs ${this.token}")
        }

        // Reconnection is disabled in createConnection, so the reconnection callbacks throw if
        // ever reached. Close events are posted to the main loop with this connection's token.
        conn.addConnectionListener(object : ConnectionListener {
            override fun reconnectionSuccessful(): Unit = throw IllegalStateException("Reconnection Manager should not run.")
            override fun reconnectingIn(seconds: Int): Unit = throw IllegalStateException("Reconnection Manager should not run.")
            override fun reconnectionFailed(e: Exception): Unit = throw IllegalStateException("Reconnection Manager should not run.")

            override fun connectionClosedOnError(e: Exception) {
                mainQueue.schedule(BinaryTask(::reportError, token, e))
            }

            override fun connectionClosed() {
                mainQueue.schedule(BinaryTask(::reportError, token, XMPPException("connectionClosed")))
            }
        })

        // 接收消息
        conn.addPacketListener({ processIncoming(token, it) }, MessageTypeFilter(Message.Type.chat))
		// Answers server pings (parsed by PingProvider) with a Pong. A failure to reply is ignored
		// here, and the keep-alive ping in ping() detects broken connections instead.
		conn.addPacketListener({ packet ->
			val ping = packet as Ping
			if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ ping by ${ping.from}[${ping.packetID}]")
			try {
				conn?.sendPacket(Pong(ping))
			} catch (e: Throwable) {
			}
		}, { packet -> packet is PingPacket })
		ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", PingProvider())

        UmengReporter.getInstance().reportLogin(addr.userId)
        return conn
    }

    /**
     * Only messages whose body parses in ImManagerParser are counted by cmd, with "unknow" when
     * cmd is absent. Every message is forwarded to the main loop, tagged with the token of the
     * connection that received it.
     */
    private fun processIncoming(token: Any, packet: Packet) {
        val message = packet as Message
        val fromJid = message.from
        val body = message.body

        val msgObject = ImManagerParser.parseJson(body)
        if (msgObject != null) {
            UmengReporter.getInstance().reportImMessage(msgObject.optString("cmd", "unknow"))
        }

        mainQueue.schedule(TernaryTask(::processInMainThread, token, fromJid, body))
        if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ new im msg, from:$fromJid, msg:$body")
    }

    /**
     * Handlers are asked in insertion order, and the first one that returns true consumes the
     * message. endIteration is called because the return leaves the loop early. Listeners are told
     * only when no handler consumed the message.
     */
    private fun processInMainThread(token: Any, fromJid: String, body: String) {
        if (token !== this.token) return // token不匹配

        for (handler in msgHandlers) {
            if (handler.handleMsg(fromJid, body)) {
                msgHandlers.endIteration()
                return
            }
        }

        for (listener in listeners) {
            listener.onNewMsg(fromJid, body)
        }
    }

    /**
     * Each field falls back to the other when empty. For example, host "" with domain "d" connects
     * to "d" with service name "d", and domain "" with host "h" uses "h" for both. TLS is required
     * and verified against the AndroidCAStore trust store, and automatic reconnection is off, so
     * recovery is left to reportError and the retry task.
     */
    private fun createConnection(config: LoginInfo.ServerAddress, token: Any): MyXmppConnection {
        val host = if (TextUtils.isEmpty(config.host)) config.domain else config.host
        val connConfig = ConnectionConfiguration(
            host,
            config.port,
            if (TextUtils.isEmpty(config.domain)) config.host else config.domain
        )
        connConfig.setTruststoreType("AndroidCAStore")
        connConfig.setTruststorePassword(null)
        connConfig.setTruststorePath(null)

        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
        connConfig.setSASLAuthenticationEnabled(true)
        connConfig.setDebuggerEnabled(Log.isLoggable("IM", Log.DEBUG))
        connConfig.setVerifyChainEnabled(true)
        connConfig.setReconnectionAllowed(false)
        connConfig.setSendPresence(true)


        return MyXmppConnection(connConfig, token, config)
    }

    private fun setStatus(s: Int) {
        if (status != s) {
            if (Logger.isLoggable("im", Log.DEBUG)) Logger.d("im", null, "ImManager~ state changed: ${ImManagerParser.stateToString(status)} -> ${ImManagerParser.stateToString(s)}")
            status = s
            listeners.forEach { it.onStateChanged(s) }
        }
    }

    /**
     * Drops reports from old tokens. Otherwise it releases the connection, stops pinging and
     * restarts the backoff: the retry is cancelled as failed, status becomes 8 without network or
     * 7 with it, and then a retry is scheduled. The replaced case briefly sets status 6 before
     * that.
     */
    private fun reportError(token: Any, e: Throwable) {
        if (Logger.isLoggable("ImManager", Log.ERROR)) Logger.e("ImManager", e, "reportError, token:$token, mToken:${this.token}, e:$e")
        if (token !== this.token) return
        val conn = this.connection
        if (conn != null) {
            imQueue.schedule(UnaryTask(::releaseConnection, conn))
            this.connection = null
        }

        pingJob?.cancel()
        pingJob = null
        if (e is XMPPException) {
            val error = e.streamError
            // The exact server error text "Replaced by new connection" sets status 6 and makes
            // NetCoreManager fetch its login again.
            if (error != null && "Replaced by new connection" == error.code) {
                setStatus(6)
                NetCoreManager.getInstance().resetAndFetch()
            }
        }

        errorSignal.cancelRetry(errorTask, false)
        if (!networkMonitor.isConnected()) {
            setStatus(8)
        } else {
            setStatus(7)
        }

        errorSignal.retry2(errorTask, e)
    }

    /**
     * Closes the socket first so that a disconnect blocked on I/O can return, and ignores errors
     * from disconnect.
     */
    private fun releaseConnection(connection: MyXmppConnection) {
        IoUtils.closeQuietly(connection.socket)
        try {
            connection.disconnect()
        } catch (t: Throwable) {    }
    }

    fun getState() = status

    // Returns the JSON payload of a control message, or null if msg is not one.
    fun parseJsonMsg(msg: String): JSONObject? {
        // The prefix is 25 characters long, so substring(25, length - 2) keeps what lies between
        // it and the closing "]]". For example, "[@ds_control@][[##json##:{"a":1}]]" yields
        // {"a":1}. An empty or invalid payload yields null.
        if (msg.startsWith("[@ds_control@][[##json##:") && msg.endsWith("]]")) {
            val json = msg.substring(25, msg.length - 2)
            return try {
                JSONObject(json)
            } catch (e: Throwable) {
                null
            }
        }
        return null
    }

    /**
     * Injects a message as if it had been received. It uses the current token so the check in
     * processInMainThread passes, and it moves to the main loop first if called elsewhere.
     */
    fun mockImMsg(fromJid: String, msg: String) {
        if (Scheduler.current() == mainQueue) processInMainThread(token, fromJid, msg)
        else mainQueue.schedule(BinaryTask(::mockImMsg, fromJid, msg))
    }

    private var serverAddress: LoginInfo.ServerAddress? = null

    fun sendMsg(toJid: String, msg: String) {
        if (Scheduler.current() == mainQueue) {
            if (status != 5) return
            val domain = serverAddress!!.let { if (TextUtils.isEmpty(it.domain)) it.host else it.domain }

            val jid = if (toJid.indexOf('@') <= 0) {
                "$toJid@$domain"
            } else toJid

            imQueue.schedule(TernaryTask(::sendMsgImpl, jid, msg, connection!!))
        } else {
            mainQueue.schedule(BinaryTask(::sendMsg, toJid, msg))
        }
    }

    /**
     * Runs on imQueue. Send failures are only logged, and the caller is not told.
     */
    private fun sendMsgImpl(jid: String, msg: String, conn: MyXmppConnection) {
        val message = Message(jid, Message.Type.chat)
        message.addBody("", msg)
        try {
            conn.sendPacket(message)
        } catch (e: Throwable) {
            if (Logger.isLoggable("im", Log.ERROR)) Logger.e("im", null, "ImManager~ sendMsg error: $e")
        }
    }

    /**
     * Handlers and listeners are iterated on the main loop, so additions are limited to that
     * thread as well.
     */
    fun addMsgHandler(hnd: MsgHandler) {
        DeviceUtils.assertMainThread()
        msgHandlers.add(hnd)
    }

    fun addListener(lnr: ImListener) {
        DeviceUtils.assertMainThread()
        listeners.add(lnr)
    }

    /**
     * Lets connectAndAuth, running on imQueue, report status 4 through the main loop, where it is
     * ignored if that attempt has already been superseded.
     */
    private fun reportState(token: Any, st: Int) {
        if (token !== this.token) return
        setStatus(st)
    }

    companion object {
        private val SELF: ImManager by lazy {
            ImManager()
        }

        @JvmStatic
        fun getInstance() = SELF
    }

    /**
     * Builds LoginInfo from the "CS" lookup nodes, kept in lookup order, which is the order
     * connectAndAuth tries them. It uses the first environment's token, the user id as a string
     * and the chat token.
     */
    private class LoginInfoFetcher : ApiCall<LoginInfo>("get") {
        override fun doExecute(api: NetCore): LoginInfo {
            return fetch(api)
        }

        protected fun fetch(engine: NetCore): LoginInfo {
            val nodes = engine.getLookup().nodeOf("CS")
            val serverAddr = nodes.map { node -> LoginInfo.ServerAddress(node.host, node.ip, node.port) }
            val envToken = NetCoreManager.getInstance().firstEnv.envToken
            return LoginInfo(envToken,
                    engine.getUserInfo().id.toString(),
                    engine.getToken().chatToken,
                    serverAddr)
        }
    }
}
