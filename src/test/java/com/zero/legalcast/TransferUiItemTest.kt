/*
 * Checks the display properties TransferUiItem derives from its fields: the direction label, the
 * resolved MIME type, the short type, the playable and installable flags, and the speed label.
 * Each case builds an item with the item helper, which fixes the id and builds the URI from the
 * name.
 */
package com.zero.legalcast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferUiItemTest {
    /**
     * With only a name given, the defaults make a finished receive with no reported MIME type and
     * zero speed.
     */
    private fun item(name: String, direction: String = "receive", progress: Int = 100, mime: String = "", speed: Long = 0L) =
        TransferUiItem("t1", direction, name, "file:///tmp/$name", progress, bytesPerSecond = speed, reportedMime = mime)

    @Test
    fun directionLabelFollowsDirectionAndCompletion() {
        // The label changes to the past tense only at 100 percent; 99 still reads "Sending".
        assertEquals("Sending", item("a.bin", "send", 99).directionLabel)
        assertEquals("Sent", item("a.bin", "send", 100).directionLabel)
        assertEquals("Receiving", item("a.bin", "receive", 0).directionLabel)
        assertEquals("Received", item("a.bin", "receive", 100).directionLabel)
    }

    @Test
    fun typeComesFromTheNameWhenNoUsefulMimeIsReported() {
        assertEquals("image/*", item("Photo.JPG").mime)
        assertEquals("IMG", item("Photo.JPG").shortType)
        // A reported application/octet-stream counts as no useful type, so the .mkv extension
        // decides the type.
        assertEquals("video/*", item("clip.mkv", mime = "application/octet-stream").mime)
        assertTrue(item("clip.mkv").isPlayable)
        assertEquals("application/vnd.android.package-archive", item("app.apk").mime)
        assertTrue(item("app.apk").isInstallable)
        // A useful reported MIME type wins over the unknown .bin extension.
        assertEquals("audio/mpeg", item("song.bin", mime = "audio/mpeg").mime)
        assertTrue(item("song.bin", mime = "audio/mpeg").isPlayable)
        val unknown = item("notes.xyz")
        assertEquals("*/*", unknown.mime)
        // An unknown type keeps the wildcard as mime, while openMime falls back to octet-stream
        // for opening the file.
        assertEquals("application/octet-stream", unknown.openMime)
        assertEquals("FILE", unknown.shortType)
        assertFalse(unknown.isPlayable)
    }

    @Test
    fun speedIsShownInMegabitsAndAveragedOnceDone() {
        // 1,000,000 bytes/s × 8 gives 8.0 Mbps. At 100 percent the label becomes an average:
        // 50,000 × 8 = 400,000 bits/s, shown as 0.4 Mbps.
        assertEquals("8.0 Mbps", item("a.bin", progress = 50, speed = 1_000_000L).speedLabel)
        assertEquals("Avg 0.4 Mbps", item("a.bin", progress = 100, speed = 50_000L).speedLabel)
    }
}
