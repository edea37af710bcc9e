package com.sysalix.app

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import sysalix.standin.StandInServer

/** Posts [json] to the stand-in's admin surface at `/admin/<path>/`, as an administrator would, and expects it taken. */
fun StandInServer.postAdmin(path: String, json: String) {
    OkHttpClient().newCall(Request.Builder().url("${baseUrl}admin/$path/").post(json.toRequestBody()).build())
        .execute().use { assertTrue(it.isSuccessful) }
}
