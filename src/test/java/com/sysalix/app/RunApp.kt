package com.sysalix.app

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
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
 * `tap:<button text>#<n>` (the n-th node with that text, from 0), `wait:<seconds>`, and `owner` (the tablet's
 * provisioning: the app's device admin becomes Device Owner and gets the system's admin-enabled broadcast).
 * After each step it prints the texts on screen and writes `target/start/step-N-R.png` for each window R
 * (0 the activity, then dialogs and popovers), on a 1024×600 dp landscape tablet screen.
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
                    "tap" -> Regex("(.*)#(\\d+)").matchEntire(arg)
                        ?.let { compose.onAllNodes(hasText(it.groupValues[1]))[it.groupValues[2].toInt()].performClick() }
                        ?: compose.onNode(hasText(arg)).performClick()
                    "wait" -> settle(arg.toLong())
                    "owner" -> provisionDeviceOwner(app)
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
    }

    /**
     * The host's part of provisioning a kiosk tablet: the app's device admin receiver (from its manifest) is made
     * Device Owner, then gets the system's admin-enabled broadcast.
     */
    private fun provisionDeviceOwner(context: Context) {
        val admin = context.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.packageName), 0,
        ).single().activityInfo.let { ComponentName(it.packageName, it.name) }
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        context.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
    }

    private fun show(n: Int, step: String) {
        println("== step $n: $step")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { r, root ->
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::walk)
            }
            walk(root)
            println((if (r > 0) "  -- window $r\n" else "") + texts.joinToString("\n") { "  $it" })
            val png = File("target/start/step-$n-$r.png").apply { parentFile.mkdirs() }
            // The whole window the root lies in: the activity's, a dialog's or a popover's.
            val window = (root.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screenshot: $png")
        }
    }
}
