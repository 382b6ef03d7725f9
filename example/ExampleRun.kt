/*
 * Runs the example as Android would, with Robolectric as the host: it starts the gateway stand-in,
 * launches ExampleHostActivity, hands the intent it started on to a real PaymentActivity, waits for
 * onReady, types a test card number into the card form, prints the text the sheet shows and saves
 * a screenshot as target/example.png.
 * Started by the README's example command; the default test run leaves it out.
 */
package com.solreza.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.solreza.sdk.ui.PaymentActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.gateway.GatewayStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class ExampleRun {

    @Test
    fun run() {
        val gateway = GatewayStub().start()
        System.setProperty("solreza.baseUrl", gateway.baseUrl)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val started = shadowOf(host).nextStartedActivity
        val sheet = Robolectric.buildActivity(PaymentActivity::class.java, started).setup().get()

        val deadline = System.currentTimeMillis() + 15_000
        while (!host.ready && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the sheet never became ready", host.ready)
        // The customer starts typing a test card; the card preview follows.
        allViews(sheet.window.decorView).filterIsInstance<EditText>()
            .firstOrNull { it.hint == "0000 0000 0000 0000" }?.setText("4111111111111111")
        shadowOf(Looper.getMainLooper()).idle()

        val root = sheet.window.decorView
        println("[example] The sheet shows:")
        visibleTexts(root).forEach { println("[example]   $it") }

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[example] Screenshot saved to target/example.png")
        gateway.stop()
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
