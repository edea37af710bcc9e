/*
 * Closed set of destinations: five singletons, plus Error, the only one carrying data (a message).
 */
package com.sysalix.app.domain.model

sealed class AppDestination {
    data object Loading : AppDestination()
    data object Setup : AppDestination()
    data object Host : AppDestination()
    data object Guest : AppDestination()
    data object Blocked : AppDestination()
    data class Error(val message: String) : AppDestination()
}
