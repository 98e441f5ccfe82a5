/*
 * Runs the plugin against a file of FlutterHost commands, echoing each non-blank line after "> "
 * and printing every reply and event it causes.
 */
package com.velderio.plugin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The example: Flutter's part played over an input file, example/calls.txt or -Dexample=FILE. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val flutter = FlutterHost(::println)
        File(System.getProperty("example") ?: "example/calls.txt").readLines().filter { it.isNotBlank() }.forEach {
            println("> $it")
            flutter.run(it.trim())
        }
    }
}
