/*
 * Constant strings for the reset and re-enrol confirmation: its label, its warning, and the cancel
 * and confirm choices.
 */
package com.sysalix.app.ui.components

object ResetEnrolmentCopy {
    const val LABEL = "Reset / re-enrol"
    const val WARNING =
        "This tablet stops working until an administrator enters a new setup code."
    const val CANCEL = "Cancel"
    const val CONFIRM = "Yes, reset this tablet"
}
