package co.dravavik.hardware

/**
 * Minimal BER-TLV reader.
 *
 * Long-form lengths of more than two bytes are treated as malformed and end the walk.
 */
object Tlv {

    /** All [tag]-tagged values anywhere in a TLV blob (constructed tags are recursed into). */
    fun find(data: ByteArray, tag: Int): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        walk(data, 0, data.size, tag, out)
        return out
    }

    private fun walk(d: ByteArray, start: Int, end: Int, wanted: Int, out: MutableList<ByteArray>) {
        var i = start
        while (i < end) {
            var tag = d[i++].toInt() and 0xFF
            val constructed = tag and 0x20 != 0
            // Multi-byte tags: fold the continuation bytes into the tag value.
            if (tag and 0x1F == 0x1F) {
                while (i < end) {
                    val b = d[i++].toInt()
                    tag = (tag shl 8) or (b and 0xFF)
                    if (b and 0x80 == 0) break
                }
            }
            if (i >= end) break
            // Length.
            var len = d[i++].toInt() and 0xFF
            if (len and 0x80 != 0) {
                val n = len and 0x7F
                if (n == 0 || n > 2 || i + n > end) break // malformed or absent → fail closed
                len = 0
                repeat(n) { len = (len shl 8) or (d[i++].toInt() and 0xFF) }
            }
            if (len < 0 || i + len > end) break
            if (tag == wanted) out.add(d.copyOfRange(i, i + len))
            if (constructed) walk(d, i, i + len, wanted, out)
            i += len
        }
    }
}
