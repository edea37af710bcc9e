/*
 * A titled group of menu actions, shown together under one heading.
 */
package com.sysalix.app.ui.components

data class BinaryMenuSection(
    val title: String,
    val actions: List<BinaryMenuAction>,
)
