/*
 * Keeps one process-wide FileShareManager and the peer the user chose, and passes the sharing
 * calls through to that manager. start builds the manager only on its first call; later calls only
 * swap its callbacks. Until start has run, the other methods do nothing and return null or false,
 * or, for the callback methods, report a failure right away. The chosen peer is set by choosePeer
 * and cleared by prepareForQr and disconnectSelected, and sendSelected and currentPairedPeer read
 * it.
 */
package com.zero.legalcast.sharing

import android.content.Context
import android.net.Uri

internal object ZeroFileShareRuntime {
    /**
     * Set only in start and never cleared here, so every later call uses the same manager.
     */
    private var manager: FileShareManager? = null
    /**
     * Null means no peer is chosen, and sendSelected then does nothing.
     */
    private var selectedPeer: SharePeer? = null

    fun start(
        context: Context,
        deviceId: String,
        deviceName: String,
        onPeer: (SharePeer) -> Unit,
        onPaired: (SharePeer) -> Unit,
        onDisconnected: (SharePeer) -> Unit,
        onStatus: (String) -> Unit,
        onSignal: (String) -> Unit = {},
        onRadarPeer: (ShareRadarPeer) -> Unit = {}
    ) {
        val active = manager
        // A repeated start keeps the existing manager, so any new deviceId, deviceName or context
        // passed in is ignored.
        if (active != null) {
            active.updateCallbacks(onPeer, onPaired, onDisconnected, onStatus, onSignal, onRadarPeer)
            return
        }

        // The application context outlives any Activity passed in, so the long-lived manager does
        // not hold on to that Activity.
        val safeContext = context.applicationContext
        val created = FileShareManager(
            context = safeContext,
            localId = deviceId,
            localName = deviceName,
            onPeer = onPeer,
            onPaired = onPaired,
            onDisconnected = onDisconnected,
            onStatus = onStatus,
            onSignal = onSignal,
            onRadarPeer = onRadarPeer
        )
        created.start()
        // Assigned only after start() returns, so if start() throws, manager stays null and the
        // next start tries again.
        manager = created
    }

    fun refresh() {
        manager?.refresh()
    }

    fun preparePairingPayload(fiveGhz: Boolean, onReady: (Result<String>) -> Unit) {
        val active = manager
        // The callback still runs, right away and on the caller's thread, so the caller always
        // gets an answer.
        if (active == null) {
            onReady(Result.failure(IllegalStateException("Sharing is not ready. Try Receive again.")))
            return
        }
        active.preparePairingPayload(fiveGhz, onReady)
    }

    fun prepareForQr(onReady: (Result<Unit>) -> Unit) {
        val active = manager
        if (active == null) {
            onReady(Result.failure(IllegalStateException("Sharing is not ready. Try again.")))
            return
        }
        // Clears the old choice before QR pairing, so sendSelected does nothing until a new peer
        // is chosen.
        selectedPeer = null
        active.prepareForQr(onReady)
    }

    fun checkFiveGhzSharingSupport(onReady: (Result<Unit>) -> Unit) {
        val active = manager
        if (active == null) {
            onReady(Result.failure(IllegalStateException("Sharing is not ready.")))
            return
        }
        active.checkFiveGhzSharingSupport(onReady)
    }

    fun connectPairingPayload(payload: String): SharePeer? {
        return manager?.connectPairingPayload(payload)
    }

    fun startRadarCreate() {
        manager?.startRadarCreate()
    }

    fun startRadarDiscovery() {
        manager?.startRadarDiscovery()
    }

    fun connectRadarPeer(peer: ShareRadarPeer) {
        manager?.connectRadarPeer(peer)
    }

    fun stopRadarDiscovery() {
        manager?.stopRadarDiscovery()
    }

    fun choosePeer(peer: SharePeer) {
        selectedPeer = peer
    }

    fun currentPairedPeer(): SharePeer? {
        // Passes only the chosen peer's id, or null when no peer is chosen.
        return manager?.currentPairedPeer(selectedPeer?.id)
    }

    fun sendSelected(uris: List<Uri>) {
        val peer = selectedPeer ?: return
        manager?.sendFiles(peer, uris)
    }

    fun setTransfersPaused(paused: Boolean) {
        manager?.setTransfersPaused(paused)
    }

    fun keepPairAliveForExternalPicker() {
        manager?.keepPairAliveForExternalPicker()
    }

    fun pulsePairSignalsFromService(): Boolean {
        // Comparing with true turns a missing manager (null) into false.
        return manager?.pulseControlSignalsFromService() == true
    }

    fun hasActivePairs(): Boolean {
        return manager?.hasActivePairs() == true
    }

    fun disconnectSelected() {
        // Passes selectedPeer even when it is null, then always clears the choice.
        manager?.disconnectPeer(selectedPeer)
        selectedPeer = null
    }

    fun cancelPairing() {
        manager?.cancelPairing()
    }
}
