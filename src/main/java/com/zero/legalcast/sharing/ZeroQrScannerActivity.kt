/*
 * Shows a full-screen camera view that scans only QR codes and returns the first non-blank text it
 * decodes to the caller. The result goes back as RESULT_OK in an Intent with SCAN_RESULT and
 * SCAN_RESULT_FORMAT extras, and then the activity finishes. The barcode view is created in
 * onCreate and decodes continuously. Its camera runs between onResume and onPause. A custom
 * overlay drawn on top dims everything outside a centred square frame.
 */
package com.zero.legalcast.sharing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings
import kotlin.math.min

internal class ZeroQrScannerActivity : Activity() {
    /**
     * Set in onCreate, before onResume and onPause use it.
     */
    private lateinit var barcodeView: DecoratedBarcodeView

    /**
     * Continuous decoding keeps calling back until the activity is gone, so this flag lets only
     * the first accepted result set the activity result.
     */
    @Volatile
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val cameraSettings = CameraSettings().apply {
            isAutoFocusEnabled = true
            isContinuousFocusEnabled = true
            isBarcodeSceneModeEnabled = true
            isMeteringEnabled = true
            isExposureEnabled = true
        }

        barcodeView = DecoratedBarcodeView(this).apply {
            setCameraSettings(cameraSettings)
            // Restricts decoding to QR codes, asks ZXing to try harder, and reads the text as
            // UTF-8.
            setDecoderFactory(
                DefaultDecoderFactory(
                    listOf(BarcodeFormat.QR_CODE),
                    mapOf(DecodeHintType.TRY_HARDER to true),
                    "UTF-8",
                    0
                )
            )
            // Leaves the view's status line blank.
            setStatusText("")
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(barcodeView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Added after the barcode view, so it draws on top of the camera preview.
            addView(ScannerOverlay(this@ZeroQrScannerActivity), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)

        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                val text = result?.text.orEmpty()
                // Blank or null results are ignored and scanning goes on.
                if (handled || text.isBlank()) return
                handled = true
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra("SCAN_RESULT", text)
                        .putExtra("SCAN_RESULT_FORMAT", BarcodeFormat.QR_CODE.toString())
                )
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Starts the camera and preview each time the activity comes to the foreground.
        barcodeView.resume()
    }

    override fun onPause() {
        // Releases the camera before the activity leaves the foreground.
        barcodeView.pause()
        super.onPause()
    }

    private class ScannerOverlay(context: Context) : View(context) {
        private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(150, 0, 0, 0)
        }
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 229, 255)
            style = Paint.Style.STROKE
            strokeWidth = 7f
        }
        private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 255, 163)
            style = Paint.Style.STROKE
            strokeWidth = 12f
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The frame is 82% of the shorter side, capped at 680px. On a 1080x1920 view, 885.6 is
            // capped to 680, giving left 200 and top 620. On a 720x1280 view, 590.4 stays uncapped
            // and left is 64.8.
            val side = min(width, height).toFloat() * 0.82f
            val maxSide = 680f
            val frameSide = side.coerceAtMost(maxSide)
            val left = (width - frameSide) / 2f
            val top = (height - frameSide) / 2f
            val right = left + frameSide
            val bottom = top + frameSide

            // The four rectangles cover the frame's surroundings without overlap: the top and
            // bottom bands span the full width, and the side bands span only between top and
            // bottom.
            canvas.drawRect(0f, 0f, width.toFloat(), top, dimPaint)
            canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), dimPaint)
            canvas.drawRect(0f, top, left, bottom, dimPaint)
            canvas.drawRect(right, top, width.toFloat(), bottom, dimPaint)
            canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, borderPaint)

            // Each corner arm is 18% of the frame side, for example 122.4px for a 680px frame. The
            // arms start at the exact corners, outside the rounded border.
            val corner = frameSide * 0.18f
            canvas.drawLine(left, top, left + corner, top, cornerPaint)
            canvas.drawLine(left, top, left, top + corner, cornerPaint)
            canvas.drawLine(right, top, right - corner, top, cornerPaint)
            canvas.drawLine(right, top, right, top + corner, cornerPaint)
            canvas.drawLine(left, bottom, left + corner, bottom, cornerPaint)
            canvas.drawLine(left, bottom, left, bottom - corner, cornerPaint)
            canvas.drawLine(right, bottom, right - corner, bottom, cornerPaint)
            canvas.drawLine(right, bottom, right, bottom - corner, cornerPaint)
        }
    }
}
