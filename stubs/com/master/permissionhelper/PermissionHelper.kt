// Stand-in for PermissionHelper (not served): asks for runtime permissions through the platform,
// from an Activity or a Fragment, and calls back once the host forwards onRequestPermissionsResult.
package com.master.permissionhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class PermissionHelper {
    private val activity: Activity?
    private val fragment: Fragment?
    private val permissions: Array<String>
    private val requestCode: Int

    constructor(activity: Activity, permissions: Array<String>, requestCode: Int) {
        this.activity = activity
        this.fragment = null
        this.permissions = permissions
        this.requestCode = requestCode
    }

    constructor(fragment: Fragment, permissions: Array<String>, requestCode: Int) {
        this.activity = null
        this.fragment = fragment
        this.permissions = permissions
        this.requestCode = requestCode
    }

    /** The fragment asks, and gets the result; the activity gives the context. */
    constructor(activity: Activity, fragment: Fragment, permissions: Array<String>, requestCode: Int) {
        this.activity = activity
        this.fragment = fragment
        this.permissions = permissions
        this.requestCode = requestCode
    }

    interface PermissionCallback {
        /** Every permission asked for is granted. */
        fun onPermissionGranted()

        /** Some, not all, are granted. */
        fun onIndividualPermissionGranted(grantedPermission: Array<String>)

        /** None is granted; the system would show the request again. */
        fun onPermissionDenied()

        /** None is granted, and the system no longer shows the request ("don't ask again"). */
        fun onPermissionDeniedBySystem()
    }

    private var callback: PermissionCallback? = null
    private var onIndividual: ((Array<String>) -> Unit)? = null
    private var onDenied: ((Boolean) -> Unit)? = null

    private fun host(): Activity = activity ?: fragment!!.requireActivity()

    fun checkSelfPermission(permissions: Array<String>?): Boolean =
        permissions.orEmpty().all { ContextCompat.checkSelfPermission(host(), it) == PackageManager.PERMISSION_GRANTED }

    fun hasPermission(): Boolean = checkSelfPermission(permissions)

    /** Asks for the permissions; the callback gets the whole answer. */
    fun request(callback: PermissionCallback) {
        this.callback = callback
        onIndividual = null
        ask()
    }

    /** Asks for the permissions; [callback] gets those granted, the [denied] callback the refusals. */
    fun requestIndividual(callback: (Array<String>) -> Unit) {
        this.callback = null
        onIndividual = callback
        ask()
    }

    /** Called when a request made by [requestIndividual] is refused, with true if the system refused it. */
    fun denied(callback: (Boolean) -> Unit) {
        onDenied = callback
    }

    private fun ask() {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(host(), it) != PackageManager.PERMISSION_GRANTED }
        when {
            missing.isEmpty() -> answer(permissions.toList(), emptyList())
            fragment != null -> @Suppress("DEPRECATION") fragment.requestPermissions(missing.toTypedArray(), requestCode)
            else -> ActivityCompat.requestPermissions(host(), missing.toTypedArray(), requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        if (requestCode != this.requestCode) return
        val granted = this.permissions.filter { ContextCompat.checkSelfPermission(host(), it) == PackageManager.PERMISSION_GRANTED }
        val refused = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }.filterNotNull()
        answer(granted, refused)
    }

    private fun answer(granted: List<String>, refused: List<String>) {
        val bySystem = refused.any { !ActivityCompat.shouldShowRequestPermissionRationale(host(), it) }
        onIndividual?.let { individual ->
            if (granted.isNotEmpty()) individual(granted.toTypedArray())
            if (refused.isNotEmpty()) onDenied?.invoke(bySystem)
            return
        }
        val cb = callback ?: return
        when {
            granted.size == permissions.size -> cb.onPermissionGranted()
            granted.isNotEmpty() -> cb.onIndividualPermissionGranted(granted.toTypedArray())
            bySystem -> cb.onPermissionDeniedBySystem()
            else -> cb.onPermissionDenied()
        }
    }

    /** Opens the system screen of this app's settings, where permissions can be granted. */
    fun openAppDetailsActivity() {
        host().startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", host().packageName, null))
        )
    }
}
