package com.example.tviptv

import android.content.Context
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer

/** Saves and activates the sample Xtream account (demo/demo) on [server], as the login does. */
fun loginXtream(context: Context, server: MockWebServer, setupDone: Boolean = true) = runBlocking {
    TestKeyStore.install()
    val base = server.url("/").toString().trimEnd('/')
    val activation = ProviderAccountsStore.addAndActivate(context, base, "demo", "demo")
    AppPrefs.saveCreds(context, activation.account.credentials())
    AppPrefs.setMediaCategorySetupDone(context, setupDone)
    ServiceLocator.clear()
    activation
}
