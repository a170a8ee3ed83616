/*
 * Turns pipe-delimited transfer events into display items, and derives every label from the stored
 * fields on each read. Progress decides between finished and in-progress wording. The MIME type
 * falls back to a guess from the file extension when the reported one is blank or generic, and the
 * playable, type and icon values all build on that result.
 */
package com.zero.legalcast

import java.util.Locale

internal data class TransferUiItem(
    val id: String,
    val direction: String,
    val name: String,
    val uri: String,
    val progress: Int,
    val sizeBytes: Long = 0L,
    val bytesPerSecond: Long = 0L,
    val reportedMime: String = "",
    val createdAtMillis: Long = System.currentTimeMillis(),
) {
    /**
     * A progress of 100 or more counts as finished, and any direction other than "send" is treated
     * as receiving.
     */
    val directionLabel: String
        get() = if (progress >= 100) {
            if (direction == "send") "Sent" else "Received"
        } else {
            if (direction == "send") "Sending" else "Receiving"
        }

    /**
     * Converts bytes per second to megabits, so 2,500,000 B/s gives "20.0 Mbps". Locale.US keeps
     * the decimal point a dot.
     */
    val speedLabel: String
        get() = "${if (progress >= 100) "Avg " else ""}${"%.1f".format(Locale.US, bytesPerSecond * 8.0 / 1_000_000.0)} Mbps"

    val mime: String
        get() = reportedMime.takeUnless { it.isBlank() || it == "application/octet-stream" } ?: when {
            name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) || name.endsWith(".png", true) || name.endsWith(".webp", true) -> "image/*"
            name.endsWith(".mp4", true) || name.endsWith(".mkv", true) || name.endsWith(".mov", true) || name.endsWith(".webm", true) -> "video/*"
            name.endsWith(".apk", true) -> "application/vnd.android.package-archive"
            else -> "*/*"
        }

    val openMime: String
        get() = if (mime == "*/*") "application/octet-stream" else mime

    /**
     * Audio can only come from the reported type, because the extension fallback never produces an
     * audio type.
     */
    val isPlayable: Boolean
        get() = mime.startsWith("video") || mime.startsWith("audio")

    val isInstallable: Boolean
        get() = name.endsWith(".apk", true)

    val shortType: String
        get() = when {
            mime.startsWith("image") -> "IMG"
            mime.startsWith("video") -> "VID"
            name.endsWith(".apk", true) -> "APK"
            else -> "FILE"
        }

    val icon: String
        get() = when {
            mime.startsWith("image") -> "IMG"
            mime.startsWith("video") -> "VID"
            name.endsWith(".apk", true) -> "APK"
            else -> "FILE"
        }
}

/**
 * Reads a transfer event that FileShareManager reports through onStatus
 * (TRANSFER|id|direction|progress|sizeBytes|bytesPerSecond|mime|uri|name); null for plain status text.
 */
internal fun parseTransferEvent(message: String): TransferUiItem? {
    // The limit of 9 keeps any '|' inside the name in the final field, so "a|b.txt" stays whole.
    val fields = message.split("|", limit = 9)
    if (fields.size < 9 || fields[0] != "TRANSFER") return null
    return TransferUiItem(
        id = fields[1],
        direction = fields[2],
        name = fields[8],
        uri = fields[7],
        progress = fields[3].toIntOrNull() ?: return null,
        sizeBytes = fields[4].toLongOrNull() ?: 0L,
        bytesPerSecond = fields[5].toLongOrNull() ?: 0L,
        reportedMime = fields[6],
    )
}
