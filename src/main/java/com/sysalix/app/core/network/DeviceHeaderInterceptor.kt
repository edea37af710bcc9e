package com.sysalix.app.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds per-device authentication to every API request.
 *
 * The JWT goes in `Authorization: Bearer <jwt>` when one is available.
 */
class DeviceHeaderInterceptor(
    private val credentialProvider: () -> String?,
    private val deviceUidProvider: () -> String?,
) : Interceptor {
    /**
     * A null, blank or whitespace-only credential sends the request with no Authorization header
     * at all.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val jwt = credentialProvider()?.trim().orEmpty()
        // Keeps the request's other headers; header() replaces any existing Authorization rather
        // than adding a second one.
        val builder = request.newBuilder()
        if (jwt.isNotEmpty()) {
            builder.header("Authorization", "Bearer $jwt")
        }
        return chain.proceed(builder.build())
    }
}
