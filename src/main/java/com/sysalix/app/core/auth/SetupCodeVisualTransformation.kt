package com.sysalix.app.core.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders the dashed `AAAAA-AAAAA` preview while the field keeps the raw typed
 * code.
 */
object SetupCodeVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // format removes invalid characters, so the offset mapping holds only when the field text
        // has already passed through SetupCode.constrainInput.
        val display = SetupCode.format(text.text)
        return TransformedText(AnnotatedString(display), SetupCodeOffsetMapping)
    }
}
