/*
 * Performs user-facing actions on a shared or received file given by URI: opening it in another
 * app, installing it as a package, deleting it, describing where it is stored, and showing its
 * folder. Raw file URIs are turned into content URIs through the "<package>.sharefiles"
 * FileProvider before another app sees them. Every action handles its own failures by catching
 * exceptions and showing a Toast instead of throwing. When a file cannot be opened, it falls back
 * to showing its location.
 */
package com.zero.legalcast.sharing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object TransferFileActions {
    /**
     * When locationOnly is set, no viewer is tried. Otherwise a file URI is wrapped by
     * FileProvider and any other scheme is passed on unchanged.
     */
    fun open(context: Context, uri: Uri, mime: String, received: Boolean, locationOnly: Boolean) {
        if (locationOnly) {
            showLocation(context, uri, received)
            return
        }
        // A file URI with no path makes checkNotNull throw. runCatching turns that, or a
        // FileProvider failure, into null.
        val safeUri = runCatching {
            if (uri.scheme == "file") {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.sharefiles",
                    File(checkNotNull(uri.path)),
                )
            } else {
                uri
            }
        }.getOrNull()
        if (safeUri == null) {
            Toast.makeText(context, "This file is no longer accessible. Open its location in Files.", Toast.LENGTH_LONG).show()
            return
        }
        // The resolver's MIME type wins. The caller's mime is used only when the resolver returns
        // null or throws.
        val type = runCatching { context.contentResolver.getType(safeUri) }.getOrNull() ?: mime
        val launched = launch(
            context,
            Intent(Intent.ACTION_VIEW).setDataAndType(safeUri, type),
        )
        if (!launched) {
            Toast.makeText(context, "No app can open this file. Showing its location instead.", Toast.LENGTH_LONG).show()
            // The original uri is passed here, not safeUri, because showLocation resolves document
            // and media URIs itself.
            showLocation(context, uri, received)
        }
    }

    fun install(context: Context, uri: Uri) {
        // readableUri already shows its own Toast on failure, so this early return needs no
        // message.
        val safeUri = readableUri(context, uri) ?: return
        val launched = launch(
            context,
            Intent(Intent.ACTION_VIEW).setDataAndType(
                safeUri,
                "application/vnd.android.package-archive",
            ),
        )
        if (!launched) {
            Toast.makeText(context, "Android could not open the package installer.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true only if a file was removed or the resolver reports more than zero deleted rows.
     * Any exception counts as false, and a Toast reports the result either way.
     */
    fun delete(context: Context, uri: Uri): Boolean {
        val deleted = runCatching {
            if (uri.scheme == "file") {
                File(checkNotNull(uri.path)).delete()
            } else {
                context.contentResolver.delete(uri, null, null) > 0
            }
        }.getOrDefault(false)
        Toast.makeText(
            context,
            if (deleted) "File deleted." else "This file could not be deleted. Check storage access.",
            Toast.LENGTH_LONG,
        ).show()
        return deleted
    }

    /**
     * Tries the provider's relative path first, then the fixed download folder for received files,
     * then the last document id, and finally the raw URI string. For example, RELATIVE_PATH
     * "Download/Zero Cast/" with display name "a.pdf" gives "Internal storage/Download/Zero
     * Cast/a.pdf".
     */
    fun locationLabel(context: Context, uri: Uri, name: String, received: Boolean): String {
        if (uri.scheme == "file") return uri.path ?: uri.toString()
        val projection = buildList {
            add(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            // RELATIVE_PATH is requested only on Android Q and later, the same condition used when
            // reading it back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.MediaColumns.RELATIVE_PATH)
        }.toTypedArray()
        val fromCursor = runCatching {
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A missing column (index -1) or a blank value falls back to the caller's
                    // name.
                    val displayName = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                        .takeIf { it >= 0 }
                        ?.let(cursor::getString)
                        .orEmpty()
                        .ifBlank { name }
                    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                            .takeIf { it >= 0 }
                            ?.let(cursor::getString)
                            .orEmpty()
                    } else {
                        ""
                    }
                    if (relativePath.isNotBlank()) {
                        "Internal storage/${relativePath.trimEnd('/')}/$displayName"
                    } else {
                        // Without a relative path the cursor gives no label, so the fallbacks
                        // below apply.
                        null
                    }
                } else {
                    null
                }
            }
        }.getOrNull()
        if (!fromCursor.isNullOrBlank()) return fromCursor
        // Received files are assumed to sit in the fixed download folder.
        if (received) return "Internal storage/Download/Zero Cast/$name"
        return runCatching {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                uri.toString()
            } else {
                // findDocumentPath lists document ids from the root down, so the last entry is the
                // document's own id.
                DocumentsContract.findDocumentPath(context.contentResolver, uri)?.path
                    ?.lastOrNull()
                    ?.ifBlank { uri.toString() }
                    ?: uri.toString()
            }
        }.getOrDefault(uri.toString())
    }

    /**
     * Tries three steps in order: view the parent folder directly, then open a document picker at
     * that spot, then show a Toast.
     */
    private fun showLocation(context: Context, uri: Uri, received: Boolean) {
        val documentUri = runCatching {
            // On Q and later a MediaStore URI is converted to its document form. On older
            // versions, non-document URIs give null.
            if (DocumentsContract.isDocumentUri(context, uri)) uri
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.getDocumentUri(context, uri)
            else null
        }.getOrNull()
        // Received files on Q and later point straight at the fixed folder in the primary external
        // storage provider.
        val folderUri = if (received && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:Download/Zero Cast",
            )
        } else {
            runCatching {
                documentUri?.let { checked ->
                    // The second-to-last path segment is the parent folder's document id.
                    val parentId = DocumentsContract.findDocumentPath(context.contentResolver, checked)
                        ?.path
                        ?.dropLast(1)
                        ?.lastOrNull()
                    parentId?.let {
                        if (DocumentsContract.isTreeUri(checked)) {
                            DocumentsContract.buildDocumentUriUsingTree(checked, it)
                        } else {
                            // A null authority aborts the let block, giving no folder.
                            DocumentsContract.buildDocumentUri(checked.authority ?: return@let null, it)
                        }
                    }
                }
            }.getOrNull()
        }
        if (folderUri != null && launch(
                context,
                Intent(Intent.ACTION_VIEW).setDataAndType(folderUri, DocumentsContract.Document.MIME_TYPE_DIR),
            )
        ) return
        // The picker starts at the folder, or at the document itself when no folder was found. If
        // both are null, no picker is built.
        val picker = (folderUri ?: documentUri)?.let { initial ->
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial)
            }
        }
        if (picker != null && launch(context, picker)) return
        Toast.makeText(context, "This provider cannot show the file's folder. Use Open file instead.", Toast.LENGTH_LONG).show()
    }

    /**
     * Does the same FileProvider conversion as open, but shows a Toast on failure.
     */
    private fun readableUri(context: Context, uri: Uri): Uri? =
        runCatching {
            if (uri.scheme == "file") {
                FileProvider.getUriForFile(context, "${context.packageName}.sharefiles", File(checkNotNull(uri.path)))
            } else {
                uri
            }
        }.getOrElse {
            Toast.makeText(context, "This file is no longer accessible.", Toast.LENGTH_LONG).show()
            null
        }

    /**
     * Any exception from startActivity, such as no matching activity, yields false. NEW_TASK lets
     * a non-Activity context start the activity, and the read grant lets the target app read the
     * content URI.
     */
    private fun launch(context: Context, intent: Intent): Boolean =
        runCatching {
            context.startActivity(
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.isSuccess
}
