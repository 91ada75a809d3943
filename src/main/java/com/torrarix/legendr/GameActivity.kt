/*
 * Shows a game page in a WebView, using the intent's data URI, and gives the page's script a small
 * bridge to end the activity and vibrate the device. onCreate configures the WebView and registers
 * the bridge. It loads the page only on a fresh start. On recreation it restores the state that
 * onSaveInstanceState saved instead. The bridge reads the shared preferences through the lazily
 * built mSP before finishing.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.preference.PreferenceManager

class GameActivity : Activity() {

    val LOG by logger()

    inner class WebAppInterface(private val mActivity: Activity) {
        @JavascriptInterface
        fun finish(success: Boolean) {
            // The toast appears only when the page reports success and alertsound is true or has
            // never been set.
            if (success && mSP.getBoolean("alertsound", true)) {
                Toast.makeText(mActivity, "Bravo !", Toast.LENGTH_SHORT).show()
            }
            // The activity finishes on every call, whatever success says.
            mActivity.finish()
        }

        @JavascriptInterface
        fun vibrate(durationMillis: Int) {
            // The script passes an Int, which is widened to the Long that DeviceUtils takes.
            DeviceUtils.vibrate(mActivity, durationMillis.toLong())
        }
    }

    private var mWebview : WebView? = null

    private val mSP : SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this.applicationContext);
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate");
        super.onCreate(savedInstanceState)
        // The slide-in plays only on first creation, not when the activity is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        setContentView(R.layout.activity_game)

        val fileURI = intent.data
        if (fileURI != null && fileURI.path != null) {
            mWebview = findViewById<WebView>(R.id.webView)
            if (savedInstanceState != null) {
                mWebview?.restoreState(savedInstanceState)
            }
            mWebview?.getSettings()?.setJavaScriptEnabled(true)
            mWebview?.getSettings()?.setLoadWithOverviewMode(true)
            mWebview?.getSettings()?.setUseWideViewPort(true)
            mWebview?.getSettings()?.setBuiltInZoomControls(false)
            mWebview?.getSettings()?.setMediaPlaybackRequiresUserGesture(false)
            mWebview?.getSettings()?.setAllowFileAccess(true)
            mWebview?.getSettings()?.setAllowFileAccessFromFileURLs(true)
            // The same bridge is registered under two names, so page script can call either
            // Android.finish or Legendr.finish.
            mWebview?.addJavascriptInterface(WebAppInterface(this), "Android")
            mWebview?.addJavascriptInterface(WebAppInterface(this), "Legendr")
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            mWebview?.setWebViewClient(WebViewClient())
            // Loading only on a fresh start keeps the history restored above from being replaced.
            if (savedInstanceState == null) {
                // Any URI whose text contains http is loaded as given. Otherwise only its path is
                // kept, with the file scheme in front.
                if (fileURI.toString().contains("http")) {
                    mWebview?.loadUrl(fileURI.toString())
                } else {
                    mWebview?.loadUrl("file:///" + fileURI.path)
                }
            }
            LOG.info("file:///" + fileURI.path)
        } else {
            // mWebview stays null here, so every later mWebview?. call does nothing.
            LOG.info("fileURI or getPath is null")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mWebview?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebview?.restoreState(savedInstanceState)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        mWebview?.destroy()
    }

}
