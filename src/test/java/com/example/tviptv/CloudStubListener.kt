package com.example.tviptv

import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.startStub
import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the cloud stand-in once for the test JVM, before any test, and points BuildConfig's cloud
 * settings at it (IptvCloudConfig reads them once). Registered in pom.xml's surefire listener.
 * Android's runtime always has a default handler for uncaught exceptions, which CrashReporter hands
 * them on to; here the JVM has none, so one that prints them, as the JVM does, is set.
 * A test still running after [STUCK_MS] is stuck: every thread's stack is printed and the JVM
 * stopped, so the run ends with the cause rather than at CI's time limit.
 */
class CloudStubListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        val data = TestData.copy()
        val server = startStub(CloudStub(File(data, "cloud")))
        System.setProperty("tviptv.cloud.baseUrl", server.url("/api/v1/").toString())
        System.setProperty("tviptv.cloud.appKey", "demo-app-key")
        System.setProperty("tviptv.cloud.allowHttp", "true")
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            System.err.println("Uncaught exception in thread \"${thread.name}\"")
            error.printStackTrace()
        }
        Thread {
            while (true) {
                Thread.sleep(10_000)
                val test = current ?: continue
                if (System.currentTimeMillis() - startedAt < STUCK_MS) continue
                System.err.println("Stuck in $test:")
                Thread.getAllStackTraces().forEach { (thread, stack) ->
                    System.err.println("\"${thread.name}\" ${thread.state}")
                    stack.forEach { System.err.println("    at $it") }
                }
                Runtime.getRuntime().halt(1)
            }
        }.apply { isDaemon = true }.start()
    }

    override fun testStarted(description: Description?) {
        startedAt = System.currentTimeMillis()
        current = description
    }

    override fun testFinished(description: Description?) {
        current = null
    }

    @Volatile private var current: Description? = null
    @Volatile private var startedAt = 0L

    private companion object {
        const val STUCK_MS = 240_000L
    }
}
