/*
 * Access outcomes: Allowed is the starting state, and classification yields only the other three.
 */
package com.sysalix.app.core.auth

enum class AccessVerdict {
    Allowed,
    Unenrolled,
    Blocked,
    Transient
}
