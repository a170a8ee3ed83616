/*
 * Mirrors the device screen through a MediaProjection virtual display into an RGBA ImageReader,
 * then throttles, scales and JPEG-compresses each frame and passes the bytes to
 * CastSession.sendFrame. All callbacks run on one handler thread, so lastFrameAt is only touched
 * from that thread. start() must be called once. It also installs session.onClose, which releases
 * the display, reader, projection and thread. Both a stopped projection and a failed send call
 * session.close().
 */
package com.zero.legalcast.signaling

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.DisplayMetrics
import java.io.ByteArrayOutputStream

/**
 * The sharing side's capture: a virtual display of the screen into an ImageReader, each frame
 * scaled to the viewer's resolution, JPEG-compressed and sent at most at its frame rate.
 */
internal class ScreenCapture(
    private val projection: MediaProjection,
    private val screen: DisplayMetrics,
    private val session: CastSession,
) {
    /**
     * Started at construction, so its looper is ready when start() builds the handler.
     */
    private val thread = HandlerThread("screen-capture").apply { start() }
    /**
     * Wall-clock time of the last sent frame. Zero lets the first frame through.
     */
    private var lastFrameAt = 0L

    fun start() {
        val handler = Handler(thread.looper)
        // Two buffers let the next frame be written while one is being read.
        val reader = ImageReader.newInstance(screen.widthPixels, screen.heightPixels, PixelFormat.RGBA_8888, 2)
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = session.close()
        }, handler)
        val display = projection.createVirtualDisplay(
            "zero-cast", screen.widthPixels, screen.heightPixels, screen.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
        )
        reader.setOnImageAvailableListener({ send(it) }, handler)
        session.onClose = {
            display.release()
            reader.close()
            runCatching { projection.stop() }
            thread.quitSafely()
        }
    }

    private fun send(reader: ImageReader) {
        // Takes the newest pending image and drops any older ones. It returns null when no image
        // is pending.
        val image = reader.acquireLatestImage() ?: return
        image.use {
            val quality = session.quality
            val fps = quality?.optInt("framesPerSecond", 30) ?: 30
            val now = System.currentTimeMillis()
            // Example: 30 fps gives a 33 ms interval, so a frame 20 ms after the last one is
            // skipped. The image is still closed by use. An fps of 0 or less is treated as 1,
            // giving 1000 ms.
            if (now - lastFrameAt < 1000L / fps.coerceAtLeast(1)) return
            lastFrameAt = now
            val plane = it.planes[0]
            val rowWidth = plane.rowStride / plane.pixelStride
            val full = Bitmap.createBitmap(rowWidth, it.height, Bitmap.Config.ARGB_8888)
            full.copyPixelsFromBuffer(plane.buffer)
            // The asked resolution is the frame's shorter side, as in "720p"; a smaller screen stays as it is.
            val scale = minOf(1f, (quality?.optInt("resolutionHeight", 720) ?: 720).toFloat() / minOf(it.width, it.height))
            val cropped = Bitmap.createBitmap(full, 0, 0, it.width, it.height)
            // Example: a 1080x2400 screen with resolutionHeight 720 gives scale 0.667, so the
            // output is 720x1600. Each side is kept at least 1 pixel.
            val scaled = Bitmap.createScaledBitmap(cropped, (it.width * scale).toInt().coerceAtLeast(1), (it.height * scale).toInt().coerceAtLeast(1), true)
            val jpeg = ByteArrayOutputStream().also { out -> scaled.compress(Bitmap.CompressFormat.JPEG, if (quality?.optBoolean("lowLatency") == true) 55 else 75, out) }
            if (!session.sendFrame(jpeg.toByteArray())) session.close()
        }
    }
}
