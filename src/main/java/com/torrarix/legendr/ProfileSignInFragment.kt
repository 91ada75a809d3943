/*
 * Shows either a sign-in screen or a signed-in profile card, chosen by whether the
 * "logged_user_id" preference exists. Sign-in runs as a chain: the button may first ask about
 * existing local orders, which sets mMigrateFromAnonymous, then a privacy dialog, a method chooser
 * and the Google sign-in intent, whose result returns through onActivityResult into
 * handleSignInResult. That method sends the account's token to the back office on a worker thread
 * and, on a reply, stores the user locally, writes the preference key, wipes the anonymous tables
 * and refreshes the ProfileFragment on the main thread.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.vr.cardboard.ThreadUtils
import com.torrarix.legendr.entities.user.User
import com.torrarix.legendr.network.CloudService
import com.torrarix.legendr.network.CloudServiceHelper
import com.squareup.picasso.Picasso
import dev.shreyaspatil.MaterialDialog.MaterialDialog
import java.util.Locale
import org.json.JSONObject

/**
 * The preference key "logged_user_id" ties the two halves together: handleSignInResult writes it,
 * and onCreateView and onViewCreated read it to pick the layout and the wiring.
 */
class ProfileSignInFragment : Fragment() {
    val LOG by logger()

    /**
     * Lazy because requireContext() only works once the fragment is attached; the first use is in
     * onViewCreated or later.
     */
    private val mUserDatabase      by lazy { UserDatabase.getInstance(requireContext()) }
    /**
     * Lazy so the context is read at first use in onCreateView, when the fragment is attached.
     */
    private val mSP                by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Matched in onActivityResult to pick out the result of the sign-in intent started in
     * signInAction.
     */
    private val RC_SIGN_IN = 30

    /**
     * Set by the order dialog or the no-orders path before the privacy dialog opens, then read
     * when the login request is built.
     */
    private var mMigrateFromAnonymous : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout picked here decides which views exist; onViewCreated repeats the same key
        // test, so it only looks up sign_in in the sign-in layout.
        return when {
            mSP.contains("logged_user_id") -> { inflater.inflate(R.layout.profile_signed_in, container,
                false) }
            else -> { inflater.inflate(R.layout.profile_sign_in, container, false)}
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!isAdded) return

        if (!mSP.contains("logged_user_id")) {
            view.findViewById<View>(R.id.sign_in).setOnClickListener {
                if (isDetached)
                    return@setOnClickListener
                // With at least one stored order the user is asked first: yes sets the migrate
                // flag to true, no sets it to false, and both go on to the privacy dialog. With
                // zero orders the flag is set to true without asking.
                if (mUserDatabase.ordersDao().count() > 0) {
                    MaterialDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.dialog_title_warning))
                        .setMessage(getString(R.string.warning_keep_orders_when_signin))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes).uppercase(Locale.getDefault())) { di, i ->
                            mMigrateFromAnonymous = true
                            showPrivacyPolicy()
                            di.dismiss()
                        }
                        .setNegativeButton(getString(R.string.no)) { di, i ->
                            mMigrateFromAnonymous = false
                            showPrivacyPolicy()
                            di.dismiss()
                        }
                        .build().show()
                } else {
                    mMigrateFromAnonymous = true
                    showPrivacyPolicy()
                }
            }
        } else {
            // Update UI with user details
            mUserDatabase.userDao().getLast()?.let { it ->
                "${it.getData("firstname", "") as? String ?: ""} ${it.getData("lastname", "") as? String ?: ""}".also {
                    // Missing name fields become empty strings, so a stored firstname "Sam" with
                    // no lastname shows "Sam " with a trailing space.
                    view.findViewById<TextView>(R.id.display_name)?.text = it
                }
                (it.getData("picture") as? String)?.let {
                    // The picture is loaded only when the stored "picture" value is a String;
                    // otherwise the layout's image stays as it is.
                    Picasso.get().load(it)
                        .into(view.findViewById<ImageView>(R.id.profile_image))
                }
            }
        }
    }

    fun showPrivacyPolicy() {
        // Provide briefing about data
        val signInDialog = MaterialDialog.Builder(requireActivity())
            .setTitle(getString(R.string.privacy_policy))
            .setAnimation(R.raw.signin_anim)
            .setMessage(getString(R.string.app_privacy_signin_msg))
            .setPositiveButton(getString(R.string.common_signin_button_text)) { di, i ->
                signInAction()
                di.dismiss()
            }
            .setNegativeButton(getString(R.string.privacy_policy)) { di, i ->
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://${getString(R.string.url_privacy_policy)}")).apply {
                    startActivity(this)
                }
            }
            .setCancelable(true)
            .build()
        // setAnimation above gives the dialog an animation view; adjustViewBounds keeps the
        // animation's aspect ratio inside the dialog.
        signInDialog.animationView!!.adjustViewBounds = true
        signInDialog.show()
    }

    fun signInAction() {
        LOG.info("signInAction")

        if (isDetached) return

        // Only one option is offered; the click handler compares by text, so any future option
        // with other text falls to the coming-soon Toast.
        val options = ArrayList<CharSequence>()
            .apply {
                add(getString(R.string.common_signin_button_text_long))
            }.toTypedArray()

        AlertDialog.Builder(activity).run {
            setTitle("Please choose a sign-in method")
            setItems(options) { dialog, which ->
                val selectedText = options[which].toString()
                if (selectedText == getString(R.string.common_signin_button_text_long)) {
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build()
                    // Any cached account is signed out of the same client before the sign-in
                    // intent is launched.
                    GoogleSignIn.getClient(activity as Activity, gso).also {
                        // Check for existing Google Sign In account, if the user is already signed in
                        // the GoogleSignInAccount will be non-null.

                        // Signout
                        if (GoogleSignIn.getLastSignedInAccount(activity as Activity) != null) {
                            it.signOut()
                        }

                        // Start a new sign-in intent flow
                        startActivityForResult(it.signInIntent, RC_SIGN_IN)
                    }
                } else {
                    Toast.makeText(activity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                }
            }
            show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LOG.info("onActivityResult")
        if (requestCode == RC_SIGN_IN) { // The Task returned from this call is always completed, no need to attach a listener.
            LOG.info("onActivityResult : Request code is RC_SIGN_IN")
            // resultCode is not checked; a cancelled or failed sign-in comes back as an
            // ApiException when handleSignInResult reads the task.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {

        LOG.info("handleSignInResult")

        try {
            // getResult throws ApiException on failure, caught at the end of this method; a null
            // account returns without any change.
            val account: GoogleSignInAccount = completedTask.getResult(ApiException::class.java)
                ?: return
            val idToken: String? = account.idToken

            // device_id falls back to an empty string when none is stored, and
            // migrate_from_anonymous is only added when the flag is true, so the back office sees
            // it absent rather than false.
            val loginJson = JSONObject("{}").apply {
                put("anon_user_id",DeviceUtils.getUserId(requireContext()))
                put("device_id",mSP.getString("device_id",""))
                put("email", account.email)
                put("id_token" ,idToken)
                if (mMigrateFromAnonymous)
                    put("migrate_from_anonymous", true)
            }

            // Show a waiting caption on the button
            view?.findViewById<Button>(R.id.sign_in)?.let {
                // The button only exists in the sign-in layout, so in the signed-in layout this
                // lookup finds nothing and no caption is set.
                it.text = getString(R.string.please_wait)
            }

            // The network call and database writes run off the main thread; every view change is
            // posted back through ThreadUtils.runOnUiThread.
            Thread {

                val res = CloudServiceHelper.GoogleVerifyUserLogin(requireContext(), loginJson)

                // The result of the service start decides whether the login counts as accepted
                (res?.run {
                    LOG.info("Back-office confirmed\n" + this)
                    // The whole reply is kept as json_data, and getData("id") below reads the
                    // user's id out of it.
                    val user = User().apply {
                        json_data = this@run.toString()
                    }
                    // Only one local user row is kept: when a row exists its id is copied so
                    // update overwrites it, and an empty table gets an insert.
                    mUserDatabase.userDao().getLast() ?.let {
                        user.id = it.id
                        mUserDatabase.userDao().update(user)
                    } ?: run {
                        mUserDatabase.userDao().insert(user)
                    }

                    // The reply must carry a String "id", because the cast throws otherwise; once
                    // written, this key makes the next onCreateView pick the signed-in layout.
                    mSP.edit()
                        .putString("logged_user_id", user.getData("id") as String)
                        .apply()

                    // Clear local data kept for the anonymous user
                    mUserDatabase.also {
                        // These tables are cleared after every accepted login, whichever way the
                        // migrate flag was set; the flag only travels to the back office.
                        it.ordersDao().deleteAll()
                        it.tourSessionDao().deleteAll()
                        it.xpSessionDao().deleteAll()
                    }

                    // Cloud service start
                    try {
                        // When the fragment has lost its context the service is not started; an
                        // IllegalStateException from startService is printed and not rethrown.
                        context?.let {
                            it.startService(
                                android.content.Intent(context, CloudService::class.java))
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }) ?: run {
                    LOG.info("Back-office refused to login")
                    // The denial text replaces the waiting caption on the main thread, and
                    // return@Thread skips both the profile refresh and the login event.
                    ThreadUtils.runOnUiThread {
                        view?.findViewById<Button>(R.id.sign_in)?.let {
                            it.text = "ACCESS DENIED"
                        }
                    }
                    return@Thread
                }

                // Update UI
                ThreadUtils.runOnUiThread {
                    // The user may have left the profile screen before the back office answered.
                    val activity = activity ?: return@runOnUiThread
                    (activity.supportFragmentManager.findFragmentByTag("ProfileFragment")
                            as ProfileFragment?)?.also {
                        // Detaching and re-attaching with commitNow rebuilds the ProfileFragment's
                        // views immediately, so they are recreated after the new user and key are
                        // stored.
                        activity.supportFragmentManager.beginTransaction().detach(it).commitNow()
                        activity.supportFragmentManager.beginTransaction().attach(it).commitNow()
                    }
                }

                (activity).also {
                    // The login event is logged only when the host is a HomeActivity and the build
                    // flavor is "legendr"; a detached fragment yields a null activity and logs
                    // nothing.
                    if (it is HomeActivity) {
                        // Event logging
                        if (BuildConfig.FLAVOR == "legendr") {
                            it.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN) {
                                param(FirebaseAnalytics.Param.METHOD, "google")
                            }
                        }
                    }
                }

            }.start()

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            LOG.warning("signInResult failed code: ${e.statusCode} msg: ${e.message}")
            // A cancelled sign-in restores the normal button label; any other status shows its
            // number, for example "Failed with error code : 12" for status 12.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                view?.findViewById<Button>(R.id.sign_in)?.let {
                    it.text = getString(R.string.common_signin_button_text)
                }
            else
                view?.findViewById<Button>(R.id.sign_in)?.let {
                    it.text = "Failed with error code : ${e.statusCode}"
                }
        }
    }

}
