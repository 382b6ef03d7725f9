/*
 * What the tests share: one gateway stand-in for the whole run with the SDK pointed at it, a host
 * activity that presents the sheet as an app would, a listener that records its callbacks, and
 * helpers that run the main looper until something holds and find views on screen.
 */
package com.solreza.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solreza.sdk.models.Currency
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.PaymentConfig
import com.solreza.sdk.models.PaymentFailedPayload
import com.solreza.sdk.models.PaymentSuccessPayload
import com.solreza.sdk.ui.PaymentActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStub

const val TEST_KEY = "pk_test_5olreza0demo"
const val LIVE_KEY = "pk_live_5olreza0demo"

object Harness {
    val gateway: GatewayStub by lazy {
        GatewayStub().start().also { System.setProperty("solreza.baseUrl", it.baseUrl) }
    }

    fun config(key: String = TEST_KEY, channel: PaymentChannel = PaymentChannel.CARD, fullName: String = "Ada Obi") =
        PaymentConfig(
            publicKey = key,
            amount = 250_000,
            currency = Currency.NGN,
            email = "ada@example.com",
            fullName = fullName,
            phoneNumber = "08031234567",
            narration = "Order 42",
            paymentChannels = emptyList(),
            defaultChannel = channel,
            transactionRef = "ORDER-42"
        )

    /** Presents the sheet from a host activity and launches the activity it started, as Android would. */
    fun present(config: PaymentConfig, listener: RecordingListener, waitForReady: Boolean = true): PaymentActivity {
        gateway
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PaymentSDK.present(host, config, listener)
        val intent = shadowOf(host).nextStartedActivity
        val sheet = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        if (waitForReady) idleUntil("the sheet is ready") { listener.ready }
        return sheet
    }

    /** Runs [block] with the SDK pointed at a port where nothing listens, as if the gateway were unreachable. */
    fun <T> withGatewayDown(block: () -> T): T {
        System.setProperty("solreza.baseUrl", "http://127.0.0.1:1")
        try {
            return block()
        } finally {
            System.setProperty("solreza.baseUrl", gateway.baseUrl)
        }
    }

    fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting until $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /** Tells the stand-in what the customer's bank or card network would: the payment's final status. */
    fun sandbox(systemTxRef: String, status: String): Int =
        OkHttpClient().newCall(Request.Builder()
            .url("${gateway.baseUrl}/api/v1/sandbox/transactions/$systemTxRef/status")
            .post("""{"status":"$status"}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().use { it.code }

    /** The newest transaction the stand-in holds. */
    fun lastTransaction(): GatewayStub.Transaction = gateway.transactions.values.maxBy { it.id.removePrefix("txn_").toLong() }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The fragment showing the sheet's current channel. */
    fun channelFragment(sheet: PaymentActivity): Fragment = sheet.supportFragmentManager.fragments.last()

    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> viewsOf(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /** The visible text view reading exactly [text]. */
    fun viewWithText(root: View, text: String): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the control showing [text]: the text itself or the nearest parent that takes taps. */
    fun click(activity: Activity, text: String, root: View = activity.window.decorView) {
        var view: View = viewWithText(root, text) ?: throw AssertionError("no \"$text\" on screen: ${texts(root)}")
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        assertTrue("\"$text\" is disabled", view.isEnabled)
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class RecordingListener : PaymentSDK.PaymentSDKListener {
    var ready = false
    var success: PaymentSuccessPayload? = null
    var failed: PaymentFailedPayload? = null
    var cancelled = false

    override fun onReady() { ready = true }
    override fun onSuccess(payload: PaymentSuccessPayload) { success = payload }
    override fun onFailed(payload: PaymentFailedPayload) { failed = payload }
    override fun onCancel() { cancelled = true }
}
