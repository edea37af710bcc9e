package com.sysalix.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of SysaLix here, where Robolectric is its Android host: not a test (surefire leaves it out of `mvn test`).
 * It starts the app as the host would, SysaLixApp and then MainActivity, with the app's stored backend URL
 * (`-Dsysalix.backend=`) pointed at a running backend such as the stand-in in stubs/, then plays the steps of
 * `-Dsysalix.steps=` as a user would, separated by `|`: `type:<field label>=<text>`, `tap:<button text>`,
 * `wait:<seconds>`. After each step it prints the texts on screen and writes `target/start/step-N.png`, on a
 * 1024×600 dp landscape tablet screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
        System.getProperty("sysalix.backend")?.takeIf { it.isNotBlank() }?.let { app.identityStore.setBackendBaseUrl(it) }
        val steps = System.getProperty("sysalix.steps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        ActivityScenario.launch(MainActivity::class.java).use {
            show(0, "launch")
            settle(3)
            show(1, "started")
            steps.forEachIndexed { index, step ->
                val verb = step.substringBefore(':')
                val arg = step.substringAfter(':')
                when (verb) {
                    "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                        .performTextReplacement(arg.substringAfter('='))
                    "tap" -> compose.onNode(hasText(arg)).performClick()
                    "wait" -> settle(arg.toLong())
                    else -> error("unknown step $step")
                }
                settle(2)
                show(index + 2, step)
            }
        }
    }

    /** Lets the main looper and the app's background calls run for [seconds] of real time. */
    private fun settle(seconds: Long) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
    }

    private fun show(n: Int, step: String) {
        val root = compose.onRoot(useUnmergedTree = true)
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        walk(root.fetchSemanticsNode())
        println("== step $n: $step\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/start/step-$n.png").apply { parentFile.mkdirs() }
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $png")
    }
}
