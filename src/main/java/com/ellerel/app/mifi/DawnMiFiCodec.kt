package com.ellerel.app.mifi

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * Reads one HTTP/1.1 request honoring Content-Length so keep-alive framing is
 * exact: a body is consumed ONLY when the declared length is plausible. We
 * fast-fail where we can without risking desync (oversized / chunked / bad
 * length → 4xx).
 */
object DawnMiFiCodec {
    /** Hard cap on a request body. */
    const val MAX_BODY = 64 * 1024

    /**
     * Read one request. Throws [MiFiHttpError] for malformed framing.
     */
    @Throws(MiFiHttpError::class, IOException::class)
    fun read(input: InputStream, remote: String): DawnMiFiRequest {
        // Accumulate the header block up to CRLFCRLF, byte-wise (no buffered reader
        // so we never over-read past the body boundary).
        val head = ByteArrayOutputStream()
        val win = IntArray(4)
        var n = 0
        while (true) {
            val b = input.read()
            if (b < 0) throw MiFiHttpError(400, "incomplete headers")
            head.write(b)
            // track last 4 bytes
            win[0] = win[1]; win[1] = win[2]; win[2] = win[3]; win[3] = b
            n++
            if (n >= 4 && win[0] == 13 && win[1] == 10 && win[2] == 13 && win[3] == 10) break
            if (head.size() >= 16 * 1024) throw MiFiHttpError(431, "headers too large")
        }
        val text = head.toString("ISO-8859-1")
        val lines = text.split("\r\n")
        val reqLine = lines[0].split(' ')
        if (reqLine.size != 3 || reqLine[2] !in setOf("HTTP/1.0", "HTTP/1.1") ||
            !reqLine[1].startsWith('/')) {
            throw MiFiHttpError(400, "invalid request line")
        }

        val headers = LinkedHashMap<String, String>()
        for (line in lines.drop(1)) {
            if (line.isEmpty()) continue
            val colon = line.indexOf(':')
            if (colon <= 0 || line[0].isWhitespace()) throw MiFiHttpError(400, "invalid header")
            val name = line.substring(0, colon).lowercase()
            if (headers.containsKey(name)) throw MiFiHttpError(400, "duplicate header")
            headers[name] = line.substring(colon + 1).trim()
        }

        // We only speak fixed-length bodies; refuse chunked explicitly rather than
        // mis-framing it.
        if (headers.containsKey("transfer-encoding")) {
            throw MiFiHttpError(400, "chunked requests unsupported")
        }
        val rawLen = headers["content-length"]
        if (rawLen != null && !rawLen.matches(Regex("[0-9]+"))) throw MiFiHttpError(400, "invalid content length")
        val length = if (rawLen == null) 0 else rawLen.toIntOrNull() ?: throw MiFiHttpError(400, "invalid content length")
        if (length < 0) throw MiFiHttpError(400, "invalid content length")
        if (length > MAX_BODY) throw MiFiHttpError(413, "body too large")

        val body = ByteArray(length)
        var off = 0
        while (off < length) {
            val r = input.read(body, off, length - off)
            if (r <= 0) throw MiFiHttpError(400, "incomplete body")
            off += r
        }
        val json =
            try {
                Charsets.UTF_8
                    .newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body))
                    .toString()
            } catch (_: Exception) {
                throw MiFiHttpError(400, "invalid UTF-8 body")
            }
        return DawnMiFiRequest(reqLine[0], reqLine[1], headers, json, remote)
    }
}
