/*
 * Scans the app's Kotlin sources for getString(R.string.x, …) calls and counts the arguments each
 * call passes. It then checks that the resource holds the same number of distinct positional
 * placeholders and that it formats with sample values.
 */
package co.dravavik.hardware

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every string the code formats carries as many placeholders as its callers pass, and formats. */
@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun formattedStringsTakeTheirCallersArguments() {
        val res = RuntimeEnvironment.getApplication().resources
        // The path is relative to the working directory. Counting starts just past the comma that
        // follows the string id.
        val calls = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap { file ->
            val src = file.readText()
            Regex("""getString\(\s*R\.string\.(\w+)\s*,""").findAll(src).map { m ->
                Triple(file.name, m.groupValues[1], argumentCount(src, m.range.last + 1))
            }
        }.toList()
        // If too few calls are found, for example because the working directory is wrong, the test
        // fails instead of passing with nothing checked.
        check(calls.size > 50)
        for ((file, name, args) in calls) {
            val id = R.string::class.java.getField(name).getInt(null)
            // Only %n$s and %n$d with one digit are counted; distinctBy on the position counts a
            // repeated %1$s once.
            val placeholders = Regex("""%(\d)\$([sd])""").findAll(res.getString(id)).map { it.groupValues }.distinctBy { it[1] }
                .sortedBy { it[1] }.toList()
            assertEquals("$name in $file", args, placeholders.size)
            // 7L for %d and "x" for %s. A mismatched conversion, such as %d given a string, throws
            // when formatted.
            val sample = placeholders.map { if (it[2] == "d") 7L else "x" }.toTypedArray()
            res.getString(id, *sample)
        }
    }

    /** Arguments after the string id, up to the call's closing parenthesis. */
    private fun argumentCount(src: String, from: Int): Int {
        var depth = 0
        // Starts at 1 for the argument after the comma. For " x, f(y, z))" the depth-0 comma makes
        // 2, the inner comma is at depth 1, and the depth-0 ')' returns 2.
        var count = 1
        var i = from
        var quote = false
        while (true) {
            val c = src[i++]
            // Toggles on unescaped quotes, so commas and brackets inside string literals are
            // skipped.
            if (c == '"' && src[i - 2] != '\\') quote = !quote
            if (quote) continue
            when (c) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> if (depth-- == 0) return count
                ',' -> if (depth == 0 && src.substring(i).trimStart()[0] != ')') count++
            }
        }
    }
}
