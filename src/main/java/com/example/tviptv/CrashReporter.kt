/*
 * Replaces the process-wide uncaught exception handler with one that builds a thread-tagged stack
 * trace, redacts it, saves and logs it, then hands off. The earlier handler is captured before the
 * replacement, so a second install call chains to the first hook and the crash is handled twice.
 */
package com.example.tviptv

import android.app.Application
import android.content.Context
import android.util.Log
import com.example.tviptv.security.SensitiveDataRedactor
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

/**
 * Yakalanmayan istisnaların yığın izini hassas verilerden arındırıp `filesDir/last_crash.txt`
 * dosyasına ve logcat'e yazar, ardından önceki varsayılan işleyiciye devreder.
 */
object CrashReporter {
    private const val TAG = "TvIptvCrash"

    fun install(app: Application) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            val sw = StringWriter()
            PrintWriter(sw).use { pw ->
                pw.println("Thread: ${thread.name}")
                ex.printStackTrace(pw)
            }
            val stack = sw.toString()
            val redacted = SensitiveDataRedactor.redact(stack)

            // A failed write is swallowed so that full or unavailable storage cannot block the
            // logcat line or the hand-off below. MODE_PRIVATE overwrites the file, so only the
            // newest crash is kept.
            runCatching {
                app.openFileOutput("last_crash.txt", Context.MODE_PRIVATE).use { os ->
                    os.write(redacted.toByteArray(Charsets.UTF_8))
                }
            }
            Log.e(TAG, redacted)

            // With no earlier handler, exit status 2 ends the process instead of leaving it
            // running after the crash.
            defaultHandler?.uncaughtException(thread, ex) ?: exitProcess(2)
        }
    }
}
