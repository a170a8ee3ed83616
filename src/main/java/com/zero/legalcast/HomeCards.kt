/*
 * Builds the home screen's reusable pieces: the top bar, the cards for the UID, metrics,
 * keep-alive, search, devices and profile, and the server and premium dialogs. Nearly every card
 * is a PremiumCard, so all share one GlowPanel look and stack their children in a column. The
 * cards hold almost no state of their own. They show the values they are given and pass every tap
 * back through the callbacks the caller supplies. The one exception is ConnectRow, which remembers
 * its own remote-control switch. Whether a device can be connected is decided by the premium flag
 * each card receives.
 */
package com.zero.legalcast

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.signaling.StreamMetrics
import com.zero.legalcast.signaling.TrustedDevice
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.zeroCyan
import com.zero.legalcast.ui.zeroEmerald
import com.zero.legalcast.ui.zeroMint

/** The title row at the top of each tab, with the way to settings. Called by CastHomeTopBarItem. */
internal fun PremiumTopBar(
    title: String,
    compact: Boolean,
    onOpenSettings: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The row is built as a composable lambda first, so it can be run with the composer and
    // changed flags that came in as plain arguments.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compact layouts get the smaller titleLarge style; otherwise headlineSmall is used.
            Text(
                title,
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            OutlinedButton(onClick = onOpenSettings) { Text("Settings") }
        }
    }
    // PremiumTopBar carries no @Composable mark of its own. The lambda is invoked directly with
    // the caller's composer and changed flags, so the row joins the caller's composition.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/** The card around each block of the home screen. */
@Composable
internal fun PremiumCard(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda has a ColumnScope receiver, so the children of every card stack
    // vertically inside the emerald panel.
    GlowPanel(Modifier.fillMaxWidth(), zeroEmerald, content)
}

/**
 * Shows this phone's UID with Copy and Change UID actions. Tapping the UID text calls onUidClick.
 * Change UID opens settings through the same callback as the settings button.
 */
@Composable
internal fun HeroUidCard(
    uid: String,
    subtitle: String,
    onUidClick: () -> Unit,
    onCopy: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    PremiumCard {
        SectionEyebrow("My Remote UID", zeroMint)
        Text(
            uid,
            modifier = Modifier.clickable(onClick = onUidClick),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons use weight 1f, so they split the row's width evenly.
            GradientActionButton("Copy", onCopy, Modifier.weight(1f))
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.weight(1f)) { Text("Change UID") }
        }
    }
}

@Composable
internal fun GradientActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The container colour is transparent, so the gradient the modifier paints shows through.
    // heightIn comes before background, so the gradient covers the full height of at least 48 dp.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .background(Brush.horizontalGradient(listOf(zeroEmerald, zeroCyan)), RoundedCornerShape(24.dp)),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
internal fun PremiumLockBadge(onClick: () -> Unit) {
    // The modifiers run in order: background, then clickable, then padding. The tinted area and
    // the tap target therefore both include the 10 by 4 dp padding.
    Text(
        "Premium",
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = zeroMint,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
internal fun LiveMetricsCard(
    metrics: StreamMetrics,
    freeCastingStatus: String,
    status: String,
    remoteStatus: String,
) {
    PremiumCard {
        SectionEyebrow("Live metrics", zeroCyan)
        // Every metric is printed in one line; for example 30 fps, 2500 kbps, 1280x720 and 45 ms
        // read "30 FPS - 2500 kbps - 1280x720 - 45 ms".
        Text("${metrics.framesPerSecond} FPS - ${metrics.bitrateKbps} kbps - ${metrics.width}x${metrics.height} - ${metrics.latencyMs} ms")
        Text(freeCastingStatus, color = zeroMint)
        Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(remoteStatus, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun KeepAliveCard(onOpenKeepAliveSettings: () -> Unit) {
    PremiumCard {
        SectionEyebrow("Keep alive", zeroEmerald)
        Text(
            "Let Zero Cast run in the background so trusted devices can reach this phone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = onOpenKeepAliveSettings, modifier = Modifier.fillMaxWidth()) { Text("Battery settings") }
    }
}

@Composable
internal fun DiscoverySearchCard(
    searchUid: String,
    onSearchUidChange: (String) -> Unit,
    premium: Boolean,
    onSearch: () -> Unit,
    onPremiumRequired: () -> Unit,
) {
    PremiumCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionEyebrow("Find by UID", zeroCyan)
            // The badge appears only without premium, and tapping it calls onPremiumRequired.
            if (!premium) PremiumLockBadge(onPremiumRequired)
        }
        // The field is controlled: it shows searchUid, and every edit goes through
        // onSearchUidChange. The text changes only when the caller updates searchUid.
        OutlinedTextField(
            value = searchUid,
            onValueChange = onSearchUidChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Remote UID") },
        )
        // Searching is open to everyone; connecting to a remote result needs premium.
        GradientActionButton("Search UID", onSearch, Modifier.fillMaxWidth())
    }
}

/** The local discovery button's content: a spinner while scanning. */
internal fun DiscoveryStartLabel(scanning: Boolean): @Composable RowScope.() -> Unit = {
    if (scanning) CircularProgressIndicator(Modifier.padding(end = 8.dp).heightIn(max = 18.dp), strokeWidth = 2.dp)
    Text(if (scanning) "Scanning..." else "Scan nearby")
}

/** The remote refresh button's content: a spinner while the UID is published. */
internal fun RemoteRefreshLabel(remoteSyncing: Boolean): @Composable RowScope.() -> Unit = {
    if (remoteSyncing) CircularProgressIndicator(Modifier.padding(end = 8.dp).heightIn(max = 18.dp), strokeWidth = 2.dp)
    Text(if (remoteSyncing) "Refreshing..." else "Refresh remote")
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun EmptyState(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/** The remote-control switch shared by the connectable cards; without premium both only call onUnavailable. */
@Composable
private fun ConnectRow(premium: Boolean, onUnavailable: () -> Unit, onConnect: (Boolean) -> Unit) {
    // The switch state is remembered per ConnectRow. It starts off, survives recomposition and is
    // lost when the card leaves the composition.
    val withRemoteControl = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Remote control", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The switch shows the stored value only with premium. Without premium it always shows
        // off, and any toggle calls onUnavailable instead of changing the state.
        Switch(
            checked = withRemoteControl.value && premium,
            onCheckedChange = { if (premium) withRemoteControl.value = it else onUnavailable() },
        )
    }
    // With premium, Connect passes the switch's current value, so true means connect with remote
    // control. Without premium it only calls onUnavailable.
    GradientActionButton("Connect", { if (premium) onConnect(withRemoteControl.value) else onUnavailable() }, Modifier.fillMaxWidth())
}

/** A trusted remote device: casting to it needs premium. */
@Composable
internal fun CastDeviceCard(
    device: CastDevice,
    premium: Boolean,
    onUnavailable: () -> Unit,
    onConnect: (Boolean) -> Unit,
) {
    PremiumCard {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        Text("Quick Cast - ${device.platform}", color = zeroMint)
        ConnectRow(premium, onUnavailable, onConnect)
    }
}

/** A device found on the LAN; a trusted one can be forgotten. */
@Composable
internal fun AvailableDeviceCard(
    device: CastDevice,
    trustedDevices: List<TrustedDevice>,
    onConnect: (Boolean) -> Unit,
    onForget: (String) -> Unit,
) {
    // A device counts as trusted when any trusted entry has the same id. An empty trusted list
    // makes every device untrusted.
    val trusted = trustedDevices.any { it.id == device.id }
    PremiumCard {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        // The label reads "Quick Cast" when the device is trusted or reports canQuickCast, and
        // "Asks first" otherwise.
        Text(
            "${device.address} - ${if (trusted || device.canQuickCast) "Quick Cast" else "Asks first"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // LAN devices pass premium = true, so the switch and Connect always work here and the
        // empty onUnavailable is never reached.
        ConnectRow(premium = true, onUnavailable = {}, onConnect = onConnect)
        // Forget is offered only for a trusted device and hands back its id.
        if (trusted) OutlinedButton(onClick = { onForget(device.id) }, modifier = Modifier.fillMaxWidth()) { Text("Forget") }
    }
}

/** A remote device from the registry: connectable (premium), or only forgettable when paired. */
@Composable
internal fun RemoteDeviceCard(
    device: CastDevice,
    premium: Boolean = false,
    onUnavailable: () -> Unit = {},
    onConnect: ((Boolean) -> Unit)? = null,
    onForget: (() -> Unit)? = null,
) {
    PremiumCard {
        Text(device.name, style = MaterialTheme.typography.titleMedium)
        Text("Remote - ${device.id}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The connect controls appear only when onConnect is given. With the default premium false
        // they would only call onUnavailable, which does nothing by default.
        onConnect?.let { ConnectRow(premium, onUnavailable, it) }
        // With onForget null, the card shows only the name and id.
        onForget?.let { OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("Forget") } }
    }
}

/** A saved device's row with its Forget action. */
@Composable
internal fun SavedDeviceRow(name: String, onForget: () -> Unit) {
    // The name takes weight 1f, so it fills the spare width and pushes Forget to the row's end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(name, modifier = Modifier.weight(1f))
        TextButton(onClick = onForget) { Text("Forget") }
    }
}

@Composable
internal fun ProfilePanel(
    onOpenSettings: () -> Unit,
    profileAuthMessage: String,
    onGoogleSignIn: () -> Unit,
    onOpenAccount: () -> Unit,
    onManagePlan: () -> Unit,
) {
    PremiumCard {
        SectionEyebrow("Profile", zeroEmerald)
        Text("Sign in to keep premium on every device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        GradientActionButton("Sign in with Google", onGoogleSignIn, Modifier.fillMaxWidth())
        // The message line appears only when the text is not blank, so an empty or all-space
        // message takes no space.
        if (profileAuthMessage.isNotBlank()) Text(profileAuthMessage, color = zeroMint)
        OutlinedButton(onClick = onOpenAccount, modifier = Modifier.fillMaxWidth()) { Text("Account") }
        OutlinedButton(onClick = onManagePlan, modifier = Modifier.fillMaxWidth()) { Text("Manage plan") }
        OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) { Text("Settings") }
    }
}

/** Opens a page of the app's site in the browser; does nothing when no browser is there. */
internal fun openZeroCastPage(context: Context, url: String) {
    // runCatching swallows any failure to start the view intent. FLAG_ACTIVITY_NEW_TASK lets the
    // call work from a context that is not an activity.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The server's popup. While an update is required it cannot be dismissed, only left by Close. */
@Composable
internal fun PremiumServerDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onOpenDownload: () -> Unit,
    updateRequired: Boolean,
    onClose: () -> Unit,
) {
    // The confirm button calls onOpenDownload whether its label reads "Download update" or "OK".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onOpenDownload) { Text(if (updateRequired) "Download update" else "OK") }
        },
        dismissButton = if (updateRequired) {
            { TextButton(onClick = onClose) { Text("Close app") } }
        } else {
            // A null dismissButton leaves the dialog with its single confirm button when no update
            // is required.
            null
        },
    )
}

/** What premium unlocks, with the way to the account page. */
@Composable
internal fun PremiumBanner(onDismiss: () -> Unit, onOpenAccount: () -> Unit) {
    // Both a dismiss request and "Not now" call onDismiss; only "Get Premium" goes to
    // onOpenAccount.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Zero Cast Premium") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Long-distance casting by UID")
                Text("Remote control of the shared screen")
                Text("Up to 4K and 90 FPS, unlimited casting time")
                Text("5 GHz file sharing")
            }
        },
        confirmButton = { TextButton(onClick = onOpenAccount) { Text("Get Premium") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}
