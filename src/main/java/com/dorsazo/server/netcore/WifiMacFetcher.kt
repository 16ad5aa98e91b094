/*
 * Determines the device's Wi-Fi MAC address once at module init and hands it to callers that wait
 * for it. On init it first tries a DES-encrypted copy cached in the SettingsStore, then one in the
 * system settings table reached through the shell client; if neither decrypts, it reads the
 * address from the device through ifconfig, ip link or NetworkInterface, retrying every 5000 ms
 * until a usable one appears. Results are published under the object's lock into rawMac and
 * macString and signalled through the ready condition variable, which getMacBlocking waits on. On
 * the listed models an address not yet marked stable is re-read every 5000 ms for 5 minutes: a
 * change wipes stored values and kills the process, while a steady value is marked stable and
 * saved back to both stores.
 */
package com.dorsazo.server.netcore

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ConditionVariable
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import ashy.earl.app.App
import ashy.earl.retry.DeviceUtils
import ashy.earl.app.Module
import ashy.earl.retry.Logger
import ashy.earl.task.NullaryTask
import ashy.earl.task.ScheduledTask
import ashy.earl.task.UnaryTask
import ashy.earl.magicshell.client.SettingsProvider
import ashy.earl.magicshell.client.Shell
import ashy.earl.magicshell.client.MagicShellClient as ShellClient
import com.dorsazo.data.ErrorInfo
import com.dorsazo.netcore.ApiException
import com.dorsazo.server.app.AppManager as ServerAppModule
import com.dorsazo.server.client.SettingsStore
import com.dorsazo.server.report.UmengReporter
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Singleton module reached through instance; its init waits for the app module named in
 * declareDependencies.
 */
class WifiMacFetcher private constructor() : Module() {
    /**
     * Closed until a MAC is published; the code only ever opens it, so once open every later
     * getMacBlocking call returns at once.
     */
    private val ready = ConditionVariable(false)
    private var rawMac: ByteArray? = null
    private var macString: String? = null
    /**
     * Starts true and is set only in didReadFromFile, to false unless the cached copy was marked
     * stable and is not in blockedMacs; after a device read with no cache it stays true.
     */
    private var macTrusted: Boolean = true
    /**
     * Uptime in ms when the current re-check window began; didGotNewMac keeps rescheduling while
     * less than 5 minutes have passed since it.
     */
    private var lastFetchTime = 0L
    /**
     * Handle of the latest scheduled re-check, kept so refreshMac can cancel it before opening a
     * new window.
     */
    private var pendingFetch: ScheduledTask? = null

    /**
     * Built on first use and then reused; both ciphers share the companion's DES key and IV, so a
     * value written by saveMac decrypts in fetchFromFile.
     */
    private val encryptCipher : Cipher by lazy {
        Cipher.getInstance("DES/CBC/PKCS5Padding").apply{
            init(
                Cipher.ENCRYPT_MODE, desKey,
                ivSpec
            )
        }
    }

    private val decryptCipher : Cipher by lazy {
        Cipher.getInstance("DES/CBC/PKCS5Padding").apply{
            init(
                Cipher.DECRYPT_MODE, desKey,
                ivSpec
            )
        }
    }

    override fun declareDependencies() {
        dependsOn(ServerAppModule.getInstance())
    }

    /**
     * Runs fetchFromFile as a main-loop task, then hands its result and any error to
     * didReadFromFile.
     */
    override fun onInit() {
        App.mainLoop.schedule(
            NullaryTask(::fetchFromFile)
                .then(::didReadFromFile)
        )
    }


    fun getMacBlocking(timeout: Long): String {
        // The wait's own result is ignored, so the outcome depends only on whether macString is
        // set when the lock is taken.
        ready.block(timeout)
        synchronized(this) {
            // Still unknown when the wait times out: a timeout error, as NetCore's other waits give.
            return macString ?: throw ApiException(3)
        }
    }

    private class ReadInfo(val file: String, val data: ByteArray, val stable: Boolean)
    /**
     * Tries the SettingsStore copy first, then the system settings copy; each is unpadded Base64
     * of the DES ciphertext. A copy that fails to decrypt is removed so it is not tried again, and
     * null means neither source gave data. Both results take their stable flag from the
     * SettingsStore entry, which counts as not stable when absent.
     */
    private fun fetchFromFile() : ReadInfo? {
        val settingsStore = SettingsStore.getInstance()
        val store = settingsStore.get(KEY_LAST_SEEN_MAC)
        val storeStable = settingsStore.get(KEY_STABLETIME_STABLE)
            ?: "0"
        if (store != null) {
            val rawData = Base64.decode(store, Base64.NO_PADDING or Base64.NO_WRAP)
            val decrypted = try {
                decryptCipher.doFinal(rawData)
            } catch (_: Throwable) {
                null
            }
            if (decrypted != null) {
                return ReadInfo("kv://${KEY_LAST_SEEN_MAC}", decrypted, storeStable == "1")
            } else {
                settingsStore.remove(KEY_LAST_SEEN_MAC)
            }
        }
        /**
         * The system settings table is reached through the shell client; if it does not connect
         * within 5000 ms the read returns null and didReadFromFile falls back to the device.
         */
        if (!ShellClient.getInstance().waitForConnection(5000)) {
            return null
        }
        val settings = SettingsProvider.getInstance()
        val content = settings.get(SETTINGS_SYSTEM, KEY_USER_MAGICSHELL_MAC) ?: return null
        return try {
            val rawData = Base64.decode(content, Base64.NO_PADDING or Base64.NO_WRAP)
            val decrypted = try {
                decryptCipher.doFinal(rawData)
            } catch (_: Throwable) {
                null
            }
            if (decrypted != null) {
                ReadInfo("settings://system/${KEY_USER_MAGICSHELL_MAC}", decrypted, storeStable == "1")
            } else {
                settings.remove(SETTINGS_SYSTEM, KEY_USER_MAGICSHELL_MAC)
                null
            }
        } catch (e: Throwable) {
            settings.remove(SETTINGS_SYSTEM, KEY_USER_MAGICSHELL_MAC)
            null
        }
    }

    /**
     * With cached data it publishes the MAC at once, opens ready and re-saves the data to both
     * stores; with null it starts a device read that reports to didGotRealMac.
     */
    private fun didReadFromFile(c: ReadInfo?, e: Throwable?) {
        val msg = "WifiMacFetcher~ didReadFromFile[${c?.file}]: ${c?.data?.let { formatMac(it) }}, e:$e"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, msg)
        }
        e?.printStackTrace()
        if (c != null) {
            val macString = formatMac(c.data)
            synchronized(this) {
                rawMac = c.data
                this.macString = formatMac(c.data)
                // A cached address marked stable but listed in blockedMacs is still published,
                // only flagged untrusted so the re-check below runs.
                this.macTrusted = c.stable && (macString !in blockedMacs)
            }
            // Saving runs later on the main loop, so waiters are released without waiting for
            // encryption or the shell connection.
            App.mainLoop.schedule(UnaryTask(::saveMac, c.data))
            ready.open()
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                (Logger.debug(TAG, null, "WifiMacFetcher~ inited"))
            }
            markInited()
            // On these models a mac that isn't known to be stable is re-checked for a while.
            if (Build.MODEL in specialModels && !macTrusted) {
                lastFetchTime = SystemClock.uptimeMillis()
                pendingFetch = App.mainLoop.schedule(
                    NullaryTask(::fetchFromDevice)
                        .then(::didGotNewMac),
                    5000
                )
            }
        } else {
            App.mainLoop.schedule(
                NullaryTask(::fetchFromDevice)
                    .then(::didGotRealMac)
            )
        }
    }

    /**
     * Does nothing except on specialModels; cancels any pending re-check and opens a new 5-minute
     * window whose first read runs after 5000 ms.
     */
    fun refreshMac() {
        if (Build.MODEL !in specialModels) {
            return
        }
        pendingFetch?.cancel()
        lastFetchTime = SystemClock.uptimeMillis()
        pendingFetch = App.mainLoop
            .schedule(
                NullaryTask(::fetchFromDevice)
                    .then(::didGotNewMac),
                5000
            )
    }

    /**
     * If Wi-Fi is off it is switched on and given 500 ms before reading. The three sources are
     * tried in order, the first non-null result wins, and the earlier Wi-Fi state is restored on
     * each return path.
     */
    private fun fetchFromDevice(): ByteArray? {
        val wm = App.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiEnabled = wm.isWifiEnabled
        val wifiEnabledNow = wm.isWifiEnabled
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, null, "WifiMacFetcher~ fetchFromDevice, wifi enable:$wifiEnabledNow, left count: 99")
        if (!wifiEnabledNow) {
            wm.isWifiEnabled = true
            SystemClock.sleep(500)
        }
        val ifconfigMac = fetchFromIfconfig()
        if (ifconfigMac != null) {
            wm.isWifiEnabled = wifiEnabled
            return ifconfigMac
        }
        val shellMac = fetchFromIpLink()
        if (shellMac != null) {
            wm.isWifiEnabled = wifiEnabled
            return shellMac
        }
        val interfaceMac = fetchFromNetworkInterfaces()
        wm.isWifiEnabled = wifiEnabled
        return interfaceMac
    }

    /**
     * Tries each ifconfig command in turn for the first line naming wlan0 with HWaddr; the MAC is
     * the first space-separated token that matches MAC_PATTERN once uppercased. When such a line
     * is found the method returns, with null if no token matches, without trying later commands.
     */
    private fun fetchFromIfconfig(): ByteArray? {
        for (ifconfig in arrayOf(BUSYBOX_IFCONFIG, BUSYBOX_IFCONFIG_2, IFCONFIG)) {
            val text = Shell.run(ifconfig)
            if (!text.isNullOrEmpty()) {
                for (line in text.split("\n")) {
                    if (line.contains("wlan0") && line.contains(
                            "HWaddr",
                            ignoreCase = true
                        )
                    ) {
                        var macString: String? = null
                        for (x in line.split(" ")) {
                            if (MAC_PATTERN.matcher(x.uppercase()).find()) {
                                macString = x
                                break
                            }
                        }
                        return parseMac(macString?.trim() ?: return null)
                    }
                }
            }
        }
        return null
    }

    /**
     * After a line containing wlan0: it takes the first later line with link/ether and brd; for
     * link/ether aa:bb:cc:dd:ee:ff brd ff:ff:ff:ff:ff:ff the first matching token,
     * aa:bb:cc:dd:ee:ff, is parsed.
     */
    private fun fetchFromIpLink(): ByteArray? {
        if (Logger.isLoggable("WifiMacFetcher", Log.DEBUG)) {
            Logger.debug("WifiMacFetcher", null, "fetchFromShell2..")
        }
        for (ifconfig in arrayOf(IPLINK)) {
            val text = Shell.run(ifconfig)
            if (Logger.isLoggable("WifiMacFetcher", Log.DEBUG)) {
                Logger.debug("WifiMacFetcher", null, "fetchFromShell2..: $text")
            }
            if (text.isNullOrEmpty()) {
                continue
            }
            if (Logger.isLoggable("WifiMacFetcher", Log.DEBUG))
                Logger.debug("WifiMacFetcher", null, "fetchFromShell2: $text")
            var inwlan = false
            for (line in text.split("\n")) {
                if (line.contains("wlan0:")) {
                    inwlan = true
                    continue
                }
                if (inwlan && line.contains("link/ether") && line.contains("brd")) {
                    var macString: String? = null
                    for (x in line.split(" ")) {
                        if (MAC_PATTERN.matcher(x.uppercase()).find()) {
                            macString = x
                            break
                        }
                    }
                    val found = macString ?: return null
                    if (Logger.isLoggable("WifiMacFetcher", Log.DEBUG))
                        Logger.debug("WifiMacFetcher", null, "fetchFromShell2, mac: $found")
                    return parseMac(found.trim())
                }
            }
        }
        return null
    }

    /**
     * Accepts only the 17-character colon form; each of the six hex pairs becomes one byte, so
     * aa:bb:cc:dd:ee:0f gives 0xAA through 0x0F, with values above 0x7F stored as negative bytes.
     */
    private fun parseMac(macString: String): ByteArray? {
        if (macString.length != 17) {
            return null
        }
        val ret = ByteArray(6)
        var i = 0
        for (x in macString.split(":")) {
            ret[i] = x.toInt(16).toByte()
            i ++
        }
        return ret
    }

    /**
     * Returns the hardware address of the first interface whose display name starts with wlan,
     * which may itself be null; a SocketException while listing yields null.
     */
    private fun fetchFromNetworkInterfaces(): ByteArray? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val n: NetworkInterface = en.nextElement()
                val name = n.displayName
                if (name.startsWith("wlan")) {
                    return n.hardwareAddress
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Handles device reads made when no cached copy existed. A missing address or one equal to
     * SPECIAL_NULL_MAC sets an error on NetCoreManager and, in the com.dorsazo.server process,
     * throws; in other processes it retries after 5000 ms. A usable address is published, clears
     * the error and opens ready.
     */
    private fun didGotRealMac(c: ByteArray?, e: Throwable?) {
        val msg = "WifiMacFetcher~ didGotRealMac: ${c?.let { formatMac(it) }}, e:$e"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, msg)
        }
        e?.printStackTrace()
        if (c == null) {
            NetCoreManager.getInstance().setError(ErrorInfo(1,
                "Can't read wifi mac!"))
            if (DeviceUtils.processName() == "com.dorsazo.server") {
                throw RuntimeException("Can't read real mac address!")
            }
            App.mainLoop.schedule(
                NullaryTask(::fetchFromDevice)
                    .then(::didGotRealMac),
                5000
            )
            return
        }

        val macString = formatMac(c)
        if (macString == SPECIAL_NULL_MAC) {
            NetCoreManager.getInstance().setError(ErrorInfo(2,
                "Fix mac: $macString"))
            if (DeviceUtils.processName() == "com.dorsazo.server")
                throw RuntimeException("Fix mac: $macString")

            App.mainLoop.schedule(
                NullaryTask(::fetchFromDevice)
                    .then(::didGotRealMac),
                5000
            )
            return
        }

        synchronized(this) {
            rawMac = c
            this.macString = macString
        }
        ready.open()
        NetCoreManager.getInstance().setError(ErrorInfo.NONE)

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            (Logger.debug(TAG, null, "WifiMacFetcher~ inited"))
        }
        markInited()
        // Reached only through the no-cache path, where macTrusted keeps its initial true, so the
        // else branch saves the address.
        if (Build.MODEL in specialModels && !macTrusted) {
            lastFetchTime = SystemClock.uptimeMillis()
            App.mainLoop.schedule(
                NullaryTask(::fetchFromDevice)
                    .then(::didGotNewMac),
                5000
            )
        } else {
            App.mainLoop.schedule(UnaryTask(::saveMac, c))
        }
    }

    /**
     * One step of the re-check loop. A non-empty address differing from the published one wipes
     * the SettingsStore and the system settings copy, reports the change and kills the process, so
     * the next start reads afresh. A null read just continues the loop.
     */
    private fun didGotNewMac(c: ByteArray?, e: Throwable?) {
        val msg = "WifiMacFetcher~ didGotNewMac: ${c?.let { formatMac(it) }}, e:$e"
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, null, msg)
        }
        e?.printStackTrace()
        synchronized(this) {
            if (c != null) {
                val macString = formatMac(c)
                if (macString.isNotEmpty() && macString != this.macString) {
                    val changedMsg = "WifiMacFetcher~ didGotNewMac mac changed: ${this.macString} -> $macString"
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(TAG, null, changedMsg)
                    }
                    // The mac changed: drop every stored value and restart the process.
                    SettingsStore.getInstance().clear()
                    SettingsProvider.getInstance().remove(SETTINGS_SYSTEM, KEY_USER_MAGICSHELL_MAC)
                    UmengReporter.getInstance().reportMacChanged()
                    Process.killProcess(Process.myPid())
                }
            }
        }

        // With a window started at uptime 100000, a read at 399999 reschedules, while one at
        // 400000 ends the loop.
        if (SystemClock.uptimeMillis() - lastFetchTime < 5 * 60 * 1000) {
            pendingFetch = App.mainLoop
                .schedule(
                    NullaryTask(::fetchFromDevice)
                        .then(::didGotNewMac),
                    5000
                )
        } else {
            // Setting the flag makes the next fetchFromFile mark its cached copy stable, so the
            // next start skips the re-check unless the address is in blockedMacs.
            SettingsStore.getInstance().put(KEY_STABLETIME_STABLE, "1", null)
            App.mainLoop.schedule(UnaryTask(::saveMac, rawMac ?: return))
        }
    }

    /**
     * Writes the encrypted Base64 text to the SettingsStore first, then to the system settings
     * table if the shell client connects within 5000 ms; fetchFromFile reverses these steps.
     */
    private fun saveMac(c: ByteArray) {
        val encrypted = try {
            encryptCipher.doFinal(c)
        } catch (_: Throwable) {
            null
        }
        val encoded = Base64.encodeToString(
            encrypted!!,
            Base64.NO_PADDING or Base64.NO_WRAP
        )

        SettingsStore.getInstance().put(KEY_LAST_SEEN_MAC, encoded)

        if (!ShellClient.getInstance().waitForConnection(5000)) {
            return
        }
        val settings = SettingsProvider.getInstance()
        if (Logger.isLoggable(TAG, Log.VERBOSE)) {
            Logger.verbose(TAG, null, "WifiMacFetcher~ saveMac to settings://system/${KEY_USER_MAGICSHELL_MAC}: $encoded")
        }
        settings.put(SETTINGS_SYSTEM, KEY_USER_MAGICSHELL_MAC, encoded)
    }

    /**
     * Reads only the first six bytes and returns lowercase colon form, so bytes
     * 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F give 0a:1b:2c:3d:4e:5f, the form compared with
     * SPECIAL_NULL_MAC and blockedMacs.
     */
    private fun formatMac(data: ByteArray): String {
        return String.format(
            Locale.CHINA,
            "%02X:%02X:%02X:%02X:%02X:%02X",
            data[0], data[1], data[2], data[3], data[4], data[5]
        ).lowercase()
    }

    companion object {
        /**
         * Built lazily on first access through instance.
         */
        private val SELF: WifiMacFetcher by lazy { WifiMacFetcher() }

        private val desKey = SecretKeySpec("KEY_HERE".toByteArray(), "DES")
        private val ivSpec = IvParameterSpec("IV__HERE".toByteArray())
        val instance: WifiMacFetcher get() = SELF

        private const val KEY_LAST_SEEN_MAC = "macfetcher_dorsazo_mac"
        private const val KEY_USER_MAGICSHELL_MAC = "dorsazo_mac"
        private const val KEY_STABLETIME_STABLE = "macfetcher_mac_stable"

        // Settings table id of the system table.
        private const val SETTINGS_SYSTEM = 1

        private const val TAG = "netcore"

        private const val BUSYBOX_IFCONFIG = "busybox1.11 ifconfig"
        private const val BUSYBOX_IFCONFIG_2 = "busybox ifconfig"
        private const val IFCONFIG = "ifconfig"
        private const val IPLINK = "ip link"

        private const val SPECIAL_NULL_MAC = "02:00:00:00:00:00"
        /**
         * Anchored, so a token matches only when it is exactly six uppercase hex pairs; callers
         * uppercase tokens before matching, while parseMac gets the original case.
         */
        private val MAC_PATTERN = Pattern.compile("^[A-F0-9]{2}(:[A-F0-9]{2}){5}$")

        private val specialModels = arrayOf("dorsazo-ms358-01", "dorsazo-ms358-bar-01")
        private val blockedMacs = arrayOf("38:01:46:a9:89:df")
    }
}
