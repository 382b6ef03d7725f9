/*
 * Shows a payment authentication page, given as an HTML string, in a WebView inside a full-screen
 * dialog, and reports completion, cancellation or other page messages to a listener. newInstance
 * stores the markup and a type string, and onCreateView reads them to build one of two layouts: a
 * hidden 1x1 WebView for "DEVICE_COLLECTION", or a rounded card with header, WebView, spinner and
 * footer. createWebView injects JavaScript that reports page activity through an "AndroidBridge"
 * object, and it watches main-frame navigations. Messages and URLs recognised by
 * isCompletionMessage and isCompletionUrl go to handleCompletionDetected, which uses
 * completionFired so this path reports completion once. mainHandler runs the delayed completion
 * dismiss and the delayed WebView destroy.
 */
package com.solreza.sdk.channels

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.solreza.sdk.utils.dpToPx
import java.util.Locale
import org.json.JSONObject

/**
 * Full-screen 3DS popup with WebView.
 */
class ThreeDSPopupFragment : DialogFragment() {

    /**
     * newInstance puts the markup and type in plain fields, not in the arguments Bundle, so a
     * fragment the framework recreates with the no-arg constructor starts with both empty. The two
     * log calls record the type, the length and the first 300 characters of the markup.
     */
    companion object {
        private const val TAG = "ThreeDSPopup"
        fun newInstance(html: String, type: String): ThreeDSPopupFragment {
            Log.d(TAG, "newInstance: type=$type, htmlLength=${html.length}")
            Log.d(TAG, "HTML preview: ${html.take(300)}")
            return ThreeDSPopupFragment().apply {
                this.html = html
                this.popupType = type
            }
        }
    }

    /**
     * Complete comes from handleCompletionDetected. Cancel comes from cancelTapped and from
     * onCancel. ReceiveMessage carries every bridge message that isCompletionMessage rejects,
     * tagged with popupType.
     */
    interface ThreeDSPopupListener {
        fun threeDSPopupDidComplete()
        fun threeDSPopupDidCancel()
        fun threeDSPopupDidReceiveMessage(message: String, type: String)
    }

    /**
     * Set by the host after newInstance. Every call through it is null-safe, so events are dropped
     * while it is unset.
     */
    var listener: ThreeDSPopupListener? = null
    private var html: String = ""
    /**
     * Compared against "DEVICE_COLLECTION" to choose the layout, and passed back with each
     * forwarded message.
     */
    private var popupType: String = ""

    /**
     * webView is assigned in both layouts. progressBar and cardView are assigned only in the card
     * layout, which is why the client callbacks check progressBar.isInitialized before using it.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var cardView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Cancelling on an outside touch goes through onCancel, so the listener hears it as a
        // cancel.
        val dialog = Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /** Back or a touch outside cancels the dialog; the listener hears it as the Cancel button. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // dismissAllowingStateLoss does not reach onCancel, which is why cancelTapped notifies the
        // listener itself.
        listener?.threeDSPopupDidCancel()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The FrameLayout stacks its children, so the backdrop lies under either the hidden
        // WebView or the card.
        val root = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Backdrop tap to dismiss
        val backdrop = View(requireContext()).apply {
            setBackgroundColor(Color.argb(115, 0, 0, 0)) // black 45%
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A tap on the visible backdrop strip around the card cancels the same way the
            // header's Cancel text does.
            setOnClickListener { cancelTapped() }
        }
        root.addView(backdrop)

        // DEVICE_COLLECTION uses a hidden 1x1 WebView (fire-and-forget)
        if (popupType == "DEVICE_COLLECTION") {
            // This branch returns early, so progressBar and cardView stay uninitialised and no
            // header, Cancel text or spinner exists. The raw markup is loaded without
            // wrapHtmlForMobile.
            webView = createWebView()
            webView.layoutParams = FrameLayout.LayoutParams(1, 1).apply {
                gravity = Gravity.CENTER
            }
            webView.visibility = View.INVISIBLE
            root.addView(webView)
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            return root
        }

        // Otherwise: card with header, WebView, footer
        cardView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPx(16f).toFloat()
            }
            clipChildren = true
            clipToPadding = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
                marginStart = dpToPx(16f)
                marginEnd = dpToPx(16f)
                topMargin = dpToPx(20f)
                bottomMargin = dpToPx(20f)
            }
        }

        // Header bar
        val header = FrameLayout(requireContext()).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F7F8FA"))
            }
            // Fixed 52dp height; the title sits at the start and the Cancel text at the end, both
            // vertically centred in the FrameLayout.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(52f)
            )
        }
        val titleLabel = TextView(requireContext()).apply {
            text = "Secure Verification"
            textSize = 16f
            setTextColor(Color.parseColor("#1A1A2E"))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPx(16f), 0, 0, 0)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START or Gravity.CENTER_VERTICAL
            )
        }
        header.addView(titleLabel)

        val cancelButton = TextView(requireContext()).apply {
            text = "Cancel"
            textSize = 15f
            setTextColor(Color.parseColor("#E74C3C"))
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, dpToPx(16f), 0)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.END or Gravity.CENTER_VERTICAL
            )
            setOnClickListener { cancelTapped() }
        }
        header.addView(cancelButton)
        cardView.addView(header)

        // Separator
        val separator = View(requireContext()).apply {
            setBackgroundColor(Color.parseColor("#E0E0E0"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1f)
            )
        }
        cardView.addView(separator)

        // WebView container
        val webContainer = FrameLayout(requireContext()).apply {
            // Height 0 with weight 1 gives this container whatever vertical space is left after
            // the 52dp header, the 1dp separator and the wrap-content footer.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        webView = createWebView()
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The WebView is added before the ProgressBar, so the spinner draws on top of the page
        // until a client callback hides it.
        webContainer.addView(webView)

        // Progress bar
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        webContainer.addView(progressBar)
        cardView.addView(webContainer)

        // Footer
        val footer = TextView(requireContext()).apply {
            text = "\uD83D\uDD12 Secured by NetappsPAY"
            textSize = 11f
            setTextColor(Color.parseColor("#8E8E93"))
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(8f), 0, dpToPx(8f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        cardView.addView(footer)

        root.addView(cardView)

        // Load the 3DS HTML wrapped for mobile rendering
        webView.loadDataWithBaseURL(null, wrapHtmlForMobile(html), "text/html", "UTF-8", null)

        return root
    }

    /**
     * The WebView reference is captured before super.onDestroyView. It is destroyed 5000 ms later
     * on the main looper, independent of the fragment's lifecycle, and any exception from destroy
     * is ignored.
     */
    override fun onDestroyView() {
        // Delay WebView destruction by 5 seconds
        val wv = webView
        super.onDestroyView()
        mainHandler.postDelayed({
            try { wv.destroy() } catch (_: Exception) {}
        }, 5000)
    }

    // MARK: - WebView setup

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        // Called from onCreateView in both layouts. It needs an attached context because of
        // requireContext.
        val wv = WebView(requireContext())

        // Accept cookies + third-party cookies
        val cookieManager = CookieManager.getInstance()
        // CookieManager is a process-wide singleton, so accepting cookies affects every WebView in
        // the app. The third-party setting applies only to this WebView.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(wv, true)

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            // Together with setSupportMultipleWindows, this lets window.open and target=_blank
            // reach onCreateWindow below instead of loading in place.
            javaScriptCanOpenWindowsAutomatically = true
            // HTTP subresources on an HTTPS page are blocked outright.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(true)
            allowContentAccess = false
            allowFileAccess = false
            mediaPlaybackRequiresUserGesture = false
            databaseEnabled = true
            // Enable caching and image loading
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            // Append SDK marker to the user-agent
            userAgentString = "$userAgentString SolreZaSDK/Android"
        }

        wv.setBackgroundColor(Color.WHITE)

        // Bridge: intercept postMessage AND listen for completion signals
        val bridgeScript = """
        (function() {
            var origPostMessage = window.postMessage.bind(window);
            window.postMessage = function(message, targetOrigin, transfer) {
                try { AndroidBridge.onMessage(typeof message === 'string' ? message : JSON.stringify(message)); } catch(e) {}
                return origPostMessage(message, targetOrigin, transfer);
            };
            window.addEventListener('message', function(event) {
                try { AndroidBridge.onMessage(typeof event.data === 'string' ? event.data : JSON.stringify(event.data)); } catch(e) {}
            });
            document.addEventListener('submit', function(e) {
                var form = e.target;
                if (form && form.action && form.action.indexOf('payment-complete') !== -1) {
                    try { AndroidBridge.onMessage(JSON.stringify({type:'payment-complete',source:'3ds-form-submit'})); } catch(ex) {}
                }
            }, true);
            var completionSent = false;
            function checkForCompletion() {
                if (completionSent) return;
                var body = document.body;
                if (!body) return;
                var text = (body.innerText || body.textContent || '').toLowerCase();
                if (text.indexOf('payment successful') !== -1 || text.indexOf('transaction approved') !== -1 ||
                    text.indexOf('payment complete') !== -1 || text.indexOf('authentication successful') !== -1 ||
                    text.indexOf('verification successful') !== -1) {
                    completionSent = true;
                    try { AndroidBridge.onMessage(JSON.stringify({type:'payment-complete',source:'3ds-content-detect'})); } catch(ex) {}
                }
                // Also check if current URL is a completion URL (its path, not a query carrying one)
                var loc = window.location.pathname.toLowerCase();
                if (loc.indexOf('payment-complete') !== -1 || loc.indexOf('callback') !== -1 || loc.indexOf('return_url') !== -1) {
                    completionSent = true;
                    try { AndroidBridge.onMessage(JSON.stringify({type:'payment-complete',source:'3ds-url-detect'})); } catch(ex) {}
                }
            }
            if (typeof MutationObserver !== 'undefined') {
                var obs = new MutationObserver(function() { checkForCompletion(); });
                var start = function() {
                    if (document.body) { obs.observe(document.body, {childList:true,subtree:true,characterData:true}); checkForCompletion(); }
                    else setTimeout(start, 100);
                };
                start();
            }
            setInterval(checkForCompletion, 2000);
        })();
        """.trimIndent()

        // Script to re-enable paste on all inputs and block paste/copy/cut listener registration
        val enablePasteScript = """
        (function() {
            function enablePaste(el) {
                el.onpaste = null;
                el.removeAttribute('onpaste');
                el.removeAttribute('oncopy');
                el.removeAttribute('oncut');
                el.style.webkitUserSelect = 'text';
                el.style.userSelect = 'text';
                el.readOnly = false;
            }
            function enableAll() { document.querySelectorAll('input, textarea').forEach(enablePaste); }
            var origAdd = EventTarget.prototype.addEventListener;
            EventTarget.prototype.addEventListener = function(type, fn, opts) {
                if (type === 'paste' || type === 'copy' || type === 'cut') return;
                return origAdd.call(this, type, fn, opts);
            };
            if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', enableAll);
            else enableAll();
            new MutationObserver(enableAll).observe(document.documentElement, {childList:true,subtree:true});
        })();
        """.trimIndent()

        // The interface method runs on a WebView background thread, so it hops to the UI thread
        // with runOnUiThread. It returns early once the fragment has no activity. Any page or
        // frame loaded in this WebView can call it as AndroidBridge.
        wv.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun onMessage(message: String) {
                Log.d(TAG, "AndroidBridge.onMessage: ${message.take(500)}")
                val activity = activity ?: return
                activity.runOnUiThread {
                    // Completion messages are consumed here and never reach
                    // threeDSPopupDidReceiveMessage.
                    if (isCompletionMessage(message)) {
                        Log.d(TAG, "Message IS completion → handleCompletionDetected()")
                        handleCompletionDetected()
                    } else {
                        Log.d(TAG, "Message is NOT completion, forwarding to listener")
                        listener?.threeDSPopupDidReceiveMessage(message, popupType)
                    }
                }
            }
        }, "AndroidBridge")

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The spinner is hidden at 100% progress, or earlier by onPageFinished or a
                // main-frame error, whichever comes first.
                if (newProgress >= 100 && this@ThreeDSPopupFragment::progressBar.isInitialized) progressBar.visibility = View.GONE
            }

            // Alerts are never shown. Returning true after confirm() tells the page that the
            // dialog was handled.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.confirm()
                return true
            }

            // confirm() dialogs are answered as OK without any UI, so a page's confirm() call
            // returns true.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.confirm()
                return true
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Returning false when the view or transport is missing makes the page's
                // window.open fail.
                val parent = view ?: return false
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // A WebView cannot host its own popup: a new one takes the window and hands the
                // page it opens to this one.
                transport.webView = WebView(parent.context).apply {
                    // The helper WebView is never added to a layout. Its first navigation is
                    // cancelled and loaded in the parent instead, so popups replace the current
                    // page.
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(popup: WebView?, request: WebResourceRequest?): Boolean {
                            request?.url?.let { parent.loadUrl(it.toString()) }
                            return true
                        }
                    }
                }
                // Sending the message hands the transport's WebView back to the engine; without it
                // the new window is never created.
                resultMsg.sendToTarget()
                return true
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "onPageStarted: $url")
            }

            // Order matters: the spinner is hidden and the three scripts are injected on every
            // page finish, including a completion page, before the URL check can return.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished: $url")
                if (this@ThreeDSPopupFragment::progressBar.isInitialized) {
                    progressBar.visibility = View.GONE
                }

                // Inject bridge script to intercept postMessage calls
                view?.evaluateJavascript(bridgeScript, null)
                // Inject paste-enabling script
                view?.evaluateJavascript(enablePasteScript, null)

                // Inject viewport meta for responsive rendering
                view?.evaluateJavascript("""
                (function() {
                    if (!document.querySelector('meta[name=viewport]')) {
                        var meta = document.createElement('meta');
                        meta.name = 'viewport';
                        meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                        document.head.appendChild(meta);
                    }
                })();
                """.trimIndent(), null)

                // Check if navigation reached completion URL
                if (url != null && isCompletionUrl(url)) {
                    // A form POST to a completion URL does not pass through
                    // shouldOverrideUrlLoading, so it is caught here after the page loads. The
                    // early return skips the diagnostic logging.
                    Log.d(TAG, "onPageFinished: COMPLETION URL detected → handleCompletionDetected()")
                    handleCompletionDetected(fromUrlNavigation = true)
                    return
                }

                // Log page body text to diagnose 3DS scenario
                view?.evaluateJavascript(
                    "(function(){ return document.body ? document.body.innerText.substring(0, 500) : 'NO BODY'; })()"
                ) { bodyText ->
                    Log.d(TAG, "Page body text: $bodyText")
                }
                // Also log the actual current URL in browser
                view?.evaluateJavascript("(function(){ return window.location.href; })()") { actualUrl ->
                    Log.d(TAG, "Actual window.location.href: $actualUrl")
                }
            }

            // Returning true cancels the navigation, so a main-frame completion URL never loads in
            // the WebView. iframe navigations and all other URLs load normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                Log.d(TAG, "shouldOverrideUrlLoading: $url (isMainFrame=${request.isForMainFrame})")
                // Only main-frame navigations are treated as payment completion.
                if (request.isForMainFrame && isCompletionUrl(url)) {
                    Log.d(TAG, "shouldOverrideUrlLoading: COMPLETION URL (main frame) → handleCompletionDetected()")
                    handleCompletionDetected(fromUrlNavigation = true)
                    return true
                }
                return false
            }

            // Errors only hide the spinner on main-frame failures. The listener is not told, and
            // the popup stays open for the user to cancel.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.e(TAG, "onReceivedError: url=${request?.url} error=${error?.description} (isMainFrame=${request?.isForMainFrame})")
                if (request?.isForMainFrame == true && this@ThreeDSPopupFragment::progressBar.isInitialized) {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                // Log key subresource loads to debug 3DS flow
                if (url != null && (url.contains("payment") || url.contains("cardinal") || url.contains("return") || url.contains("callback"))) {
                    Log.d(TAG, "onLoadResource: $url")
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // HTTP error statuses are only logged and do not end the flow.
                Log.e(TAG, "onReceivedHttpError: url=${request?.url} status=${errorResponse?.statusCode} reason=${errorResponse?.reasonPhrase}")
            }
        }

        return wv
    }

    // MARK: - Responsive HTML wrapper

    private fun wrapHtmlForMobile(rawHtml: String): String {
        // Inject a viewport meta (if missing) and responsive CSS into the 3DS content.
        val hasViewport = rawHtml.contains("viewport", ignoreCase = true)
        // The check matches "viewport" anywhere in the markup, including plain text, and any match
        // suppresses the injected meta tag. The CSS is injected in every case, and its !important
        // rules override the page's own widths and margins; the 16px input font keeps focused
        // fields legible.
        val viewportMeta = if (hasViewport) "" else """<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">"""

        val responsiveCss = """<style>
    html, body {
        width: 100% !important;
        max-width: 100vw !important;
        overflow-x: hidden !important;
        -webkit-text-size-adjust: 100% !important;
    }
    body {
        margin: 0 !important;
        padding: 8px !important;
        box-sizing: border-box !important;
    }
    img, table, form, div {
        max-width: 100% !important;
    }
    iframe {
        width: 100% !important;
        min-height: 350px !important;
        border: none !important;
    }
    input, select, textarea, button {
        max-width: 100% !important;
        box-sizing: border-box !important;
        font-size: 16px !important;
    }
    table {
        table-layout: fixed !important;
        word-wrap: break-word !important;
    }
</style>"""

        // Inject viewport + responsive CSS
        var wrapped = rawHtml

        // If html has <head>, inject right after the opening <head> tag
        if (rawHtml.contains("<head", ignoreCase = true)) {
            // For markup starting "<html><head><title>", the match covers "<head>" at indices 6 to
            // 11, so range.last + 1 = 12. The meta tag and CSS are inserted at index 12, just
            // inside the opening tag and before the title.
            val headEnd = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(rawHtml)
            if (headEnd != null) {
                wrapped = rawHtml.substring(0, headEnd.range.last + 1) +
                    viewportMeta + "\n" + responsiveCss +
                    rawHtml.substring(headEnd.range.last + 1)
            }
        } else if (rawHtml.contains("<html", ignoreCase = true)) {
            // Has <html> but no <head> — inject head
            val htmlEnd = Regex("<html[^>]*>", RegexOption.IGNORE_CASE).find(rawHtml)
            // A null match means "<html" appears without a closing ">", so the whole markup is
            // wrapped as a fragment instead.
            if (htmlEnd != null) {
                wrapped = rawHtml.substring(0, htmlEnd.range.last + 1) +
                    "<head>" + viewportMeta + "\n" + responsiveCss + "</head>" +
                    rawHtml.substring(htmlEnd.range.last + 1)
            } else {
                wrapped = "<html><head>" + viewportMeta + "\n" + responsiveCss + "</head><body>" +
                    rawHtml +
                    "</body></html>"
            }
        } else {
            // Bare HTML fragment — wrap in html/head/body
            wrapped = "<html><head>" + viewportMeta + "\n" + responsiveCss + "</head><body>" +
                rawHtml +
                "</body></html>"
        }

        return wrapped
    }

    // MARK: - Actions

    private fun cancelTapped() {
        // dismissAllowingStateLoss works even after the host has saved state, so Cancel still
        // closes the dialog then.
        dismissAllowingStateLoss()
        listener?.threeDSPopupDidCancel()
    }

    /** Ensures completion is handled only once. */
    private var completionFired = false
    /**
     * Bound to the main looper. Both the 3-second completion dismiss and the 5-second WebView
     * destroy are posted here, and neither is removed when the fragment goes away.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Every caller runs on the main thread, either through runOnUiThread from the bridge or
     * through WebViewClient callbacks. That is why a plain Boolean is enough to latch completion
     * once across messages, page finishes and intercepted navigations.
     */
    private fun handleCompletionDetected(fromUrlNavigation: Boolean = false) {
        Log.d(TAG, "handleCompletionDetected() called, completionFired=$completionFired, fromUrl=$fromUrlNavigation")
        if (completionFired) return
        completionFired = true

        if (fromUrlNavigation) {
            // URL navigation (payment-complete, callback) → dismiss immediately.
            Log.d(TAG, "COMPLETION FIRED (URL navigation) → dismissing immediately")
            dismissAllowingStateLoss()
            listener?.threeDSPopupDidComplete()
            return
        }

        // Content detection → keep the popup open for 3s so a following redirect
        // can still load, then dismiss and report completion.
        Log.d(TAG, "COMPLETION FIRED (content detection) → delaying dismiss for redirect chain")
        mainHandler.postDelayed({
            // The fragment may already be gone after 3 seconds, so the dismiss is guarded, but the
            // listener is still told of completion.
            if (isAdded) {
                dismissAllowingStateLoss()
            }
            listener?.threeDSPopupDidComplete()
        }, 3000)
    }

    private fun isCompletionUrl(url: String): Boolean {
        // Only the path counts: a challenge page's own query often carries the return address.
        val lower = (Uri.parse(url).path ?: "").lowercase(Locale.ROOT)
        val result = lower.contains("payment-complete") ||
            lower.contains("/callback") ||
            lower.contains("return_url")
        if (result) {
            Log.d(TAG, "isCompletionUrl($url) = TRUE")
        }
        return result
    }

    private fun isCompletionMessage(message: String): Boolean {
        // Case-insensitive matching of the exact strings "complete" and "payment-complete" comes
        // first. For example, "Complete" returns true before any JSON parsing.
        val lower = message.lowercase(Locale.ROOT)

        if (lower == "complete" || lower == "payment-complete") {
            Log.d(TAG, "isCompletionMessage: matched string '$lower'")
            return true
        }

        // Non-JSON text such as "hello", or a JSON array, makes JSONObject throw, and the method
        // falls through to false.
        try {
            val json = JSONObject(message)

            // 3DS iframe / content detection: {"type": "payment-complete"}
            val type = json.optString("type", "").lowercase(Locale.ROOT)
            // Uses contains rather than equality, so any type value containing payment-complete
            // matches, including the script's own messages.
            if (type.contains("payment-complete")) return true

            // {"status": "complete", ...}
            val status = json.optString("status", "").lowercase(Locale.ROOT)
            if (status == "complete") return true

            // Unlike the checks above, this pair is case-sensitive:
            // {"source":"payment-iframe","status":"success"} matches, but status "Success" does
            // not.
            if (json.optString("source", "") == "payment-iframe" &&
                json.optString("status", "") == "success") return true

            // Anything tagged as 3ds-* by our content detector or URL detector
            val source = json.optString("source", "")
            // Catches all messages built by the injected script, whose sources are
            // 3ds-form-submit, 3ds-content-detect and 3ds-url-detect.
            if (source.startsWith("3ds-")) return true

            // Profile completion message
            if (json.optString("MessageType", "") == "profile.completed") return true

        } catch (_: Exception) {
            // Not JSON
        }

        return false
    }
}
