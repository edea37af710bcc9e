package com.sysalix.app.core.auth

import androidx.compose.ui.text.input.OffsetMapping

/** Maps caret positions between the raw and the dashed display string. */
object SetupCodeOffsetMapping : OffsetMapping {
    // 0-5 stay as-is; 6-10 shift right by one for the inserted dash ("AAAAA-XXXXX").
    override fun originalToTransformed(offset: Int): Int = offset.coerceIn(0, SetupCode.LENGTH).let {
        // Offset 5 stays 5, so the caret sits before the dash; offset 10 maps to 11.
        if (it > SetupCode.GROUP) it + 1 else it
    }

    // The position just after the dash (6) maps to 5; later positions shift back by one.
    override fun transformedToOriginal(offset: Int): Int = offset.coerceIn(0, SetupCode.LENGTH + 1).let {
        // The offset is clamped first, so positions past the 11-character display map to 10.
        when {
            it <= SetupCode.GROUP -> it
            it == SetupCode.GROUP + 1 -> SetupCode.GROUP
            else -> (it - 1).coerceAtMost(SetupCode.LENGTH)
        }
    }
}
