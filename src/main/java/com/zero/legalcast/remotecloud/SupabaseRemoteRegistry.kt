/*
 * Every public call builds a path and goes through select, upsert or request to a single
 * HttpURLConnection call. The JSON answer becomes rows through toRows, and rows of the devices
 * table become CastDevice values through remoteDevice. The only shared state is the base URL and
 * key that init sets, so init must run before any call; until then url returns the bare path,
 * which URL rejects. Calls wrapped in background never throw to their caller, while
 * pendingCastRequests, castRequest and updateCastRequest block and let exceptions through.
 */
package com.zero.legalcast.remotecloud

import android.content.Context
import android.os.Build
import com.zero.legalcast.R
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.settings.CastQualitySettings
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * The cloud registry of device UIDs, app status and remote cast requests: a Supabase-style REST
 * backend at the base URL and key of the registry_url / registry_key settings. Calls run on their
 * own thread and report through their callbacks there; isRemoteQuickCastTrusted blocks.
 */
object SupabaseRemoteRegistry {
    /**
     * Volatile so that the value init writes on one thread is seen by the registry threads that
     * read it.
     */
    @Volatile
    private var baseUrl = ""

    @Volatile
    private var apiKey = ""

    fun init(context: Context) {
        // Dropping trailing slashes keeps url from doubling the slash, since every path passed to
        // it starts with one.
        baseUrl = context.getString(R.string.registry_url).trimEnd('/')
        apiKey = context.getString(R.string.registry_key)
    }

    /** "ZERO-" and the saved suffix, else a stable code made from the device id. */
    fun uidForDevice(deviceId: String, suffix: String): String {
        // A blank or whitespace-only suffix falls through to the hashed code.
        if (suffix.isNotBlank()) return "ZERO-$suffix"
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        // The first four bytes of the SHA-256 of the id's UTF-8 bytes, as eight upper-case hex
        // digits; bytes 0x0A and 0xFF give 0AFF, and a negative byte still prints as two digits.
        return "ZERO-" + digest.take(4).joinToString("") { "%02X".format(it) }
    }

    fun refreshPresence(
        deviceId: String,
        suffix: String,
        trustedDeviceIds: List<String>,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) = background(onError, "Could not publish UID") {
        // Recomputed on each refresh, so a changed suffix moves the row to the new UID.
        val uid = uidForDevice(deviceId, suffix)
        // Writes the whole presence row, including the current address and last_seen time.
        upsert("devices", presence(deviceId, uid, trustedDeviceIds))
        onSuccess("UID $uid is online.")
    }

    fun claimUid(
        deviceId: String,
        desiredSuffix: String,
        trustedDeviceIds: List<String>,
        onClaimed: (String) -> Unit,
        onError: (String) -> Unit,
    ) = background(onError, "Could not save UID") {
        val uid = uidForDevice(deviceId, desiredSuffix)
        // Only a row for a different device_id is a conflict, so claiming the UID this device
        // already holds succeeds.
        if (select("devices", "uid" to uid).any { it.getString("device_id") != deviceId }) {
            onError("$uid is already used by another device.")
        } else {
            upsert("devices", presence(deviceId, uid, trustedDeviceIds))
            onClaimed(uid)
        }
    }

    fun searchDeviceByUid(
        uid: String,
        localDeviceId: String,
        suffix: String,
        onResult: (CastDevice?) -> Unit,
        onError: (String) -> Unit,
    ) = background(onError, "Could not search UID") {
        // Searching for this device's own UID, saved or hashed, reports null as if nothing were
        // found.
        val found = if (uid.trim() == uidForDevice(localDeviceId, suffix)) {
            null
        } else {
            select("devices", "uid" to uid.trim()).firstOrNull { it.getString("device_id") != localDeviceId }
        }
        // Trust is checked with a blank UID, so only this device's id in the row's trusted_ids
        // marks it quick-castable.
        onResult(found?.let { remoteDevice(it, trusts(it, localDeviceId, "")) })
    }

    /** The devices that list this one among their trusted ids, so it may cast them at once. */
    fun fetchTrustedRemoteDevices(
        localDeviceId: String,
        onLoaded: (List<CastDevice>) -> Unit,
        onError: (String) -> Unit,
    ) = background(onError, "Could not load paired devices") {
        // PostgREST's cs. operator with the array literal {id} matches rows whose trusted_ids
        // contains this device's id.
        val rows = request("GET", "/rest/v1/devices?trusted_ids=cs.${encode("{$localDeviceId}")}").toRows()
        // This device's own row is left out, and every other match is quick-castable by
        // construction.
        onLoaded(rows.filter { it.getString("device_id") != localDeviceId }.map { remoteDevice(it, true) })
    }

    /** Takes this device off that device's trusted ids. */
    fun forgetTrustedRemoteDevice(localDeviceId: String, deviceId: String, onResult: (String) -> Unit) =
        background(onResult, "Could not remove the device") {
            val row = select("devices", "device_id" to deviceId).firstOrNull()
            // When no row exists nothing is written, yet the success text is still sent.
            if (row != null) {
                val kept = row.trustedIds().filter { it != localDeviceId }
                upsert("devices", JSONObject().put("device_id", deviceId).put("trusted_ids", JSONArray(kept)))
            }
            onResult("Remote device removed.")
        }

    /**
     * Runs on the caller's thread; any failure, from the network or the JSON, gives false. A row
     * trusts this device by its id or, when localUid is not blank, by its UID.
     */
    fun isRemoteQuickCastTrusted(localDeviceId: String, deviceId: String, localUid: String): Boolean =
        runCatching { select("devices", "device_id" to deviceId).any { trusts(it, localDeviceId, localUid) } }.getOrDefault(false)

    /**
     * The error callback is empty, so a failed refresh reports nothing and callback is not called.
     */
    fun refreshAppAvailability(
        callback: (
            enabled: Boolean,
            message: String,
            popupEnabled: Boolean,
            popupTitle: String,
            popupMessage: String,
            popupVersion: Int,
            updateRequired: Boolean,
            minimumVersionCode: Int,
            updateUrl: String,
            config: AppAvailability,
        ) -> Unit,
    ) = background({}, "Could not refresh the app status") {
        // Status lives in the row with id 1; if there is none, the callback is skipped.
        val row = select("app_status", "id" to "1").firstOrNull() ?: return@background
        // Missing columns fall back to the defaults given here, but the popup title falls back to
        // optString's empty text rather than AppAvailability's default.
        callback(
            row.optBoolean("enabled", true),
            row.optString("message"),
            row.optBoolean("popup_enabled"),
            row.optString("popup_title"),
            row.optString("popup_message"),
            row.optInt("popup_version"),
            row.optBoolean("update_required"),
            row.optInt("minimum_version_code"),
            row.optString("update_url"),
            AppAvailability(
                remoteCastEnabled = row.optBoolean("remote_cast_enabled", true),
                lanCastEnabled = row.optBoolean("lan_cast_enabled", true),
                audioCastEnabled = row.optBoolean("audio_cast_enabled", true),
                remoteControlFeatureEnabled = row.optBoolean("remote_control_enabled", true),
                defaultAdaptiveQuality = row.optBoolean("default_adaptive_quality"),
                defaultResolutionHeight = row.optInt("default_resolution_height", 720),
                defaultFramesPerSecond = row.optInt("default_frames_per_second", 30),
                sessionLimitMinutes = row.optInt("session_limit_minutes"),
                dailyLimitMinutes = row.optInt("daily_limit_minutes"),
                dailyLimitResetHours = row.optInt("daily_limit_reset_hours", 24),
                limitResetPopupEnabled = row.optBoolean("limit_reset_popup_enabled"),
                limitResetPopupTitle = row.optString("limit_reset_popup_title"),
                limitResetPopupMessage = row.optString("limit_reset_popup_message"),
                limitResetPopupVersion = row.optInt("limit_reset_popup_version"),
            ),
        )
    }

    /**
     * On failure onResult still gets a result, carrying the error text and a blank id.
     */
    fun sendRemoteCastRequest(
        targetDeviceId: String,
        targetAddress: String,
        requesterId: String,
        requesterUid: String,
        requesterName: String,
        highQuality: Boolean,
        quality: CastQualitySettings,
        onResult: (RemoteRequestSendResult) -> Unit,
    ) = background({ onResult(RemoteRequestSendResult(it, "")) }, "Could not send the remote request") {
        // The status starts as pending, which is what pendingCastRequests filters on for the
        // target device.
        val request = JSONObject()
            .put("target_device_id", targetDeviceId)
            .put("target_address", targetAddress)
            .put("requester_id", requesterId)
            .put("requester_uid", requesterUid)
            .put("requester_name", requesterName)
            .put("high_quality", highQuality)
            .put("resolution_height", quality.resolutionHeight)
            .put("frames_per_second", quality.framesPerSecond)
            .put("adaptive_quality", quality.adaptiveQuality)
            .put("low_latency", quality.lowLatency)
            .put("network_priority", quality.networkPriority)
            .put("status", "pending")
        // return=representation makes the server answer with the inserted row, whose id is read;
        // an empty answer makes first() throw, which background turns into a failed result.
        val stored = request("POST", "/rest/v1/cast_requests", request, "return=representation").toRows().first()
        onResult(RemoteRequestSendResult("Remote request sent. Waiting for the other device...", stored.getString("id")))
    }

    /** The requests addressed to this device that nobody has answered yet. Blocks. */
    fun pendingCastRequests(targetDeviceId: String): List<JSONObject> =
        request("GET", "/rest/v1/cast_requests?target_device_id=eq.${encode(targetDeviceId)}&status=eq.pending").toRows()

    /** A request's row, with its status and session descriptions; null when there is none. Blocks. */
    fun castRequest(requestId: String): JSONObject? = select("cast_requests", "id" to requestId).firstOrNull()

    /** Writes fields of a request's row. Blocks. */
    fun updateCastRequest(requestId: String, fields: JSONObject) = upsert("cast_requests", fields.put("id", requestId))

    /** One call to the registry with its key, or with the signed-in account's token where one is given. */
    internal fun request(method: String, path: String, body: Any? = null, prefer: String? = null, token: String? = null): String {
        val connection = URL(url(path)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Five seconds to connect and ten to read, so a stalled server fails the call instead
            // of holding its thread.
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("apikey", apiKey)
            // An account token, when given, replaces the key only in Authorization; the apikey
            // header always carries the key.
            connection.setRequestProperty("Authorization", "Bearer ${token ?: apiKey}")
            prefer?.let { connection.setRequestProperty("Prefer", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Success and error bodies come from different streams; a missing stream gives empty
            // text.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The thrown message holds only the status code, which background shows after its what
            // prefix.
            if (code >= 400) throw IllegalStateException("server answered $code")
            return text
        } finally {
            connection.disconnect()
        }
    }

    internal fun url(path: String): String = baseUrl + path

    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A blank body counts as no rows; a body that is not a JSON array throws.
     */
    internal fun String.toRows(): List<JSONObject> = JSONArray(ifBlank { "[]" }).let { rows -> List(rows.length()) { rows.getJSONObject(it) } }

    /**
     * Each filter becomes column=eq.value, joined with &; select("devices", "uid" to "ZERO-0AFF")
     * asks for /rest/v1/devices?uid=eq.ZERO-0AFF.
     */
    private fun select(table: String, vararg filters: Pair<String, String>): List<JSONObject> =
        request("GET", "/rest/v1/$table?" + filters.joinToString("&") { (column, value) -> "$column=eq.${encode(value)}" }).toRows()

    private fun upsert(table: String, row: JSONObject) {
        // merge-duplicates turns the insert into an upsert, so an existing row is updated instead
        // of the call failing.
        request("POST", "/rest/v1/$table", row, "resolution=merge-duplicates")
    }

    private fun presence(deviceId: String, uid: String, trustedDeviceIds: List<String>): JSONObject =
        JSONObject()
            .put("device_id", deviceId)
            .put("uid", uid)
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android device" })
            .put("platform", "Android")
            .put("address", localAddress())
            .put("trusted_ids", JSONArray(trustedDeviceIds))
            .put("last_seen", System.currentTimeMillis())

    private fun JSONObject.trustedIds(): List<String> =
        optJSONArray("trusted_ids")?.let { ids -> List(ids.length()) { ids.getString(it) } }.orEmpty()

    private fun trusts(row: JSONObject, localDeviceId: String, localUid: String): Boolean =
        row.trustedIds().any { it == localDeviceId || (localUid.isNotBlank() && it == localUid) }

    /**
     * The display name falls back to the UID, and port keeps its default of 0.
     */
    private fun remoteDevice(row: JSONObject, canQuickCast: Boolean) =
        CastDevice(
            id = row.getString("device_id"),
            name = row.optString("name").ifBlank { row.optString("uid") },
            address = row.optString("address"),
            platform = "REMOTE",
            canQuickCast = canQuickCast,
        )

    private fun localAddress(): String =
        runCatching {
            // The first IPv4 address that is not loopback, in interface order; any failure,
            // including a null interface list, or no match gives an empty address.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        }.getOrNull().orEmpty()

    /** Runs the work on its own thread; a failure reaches onError as "<what>: <reason>". */
    private fun background(onError: (String) -> Unit, what: String, work: () -> Unit) {
        // Each call gets a new thread, and callbacks run there, not on the UI thread.
        thread(name = "registry") {
            // An exception thrown inside a callback is caught here too and reported through
            // onError.
            runCatching(work).onFailure { error -> onError("$what: ${error.message ?: "the server could not be reached"}.") }
        }
    }
}
