package com.example.tviptv

import com.example.tviptv.stubs.StalkerStub
import com.example.tviptv.stubs.TmdbStub
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.stubs.startStub
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockWebServer

/** A copy of stubs/data (the sample data set) that a test may change, and the stand-ins on it. */
object TestData {
    fun copy(): File {
        val dir = Files.createTempDirectory("tviptv-data").toFile()
        File("stubs/data").copyRecursively(dir, overwrite = true)
        return dir
    }

    fun xtream(data: File = copy()): MockWebServer = startStub(XtreamStub(File(data, "xtream")))
    fun stalker(data: File = copy()): MockWebServer = startStub(StalkerStub(File(data, "stalker")))
    fun tmdb(data: File = copy()): MockWebServer = startStub(TmdbStub(File(data, "tmdb")))
}
