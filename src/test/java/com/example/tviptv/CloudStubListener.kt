package com.example.tviptv

import com.example.tviptv.stubs.CloudStub
import com.example.tviptv.stubs.startStub
import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the cloud stand-in once for the test JVM, before any test, and points BuildConfig's cloud
 * settings at it (IptvCloudConfig reads them once). Registered in pom.xml's surefire listener.
 */
class CloudStubListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        val data = TestData.copy()
        val server = startStub(CloudStub(File(data, "cloud")))
        System.setProperty("tviptv.cloud.baseUrl", server.url("/api/v1/").toString())
        System.setProperty("tviptv.cloud.appKey", "demo-app-key")
        System.setProperty("tviptv.cloud.allowHttp", "true")
    }
}
