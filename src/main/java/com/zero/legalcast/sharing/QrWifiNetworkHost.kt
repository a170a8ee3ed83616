/*
 * Builds and tears down a temporary Wi-Fi network for the sharing QR code, and clears that network
 * before joining another one. On Android 10 and newer it creates a Wi-Fi Direct group; on older
 * versions it starts a local-only hotspot. Public calls hop to the main looper, take a new
 * generation number and enqueue one operation. The queue runs that operation only after the
 * previous one calls advance. Each asynchronous step checks its generation, so a newer request
 * makes older work skip its result while still letting the queue move on. The state shared by
 * these steps is the prepared network, the group-ownership flag and the hotspot reservation.
 */
package com.zero.legalcast.sharing

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.ArrayDeque
import java.util.UUID

/**
 * Creates the temporary local network encoded by the sharing QR code.
 *
 * Each prepare, join and stop request is assigned a new generation; results of
 * an older generation are not delivered. Pending operations run one at a time,
 * so each one starts only after the previous one has completed.
 */
internal class QrWifiNetworkHost(
    context: Context,
    private val manager: WifiP2pManager?,
    private val channel: WifiP2pManager.Channel?,
) {
    /**
     * Used for the Wi-Fi-enabled check, the connected frequency, scan results and the legacy
     * local-only hotspot.
     */
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * All state changes and retry delays run on the main looper through this handler, which onMain
     * also uses to marshal public calls.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pending operations in FIFO order; only the head runs, and it must eventually call advance so
     * the next one can start.
     */
    private val operations = ArrayDeque<() -> Unit>()
    /**
     * True from the moment runNext starts an operation until advance clears it.
     */
    private var busy = false
    /**
     * Bumped by every public request; a captured request that no longer equals it is stale and
     * skips its callback.
     */
    private var generation: Long = 0
    /**
     * Kept so a later prepare for the same band can reuse the network instead of rebuilding it;
     * release and runPrepareToJoin clear it.
     */
    private var preparedNetwork: QrWifiNetwork? = null
    /**
     * Set once createGroup succeeds, and cleared only after a removeGroup succeeds or group info
     * reports no group. While it is set, release removes the group.
     */
    private var ownsGroup = false
    private var legacyReservation: WifiManager.LocalOnlyHotspotReservation? = null

    /**
     * The generation is taken on the main thread before queuing, so a later call already makes
     * this request stale while it waits in the queue.
     */
    fun prepare(fiveGhz: Boolean, onReady: (Result<QrWifiNetwork>) -> Unit) = onMain {
        val request = ++generation
        enqueue { runPrepare(request, fiveGhz, onReady) }
    }

    private fun runPrepare(
        request: Long,
        fiveGhz: Boolean,
        onReady: (Result<QrWifiNetwork>) -> Unit,
    ) {
        // A stale request finishes without calling onReady but still calls advance, or the queue
        // would stay busy forever.
        if (request != generation) {
            advance()
            return
        }
        // A failing Wi-Fi state query is treated the same as Wi-Fi being off.
        if (!runCatching { wifi.isWifiEnabled }.getOrDefault(false)) {
            fail(request, onReady, "Turn on Wi-Fi before creating a sharing QR.")
            return
        }
        // Choosing a band needs the Wi-Fi Direct group path, and this class only uses that path
        // from Android 10 (Q) onward.
        if (fiveGhz && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            fail(request, onReady, "Selecting 5 GHz requires Android 10 or newer.")
            return
        }
        // Reuse happens only for a group this instance still owns whose frequency lies in the
        // requested band. A hotspot network stores frequency 0, so it never passes this check.
        preparedNetwork
            ?.takeIf { ownsGroup && it.frequencyMhz.inGhzBand(fiveGhz) }
            ?.let {
                complete(request, onReady, Result.success(it))
                return
            }
        // Any previous network is torn down first, so at most one network is held at a time.
        release { createPreparedNetwork(request, fiveGhz, onReady) }
    }

    /**
     * Delivers the result only for the current generation, and always calls advance in finally,
     * even if onReady throws.
     */
    private fun <T> complete(
        request: Long,
        onReady: (Result<T>) -> Unit,
        result: Result<T>,
    ) {
        try {
            if (request == generation) onReady(result)
        } finally {
            advance()
        }
    }

    /**
     * Releases whatever was set up before reporting, so a failed prepare leaves no group or
     * reservation behind.
     */
    private fun <T> fail(
        request: Long,
        onReady: (Result<T>) -> Unit,
        message: String,
    ) {
        release {
            complete(request, onReady, Result.failure(IllegalStateException(message)))
        }
    }

    /**
     * Every join failure reports the same message and does not release anything.
     */
    private fun failJoin(
        request: Long,
        onReady: (Result<Unit>) -> Unit,
    ) {
        complete(
            request,
            onReady,
            Result.failure(IllegalStateException("Could not close the previous Receive network. Close it and scan again.")),
        )
    }

    private fun createPreparedNetwork(
        request: Long,
        fiveGhz: Boolean,
        onReady: (Result<QrWifiNetwork>) -> Unit,
    ) {
        if (request != generation) {
            advance()
            return
        }
        // Before Android 10 the local-only hotspot is used, and its credentials come from the
        // system rather than from this class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            prepareLegacy(request) { complete(request, onReady, it) }
            return
        }
        val host = manager
        val activeChannel = channel
        if (host == null || activeChannel == null) {
            fail(request, onReady, "Wi-Fi Direct is not available on this phone.")
            return
        }

        val band = if (fiveGhz) "" else ""
        // The name is "DIRECT-QR-" plus the first 8 characters of a random UUID. runPrepareToJoin
        // uses that prefix to recognize these groups.
        val networkName = "DIRECT-QR-" + UUID.randomUUID().toString().take(8)
        // A UUID without dashes has 32 hex characters; the first 20 are kept as the passphrase.
        val passphrase = UUID.randomUUID().toString().replace("-", "").take(20)
        // For 5 GHz the candidates run in this order: the connected frequency, scan results from
        // strongest signal down, then 5745 and 5180. Only listed channels survive, duplicates go,
        // and at most 6 are kept. For example, connected 5745 with scans [2412, 5180] gives [5745,
        // 5180].
        val candidateFrequencies = if (fiveGhz) {
            // An unreadable or unknown frequency defaults to 0, which the channel filter then
            // drops.
            val connected = runCatching { wifi.connectionInfo.frequency }.getOrDefault(0)
            val scanned = runCatching {
                wifi.scanResults
                    .sortedByDescending { it.level }
                    .map { it.frequency }
            }.getOrDefault(emptyList())
            val common5GhzChannels = setOf(5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805, 5825)
            (listOf(connected) + scanned + listOf(5745, 5180))
                .filter { it in common5GhzChannels }
                .distinct()
                .take(6)
        } else {
            emptyList()
        }

        // Group info is checked first because an existing group must be removed before a new one
        // can be created.
        runCatching {
            host.requestGroupInfo(activeChannel) { existing ->
                onExistingGroupChecked(
                    request = request,
                    networkName = networkName,
                    passphrase = passphrase,
                    band = band,
                    manager = host,
                    channel = activeChannel,
                    candidateFrequencies = candidateFrequencies,
                    fiveGhz = fiveGhz,
                    onReady = onReady,
                    group = existing,
                )
            }
        }.onFailure {
            fail(request, onReady, "Could not prepare Wi-Fi Direct. Check nearby-device permissions.")
        }
    }

    /**
     * Polls group info until the created group can be verified; onGroupRead schedules each further
     * attempt.
     */
    private fun readGroup(
        request: Long,
        networkName: String,
        band: String,
        fiveGhz: Boolean,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        onReady: (Result<QrWifiNetwork>) -> Unit,
        attempt: Int,
    ) {
        if (request != generation) {
            advance()
            return
        }
        runCatching {
            manager.requestGroupInfo(channel) { group ->
                onGroupRead(
                    request, networkName, band, fiveGhz, manager, channel,
                    onReady, attempt, group,
                )
            }
        }.onFailure {
            fail(request, onReady, "Could not read the $band network. Check Wi-Fi and nearby-device permissions.")
        }
    }

    private fun onGroupRead(
        request: Long,
        networkName: String,
        band: String,
        fiveGhz: Boolean,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        onReady: (Result<QrWifiNetwork>) -> Unit,
        attempt: Int,
        group: WifiP2pGroup?,
    ) {
        if (request != generation) {
            advance()
            return
        }
        // A missing group yields frequency 0 and an empty address, and neither passes the checks
        // below.
        val frequency = group?.frequency ?: 0
        // Takes the first non-loopback IPv4 address on the group's interface; any lookup error
        // gives an empty address.
        val address = runCatching {
            group?.`interface`?.let(NetworkInterface::getByName)
                ?.inetAddresses
                ?.asSequence()
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        }.getOrNull().orEmpty()
        val matchesBand =
            if (fiveGhz) frequency in 4900..5895 else frequency in 2400..2500
        // The group is published only when this phone owns it, it has the name just requested, its
        // frequency is in the requested band, and it has an address and a passphrase.
        if (
            group?.isGroupOwner == true &&
            group.networkName == networkName &&
            matchesBand &&
            address.isNotBlank() &&
            !group.passphrase.isNullOrBlank()
        ) {
            QrWifiNetwork(
                ssid = networkName,
                password = group.passphrase.orEmpty(),
                hostAddress = address,
                band = band,
                frequencyMhz = frequency,
            ).also {
                preparedNetwork = it
                complete(request, onReady, Result.success(it))
            }
            return
        }
        // Attempts 0 through 30 give up to 31 reads 250 ms apart, roughly 7.5 seconds before
        // giving up.
        if (attempt < 30) {
            handler.postDelayed({
                readGroup(request, networkName, band, fiveGhz, manager, channel, onReady, attempt + 1)
            }, 250L)
        } else {
            fail(request, onReady, "Could not verify a $band sharing network. No QR was created. Try again or choose another band.")
        }
    }

    /**
     * The first call uses frequencyIndex -1 to request the whole band. Each later 5 GHz retry pins
     * the next candidate frequency.
     */
    private fun createGroup(
        request: Long,
        networkName: String,
        passphrase: String,
        band: String,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        candidateFrequencies: List<Int>,
        fiveGhz: Boolean,
        onReady: (Result<QrWifiNetwork>) -> Unit,
        frequencyIndex: Int = -1,
    ) {
        if (request != generation) {
            advance()
            return
        }
        runCatching {
            val builder = WifiP2pConfig.Builder()
                .setNetworkName(networkName)
                .setPassphrase(passphrase)
            if (frequencyIndex >= 0) {
                builder.setGroupOperatingFrequency(candidateFrequencies[frequencyIndex])
            } else {
                builder.setGroupOperatingBand(
                    if (fiveGhz) WifiP2pConfig.GROUP_OWNER_BAND_5GHZ
                    else WifiP2pConfig.GROUP_OWNER_BAND_2GHZ
                )
            }
            val config = builder
                .enablePersistentMode(false)
                .build()
            manager.createGroup(channel, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // Ownership is recorded before verification, so a failed verification still
                    // lets release remove the group.
                    ownsGroup = true
                    readGroup(request, networkName, band, fiveGhz, manager, channel, onReady, 0)
                }

                override fun onFailure(reason: Int) {
                    // Only a generic ERROR on 5 GHz moves on to the next candidate. With 2
                    // candidates the tries go band, index 0, index 1, and then this method fails.
                    if (
                        fiveGhz &&
                        reason == WifiP2pManager.ERROR &&
                        frequencyIndex + 1 < candidateFrequencies.size
                    ) {
                        // Retry with the next 5 GHz candidate channel.
                        handler.postDelayed({
                            createGroup(
                                request, networkName, passphrase, band, manager,
                                channel, candidateFrequencies, fiveGhz, onReady,
                                frequencyIndex + 1,
                            )
                        }, 250L)
                        return
                    }
                    val message = when (reason) {
                        WifiP2pManager.P2P_UNSUPPORTED -> "Wi-Fi Direct is not supported by this phone."
                        WifiP2pManager.BUSY -> "Wi-Fi Direct is busy. Close other hotspot or sharing sessions and try again."
                        else -> "Android could not create a $band network (error $reason). Try again or choose another band."
                    }
                    fail(request, onReady, message)
                }
            })
        }.onFailure {
            fail(request, onReady, "Could not request $band. Check Wi-Fi, Location and nearby-device permissions.")
        }
    }

    /**
     * Removes any existing group, including one this instance did not create, before creating the
     * new group.
     */
    private fun onExistingGroupChecked(
        request: Long,
        networkName: String,
        passphrase: String,
        band: String,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        candidateFrequencies: List<Int>,
        fiveGhz: Boolean,
        onReady: (Result<QrWifiNetwork>) -> Unit,
        group: WifiP2pGroup?,
    ) {
        if (group == null) {
            createGroup(request, networkName, passphrase, band, manager, channel, candidateFrequencies, fiveGhz, onReady)
            return
        }
        runCatching {
            manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    createGroup(request, networkName, passphrase, band, manager, channel, candidateFrequencies, fiveGhz, onReady)
                }

                override fun onFailure(reason: Int) {
                    fail(request, onReady, "Could not close the previous Wi-Fi Direct group (error $reason). Try Receive again.")
                }
            })
        }.onFailure {
            fail(request, onReady, "Could not close the previous Wi-Fi Direct group. Check nearby-device permissions.")
        }
    }

    /**
     * Bumping the generation makes queued and in-flight prepare and join requests stale, so their
     * callbacks are skipped. The queued stop then releases the network, and onStopped runs with
     * advance in finally.
     */
    fun stop(onStopped: () -> Unit = {}) = onMain {
        ++generation
        enqueue {
            release {
                try {
                    onStopped()
                } finally {
                    advance()
                }
            }
        }
    }

    /**
     * With releaseCurrentGroup false, an existing group is removed only if this instance owns it
     * or it looks like a QR sharing group that this phone owns.
     */
    fun prepareToJoin(
        releaseCurrentGroup: Boolean = false,
        onReady: (Result<Unit>) -> Unit,
    ) = onMain {
        val request = ++generation
        enqueue { runPrepareToJoin(request, releaseCurrentGroup, onReady) }
    }

    private fun runPrepareToJoin(
        request: Long,
        releaseCurrentGroup: Boolean,
        onReady: (Result<Unit>) -> Unit,
    ) {
        if (request != generation) {
            advance()
            return
        }
        // Closes the hotspot reservation and clears the prepared network here, without removing a
        // group; the group is handled further down.
        runCatching { legacyReservation?.close() }
        legacyReservation = null
        preparedNetwork = null
        val host = manager
        val activeChannel = channel
        // Without Wi-Fi Direct there is no group left to clear, so joining can go ahead at once.
        if (host == null || activeChannel == null) {
            complete(request, onReady, Result.success(Unit))
            return
        }
        runCatching {
            host.requestGroupInfo(activeChannel) { group ->
                if (group == null) {
                    ownsGroup = false
                    complete(request, onReady, Result.success(Unit))
                    return@requestGroupInfo
                }
                // A foreign group is left untouched and reported as a failure rather than removed.
                if (!ownsGroup && !releaseCurrentGroup) {
                    val isQrNetwork = group.isGroupOwner &&
                        group.networkName.orEmpty().startsWith("DIRECT-QR-")
                    if (!isQrNetwork) {
                        failJoin(request, onReady)
                        return@requestGroupInfo
                    }
                }
                // The interface name is captured before removal so awaitRelease can wait for its
                // IPv4 address to disappear.
                val previousInterface = group.`interface`
                host.removeGroup(activeChannel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        awaitRelease(request, host, activeChannel, previousInterface, onReady, 0)
                    }

                    override fun onFailure(reason: Int) {
                        failJoin(request, onReady)
                    }
                })
            }
        }.onFailure {
            failJoin(request, onReady)
        }
    }

    /**
     * Polls every 100 ms, up to 31 checks (roughly 3 seconds), until group info reports no group
     * and the old interface has no IPv4 address.
     */
    private fun awaitRelease(
        request: Long,
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        previousInterface: String?,
        onReady: (Result<Unit>) -> Unit,
        attempt: Int,
    ) {
        if (request != generation) {
            advance()
            return
        }
        runCatching {
            manager.requestGroupInfo(channel) { group ->
                val interfaceStillBound = runCatching {
                    // A null interface name, or an error during the lookup, counts as already
                    // unbound.
                    previousInterface != null && NetworkInterface.getByName(previousInterface)
                        ?.inetAddresses
                        ?.asSequence()
                        ?.any { it is Inet4Address && !it.isLoopbackAddress } == true
                }.getOrDefault(false)
                if (group == null && !interfaceStillBound) {
                    ownsGroup = false
                    complete(request, onReady, Result.success(Unit))
                } else if (attempt < 30) {
                    // Wait until both the group and the previous interface address are gone.
                    handler.postDelayed({
                        awaitRelease(request, manager, channel, previousInterface, onReady, attempt + 1)
                    }, 100L)
                } else {
                    failJoin(request, onReady)
                }
            }
        }.onFailure {
            failJoin(request, onReady)
        }
    }

    /**
     * Runs the action at once on the main looper, and otherwise posts it, so shared state is only
     * touched from that thread.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == handler.looper) action() else handler.post(action)
    }

    /**
     * Passing the handler makes the hotspot callbacks run on the main looper. Every branch ends in
     * onComplete, which createPreparedNetwork routes into complete.
     */
    private fun prepareLegacy(
        request: Long,
        onComplete: (Result<QrWifiNetwork>) -> Unit,
    ) {
        runCatching {
            wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                    // The reservation is stored before the stale check, so a later release or join
                    // can still close it.
                    legacyReservation = reservation
                    if (request != generation) {
                        advance()
                        return
                    }
                    @Suppress("DEPRECATION")
                    val config = reservation.wifiConfiguration
                    val network = config?.SSID?.trim(*charArrayOf()).orEmpty()
                    val password = config?.preSharedKey?.trim(*charArrayOf()).orEmpty()
                    // A WPA2 passphrase needs at least 8 characters; anything shorter cannot make
                    // a usable QR.
                    if (network.isNotBlank() && password.length >= 8) {
                        QrWifiNetwork(
                            ssid = network,
                            password = password,
                            hostAddress = "",
                            band = "System default",
                            frequencyMhz = 0,
                        ).also {
                            preparedNetwork = it
                            onComplete(Result.success(it))
                        }
                    } else {
                        // The unusable hotspot is closed before the failure is reported.
                        release {
                            onComplete(Result.failure(IllegalStateException("Wi-Fi started without QR credentials. Try Receive again.")))
                        }
                    }
                }

                override fun onFailed(reason: Int) {
                    onComplete(Result.failure(IllegalStateException("Could not start local Wi-Fi (error $reason). Try Receive again.")))
                }
            }, handler)
        }.onFailure {
            onComplete(Result.failure(IllegalStateException("Could not start local Wi-Fi. Check Wi-Fi and Location permissions.")))
        }
    }

    /**
     * Clears the reservation and the prepared network at once. The group is removed only when this
     * instance owns it. done runs in every case, including removal failure, where ownsGroup stays
     * true.
     */
    private fun release(done: () -> Unit) {
        val activeManager = manager
        val activeChannel = channel
        runCatching { legacyReservation?.close() }
        legacyReservation = null
        preparedNetwork = null
        if (ownsGroup && activeManager != null && activeChannel != null) {
            runCatching {
                activeManager.removeGroup(activeChannel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        ownsGroup = false
                        done()
                    }

                    override fun onFailure(reason: Int) = done()
                })
            }.onFailure { done() }
        } else {
            done()
        }
    }

    /**
     * Starts the operation right away when the queue is idle; otherwise it waits for advance.
     */
    private fun enqueue(operation: () -> Unit) {
        operations += operation
        if (!busy) runNext()
    }

    private fun advance() {
        busy = false
        runNext()
    }

    private fun runNext() {
        // Returns without doing anything while an operation is running, so each operation starts
        // only after the one before it has finished.
        if (busy || operations.isEmpty()) return
        busy = true
        operations.removeFirst()()
    }

    /**
     * Uses the same band ranges as onGroupRead: 4900–5895 MHz for 5 GHz and 2400–2500 MHz
     * otherwise.
     */
    private fun Int.inGhzBand(fiveGhz: Boolean): Boolean =
        if (fiveGhz) this in 4900..5895 else this in 2400..2500
}
