// Stand-in for the backend's IM (XMPP) server, the "CS" node: Apache Vysper on 127.0.0.1 with STARTTLS required,
// a self-signed certificate for `domain` made at start with the JDK's keytool, and in-memory chat accounts.
package backend

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder
import org.apache.mina.filter.codec.ProtocolCodecFilter
import org.apache.mina.transport.socket.nio.NioSocketAcceptor
import org.apache.vysper.mina.StanzaLoggingFilter
import org.apache.vysper.mina.XmppIoHandlerAdapter
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry
import org.apache.vysper.xmpp.addressing.EntityImpl
import org.apache.vysper.xmpp.authorization.AccountManagement
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext
import org.apache.vysper.xmpp.server.Endpoint
import org.apache.vysper.xmpp.server.ServerRuntimeContext
import org.apache.vysper.xmpp.server.SessionContext
import org.apache.vysper.xmpp.server.XMPPServer
import org.apache.vysper.xmpp.stanza.MessageStanzaType
import org.apache.vysper.xmpp.stanza.StanzaBuilder
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class XmppServer(val domain: String, port: Int) {
    private val endpoint = LoopbackEndpoint(port)
    /** The port it listens on (a free one when built with 0), once started. */
    val port get() = endpoint.port

    private val storage = MemoryStorageProviderRegistry()
    private val accounts = storage.retrieve(AccountManagement::class.java) as AccountManagement
    private val server = XMPPServer(domain)

    fun start() {
        // MINA 2.0's TLS filter, which Vysper 0.7 uses, is kept to TLS 1.2.
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2")
        val keystore = File.createTempFile("xmpp", ".jks").apply { delete(); deleteOnExit() }
        val password = java.util.UUID.randomUUID().toString()
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-keystore", keystore.path, "-storetype", "JKS", "-storepass", password, "-keypass", password,
            "-alias", domain, "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=$domain")
            .redirectErrorStream(true).start()
        keytool.inputStream.readBytes()
        check(keytool.waitFor() == 0) { "keytool failed" }
        server.setStorageProviderRegistry(storage)
        server.setTLSCertificateInfo(keystore, password)
        server.addEndpoint(endpoint)
        server.start()
        // The JDK's TLS, whatever provider the JVM puts first: MINA 2.0's TLS filter spins on another provider's
        // engine (such as the Conscrypt of a Robolectric test), holding the session lock that stop() needs.
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply {
            init(KeyStore.getInstance("JKS").apply { keystore.inputStream().use { load(it, password.toCharArray()) } },
                password.toCharArray())
        }
        (server.serverRuntimeContext as DefaultServerRuntimeContext).setTlsContextFactory {
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        }
        server.addModule(XmppPingModule())
    }

    fun stop() = server.stop()

    /** Creates the chat account `user@domain`, or sets its password. */
    fun setAccount(user: String, password: String) {
        val jid = EntityImpl.parse("$user@$domain")
        if (accounts.verifyAccountExists(jid)) accounts.changePassword(jid, password) else accounts.addUser(jid, password)
    }

    /**
     * Sends a chat message from admin@domain to every connection of `user`; a user signed in but not yet
     * available (its presence still on the way) is waited for up to 5 s, as offline storage would hand it on.
     */
    fun sendChat(user: String, body: String) {
        val to = EntityImpl.parse("$user@$domain")
        val end = System.currentTimeMillis() + 5000
        while (server.serverRuntimeContext.resourceRegistry.getAvailableResources(to).isEmpty() &&
            System.currentTimeMillis() < end) Thread.sleep(20)
        val msg = StanzaBuilder.createMessageStanza(EntityImpl.parse("admin@$domain"), to, MessageStanzaType.CHAT, null, body)
        server.serverRuntimeContext.stanzaRelay.relay(to, msg.build(), IgnoreFailureStrategy())
    }

    /** Ends every session of `user`, as a server that drops its clients. */
    fun drop(user: String) {
        server.serverRuntimeContext.resourceRegistry.getSessions(EntityImpl.parse("$user@$domain"))
            .forEach { it.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT) }
    }

    /** Vysper's TCPEndpoint, bound to 127.0.0.1 only. */
    private class LoopbackEndpoint(var port: Int) : Endpoint {
        private lateinit var context: ServerRuntimeContext
        private val acceptor = NioSocketAcceptor()

        override fun setServerRuntimeContext(ctx: ServerRuntimeContext) {
            context = ctx
        }

        override fun start() {
            acceptor.filterChainBuilder = DefaultIoFilterChainBuilder().apply {
                addLast("xmppCodec", ProtocolCodecFilter(XMPPProtocolCodecFactory()))
                addLast("loggingFilter", StanzaLoggingFilter())
            }
            acceptor.handler = XmppIoHandlerAdapter().apply { setServerRuntimeContext(context) }
            acceptor.isReuseAddress = true
            acceptor.bind(InetSocketAddress("127.0.0.1", port))
            port = acceptor.localAddress.port
        }

        override fun stop() {
            acceptor.unbind()
            acceptor.dispose()
        }
    }
}
