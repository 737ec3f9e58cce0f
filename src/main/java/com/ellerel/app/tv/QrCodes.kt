package com.ellerel.app.tv

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Pure QR matrix generation for the TV "open on phone" overlay.
 *
 * ZXing only — no Android Canvas/Bitmap dependency. Returns a boolean
 * module grid (true = dark) with a small quiet-zone margin.
 */
object QrCodes {

    /**
     * Encode the trimmed [contents] into a module matrix, or null if it
     * cannot be encoded (blank input or encoder failure). Rows are
     * top-to-bottom, true = dark module.
     */
    fun modules(contents: String): List<BooleanArray>? {
        val trimmed = contents.trim()
        if (trimmed.isEmpty()) return null
        val matrix: BitMatrix = try {
            // Width and height 0 ask for the smallest matrix; MARGIN 1 keeps a one-module quiet
            // zone.
            QRCodeWriter().encode(
                trimmed,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.MARGIN to 1),
            )
        } catch (_: Exception) {
            // Any encoder failure, such as contents too long to fit, becomes null instead of
            // propagating.
            return null
        }
        val w = matrix.width
        val h = matrix.height
        if (w <= 0 || h <= 0) return null
        // BitMatrix is indexed [x, y], so each row y holds columns x from left to right.
        return List(h) { y -> BooleanArray(w) { x -> matrix[x, y] } }
    }
}
