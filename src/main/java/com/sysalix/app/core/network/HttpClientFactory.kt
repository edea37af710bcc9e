package com.sysalix.app.core.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Builds the shared OkHttp client.
 * Adds the auth header interceptor and a logging interceptor set to NONE.
 */
object HttpClientFactory {

    fun create(
        credentialProvider: () -> String?,
        deviceUidProvider: () -> String?,
    ): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // NONE so JWTs and request bodies are never logged.
            level = HttpLoggingInterceptor.Level.NONE
        }
        // Interceptors run in the order added, so logging sees the request after Authorization is
        // set. Raising its level above NONE would expose the JWT.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(DeviceHeaderInterceptor(credentialProvider, deviceUidProvider))
            .addInterceptor(logging)
            .build()
    }
}
