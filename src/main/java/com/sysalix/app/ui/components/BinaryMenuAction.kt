/*
 * An immutable menu option pairing a label with its selection state.
 */
package com.sysalix.app.ui.components

data class BinaryMenuAction(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)
