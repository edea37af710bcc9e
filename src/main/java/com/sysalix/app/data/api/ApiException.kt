/*
 * Carries an API failure message with optional HTTP and error codes.
 */
package com.sysalix.app.data.api

class ApiException(
    message: String,
    val httpCode: Int? = null,
    val errorCode: String? = null,
) : Exception(message) {
    /**
     * Reads 0 when no HTTP code was given.
     */
    val code: Int
        get() = httpCode ?: 0
}
