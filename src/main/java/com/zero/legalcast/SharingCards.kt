/*
 * Builds the direct-sharing screens: the mode buttons, the paired dashboard, the pairing QR, the
 * pairing progress, the nearby-peer radar and the transfer-history rows. These functions keep
 * almost no state of their own. They display the values passed in and report taps through their
 * callbacks. Besides that, the pairing QR is drawn here with ZXing, and the history rows open,
 * install or delete a finished file through TransferFileActions. isSharePairingStatus lets a
 * caller decide from the status text alone whether to show PremiumPairingProgressDialog.
 */
package com.zero.legalcast

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zero.legalcast.sharing.SharePeer
import com.zero.legalcast.sharing.ShareRadarPeer
import com.zero.legalcast.sharing.TransferFileActions
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroCyan
import com.zero.legalcast.ui.zeroEmerald
import com.zero.legalcast.ui.zeroMint

/** One of the two sharing modes' big buttons. */
@Composable
internal fun ShareModeCard(
    title: String,
    subtitle: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // clickable comes after background and before padding, so the whole tinted rounded area,
    // padding included, responds to taps.
    Column(
        modifier = modifier
            .background(color.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The paired peer, the four send actions and the control signal's last times. */
@Composable
internal fun PairedSharingDashboard(
    peer: SharePeer,
    onSendFiles: () -> Unit,
    onSendImages: () -> Unit,
    onSendVideos: () -> Unit,
    onSendApps: () -> Unit,
    onDisconnect: () -> Unit,
    signalSentAt: Long,
    signalReceivedAt: Long,
) {
    // The dashboard is emitted straight into the caller's layout, without a card of its own.
    SectionEyebrow("Paired", zeroEmerald)
    Text(peer.name, style = MaterialTheme.typography.titleLarge)
    Text(peer.endpointLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ShareModeCard("Files", "Any type", zeroCyan, Modifier.weight(1f), onSendFiles)
        ShareModeCard("Photos", "Images", zeroEmerald, Modifier.weight(1f), onSendImages)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ShareModeCard("Videos", "Video", zeroEmerald, Modifier.weight(1f), onSendVideos)
        ShareModeCard("Apps", "APK", zeroCyan, Modifier.weight(1f), onSendApps)
    }
    // The "No control signal yet." line shows only when both times are 0. If just one is 0, that
    // one reads "never".
    Text(
        if (signalSentAt == 0L && signalReceivedAt == 0L) {
            "No control signal yet."
        } else {
            "Signal sent ${ageText(signalSentAt)}, received ${ageText(signalReceivedAt)}."
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) { Text("Disconnect") }
}

/**
 * Gives whole seconds since a timestamp in milliseconds; for example, 4,500 ms ago becomes 4500 /
 * 1000 = 4, so "4 s ago". A time in the future is clamped to 0, and a time of 0 gives "never".
 */
private fun ageText(at: Long): String =
    if (at == 0L) "never" else "${((System.currentTimeMillis() - at) / 1000L).coerceAtLeast(0L)} s ago"

/** The receive QR the other phone scans. */
@Composable
internal fun PairingQrDialogContent(payload: String, onCancel: () -> Unit) {
    // The bitmap is rebuilt only when the payload changes, not on every recomposition.
    val qr = remember(payload) { qrBitmap(payload) }
    GlowPanel(Modifier.padding(24.dp), zeroCyan) {
        SectionEyebrow("Scan to pair", zeroCyan)
        Image(qr.asImageBitmap(), contentDescription = "Sharing QR", modifier = Modifier.size(260.dp))
        Text("Open Zero Cast on the other phone, tap Send and scan this code.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
    }
}

private fun qrBitmap(payload: String): Bitmap {
    // The matrix is asked to be 512 by 512. Its own width and height are used below, so the pixel
    // array always matches what was returned.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 512, 512)
    // The pixels are laid out row by row. Index i maps to x = i % width and y = i / width; with
    // width 512, index 1030 is x 6, y 2. Set cells become black and all others white.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/** Whether a sharing status tells of a pairing still under way ("..."), not of one that failed. */
internal fun isSharePairingStatus(status: String): Boolean =
    status.endsWith("...") && (status.contains("pairing", ignoreCase = true) || status.startsWith("Connecting", ignoreCase = true))

@Composable
internal fun PremiumPairingProgressDialog(status: String) {
    // The empty onDismissRequest means back presses and outside taps do not close the dialog. It
    // stays until the caller stops showing it.
    Dialog(onDismissRequest = {}) {
        GlowPanel(color = zeroEmerald) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
                Text(status)
            }
        }
    }
}

/** Nearby local P2P groups; choosing one joins it. */
@Composable
internal fun LocalP2pRadarDialog(
    peers: List<ShareRadarPeer>,
    onConnect: (ShareRadarPeer) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both a dismiss request and the "Stop" button call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nearby local P2P") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While the list is empty, only the searching text shows. Once any peer appears,
                // the text goes and the rows take its place.
                if (peers.isEmpty()) Text("Searching for nearby Zero Cast groups...")
                // Each whole row is the tap target, and tapping passes that peer to onConnect.
                peers.forEach { peer ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onConnect(peer) }.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(peer.initial, color = zeroMint, style = MaterialTheme.typography.titleLarge)
                        Column {
                            Text(peer.name)
                            Text(peer.detailLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Stop") } },
    )
}

/** One transfer: progress and speed while it runs, then open, install or delete. */
@Composable
internal fun TransferHistoryRow(
    item: TransferUiItem,
    transfersPaused: Boolean,
    onSetTransfersPaused: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Any direction other than exactly "send", including an empty one, is treated as received.
    val received = item.direction != "send"
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.shortType, color = zeroMint, style = MaterialTheme.typography.labelLarge)
            Text(item.name, modifier = Modifier.weight(1f))
            Text("${item.directionLabel} ${item.progress}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(item.speedLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Below 100 the row shows the progress bar and Pause; at 100 or above it shows the file
        // actions instead.
        if (item.progress < 100) {
            // Progress is a percentage scaled to the 0 to 1 range the indicator expects; for
            // example, 37 becomes 0.37.
            LinearProgressIndicator(progress = { item.progress / 100f }, modifier = Modifier.fillMaxWidth())
            // The button flips the shared transfersPaused flag passed in, not a flag for this item
            // alone.
            TextButton(onClick = { onSetTransfersPaused(!transfersPaused) }) { Text(if (transfersPaused) "Resume" else "Pause") }
        } else {
            // item.uri is parsed without checks; what the actions do with a bad value is up to
            // TransferFileActions.
            val uri = Uri.parse(item.uri)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Open and Location call the same method and differ only in the last argument,
                // false here and true for Location.
                TextButton(onClick = { TransferFileActions.open(context, uri, item.openMime, received, false) }) { Text("Open") }
                TextButton(onClick = { TransferFileActions.open(context, uri, item.openMime, received, true) }) { Text("Location") }
                if (item.isInstallable) TextButton(onClick = { TransferFileActions.install(context, uri) }) { Text("Install") }
                // A received file is deleted from storage; a sent one only leaves the history.
                TextButton(onClick = { if (!received || TransferFileActions.delete(context, uri)) onDelete() }) {
                    // For a received file, onDelete runs only when the storage delete returns
                    // true. For a sent one the || stops early, so delete is never called and the
                    // row is simply removed.
                    Text(if (received) "Delete" else "Remove")
                }
            }
        }
    }
}
