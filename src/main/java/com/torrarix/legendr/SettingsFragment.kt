/*
 * Builds the settings screen from preference XML and wires click handlers that open system
 * settings, the store page, the update activity, a logout dialog, a Bluetooth restart and local
 * data deletion. onCreatePreferences loads the base entries (plus developer entries in developer
 * mode), then sets handlers and summaries; while a tour is active it disables several entries and
 * turns on an options menu. Preference changes are only heard between onResume and onPause, where
 * developer mode flips rebuild the fragment and the two GPS-forcing switches are kept from both
 * being on. History clearing and logout delete rows through UserDatabase DAOs.
 */
package com.torrarix.legendr

import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import android.content.SharedPreferences
import com.google.android.material.snackbar.Snackbar
import dev.shreyaspatil.MaterialDialog.MaterialDialog
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.logging.Logger

/**
 * The fragment is its own SharedPreferences listener; registration is paired with onResume and
 * onPause below.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy because activity is null until the fragment is attached; the first read happens in
     * onCreatePreferences, after attachment.
     */
    val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(activity)
    }

    val LOG by logger()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        LOG.info("onCreatePreferences")

        addPreferencesFromResource(R.xml.fragment_preference)
        activity?.title = getString(R.string.menu_nav_profile)

        // Developer entries are appended after the base ones, so the findPreference calls below
        // can reach them; a later change of developer_mode is handled by rebuilding the fragment
        // in onSharedPreferenceChanged.
        if (mSP.getBoolean("developer_mode", false)) {
            // Load the developers preferences
            addPreferencesFromResource(R.xml.fragment_preference_developers)
        }

        findPreference<Preference>("language")?.setOnPreferenceClickListener {
            // Each click listener here returns false, so the click is not reported as consumed and
            // the preference's own default click handling still runs.
            startActivityForResult(Intent(Settings.ACTION_LOCALE_SETTINGS), 0)
            false
        }

        findPreference<Preference>("show_welcome_tutorial")?.setOnPreferenceClickListener {
            mSP.edit()?.putBoolean("firstrun", true)?.apply()
            startActivity(Intent(activity, WelcomeActivity::class.java))
            false
        }

        findPreference<Preference>("reset_downloaded_files")?.let { preference ->
            activity?.let { activity ->
                // folder size
                LOG.info("reset_downloaded_files")
                // The size is measured once, when the screen is built, over the whole app
                // directory; a size of 0 leaves the entry disabled.
                val dirPath = MediaHelper.getAppDirectory(requireContext()).absolutePath + "/"
                val dirSize = MediaHelper.getFolderSize(File(dirPath))
                LOG.info("reset_downloaded_files : folder size is " + dirSize)
                if (dirSize > 0) {
                    preference.setTitle("Supprimer les données (" + MediaHelper.getReadableSizeString(dirSize) + ")")

                    // Deletes numbered subfolders one by one: destinationId starts at 1 and i is
                    // always one more, so folders 1, 2, … 98 are removed; when 98 is deleted i
                    // becomes 99, which passes the > 98 test and ends the loop, disabling the
                    // entry and dropping the size from its title.
                    preference.setOnPreferenceClickListener {
                        var destinationId = 1
                        var end = false
                        while(!end){
                            val i = destinationId + 1
                            val dirPath = MediaHelper.getAppDirectory(requireContext()).absolutePath + "/" + destinationId + "/"
                            val dir = File(dirPath)
                            MediaHelper.deleteRecursive(dir)
                            if (i > 98){
                                end = true
                                preference.setEnabled(false)
                                preference.setTitle("Supprimer les données")
                            }
                            destinationId = i
                        }
                        false
                    }
                } else {
                    preference.setEnabled(false)
                }
            }
        }

        findPreference<Preference>("reset_has_cardboard")?.setOnPreferenceClickListener {

            // Removing the key, rather than writing a value, makes later reads of has_cardboard
            // fall back to whatever default the reader passes.
            mSP.edit()?.remove("has_cardboard")?.apply()
            Toast.makeText(context, "Cardboard preference reset", Toast.LENGTH_SHORT).show()
            false
        }

        findPreference<Preference>("update_app")?.let { it ->
            // Get the current version
            it.setTitle(getString(R.string.app_name) + " - Version 2.65")

            it.setOnPreferenceClickListener {
                // The market URI is tried first; if no installed activity can handle it,
                // ActivityNotFoundException is caught and the web store page is opened instead.
                try {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context?.packageName)
                            )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=${context?.packageName}")
                            )
                    )
                }
                false
            }
        }

        // Update database
        findPreference<Preference>("update_database")?.let { pref ->
            // set the last update summary
            if (activity != null) {
                // The database file's modification time is appended on a new line of the existing
                // summary. File.lastModified returns 0 when the file does not exist, which
                // getDatetime renders as the epoch in the local time zone.
                val summaryText = pref.summary.toString() + """
                
                Version actuelle : ${getDatetime(requireActivity().getDatabasePath("database.db").lastModified())}
                """.trimIndent()

                pref.summary = summaryText
            }

            pref.setOnPreferenceClickListener {
                if (activity != null) {
                    // Only with a connection does it start UpdateActivity and finish the current
                    // activity, returning early; every other case, including a null activity,
                    // falls through to the "No internet" toast.
                    if (DetectConnection.checkInternetConnection(requireContext())) {
                        // Launch the download activity
                        startActivity(Intent(activity, UpdateActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        // Close the current activity
                        requireActivity().finish()
                        return@setOnPreferenceClickListener false
                    }
                }

                Toast.makeText(context, "No internet", Toast.LENGTH_SHORT).show()
                false
            }
        }

        findPreference<Preference>("privacy_policy")?.setOnPreferenceClickListener {
            if(getString(R.string.url_privacy_policy).startsWith("http")) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_privacy_policy))
                    )
                )
            }
            else {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://"+getString(R.string.url_privacy_policy))
                    )
                )
            }
            false
        }

        // Logout button
        findPreference<Preference>("logout")?.let{
            // Both enabled and visible follow whether logged_user_id is stored, so a logged-out
            // user does not see the entry at all.
            it.isEnabled = mSP.contains("logged_user_id")
            it.isVisible = mSP.contains("logged_user_id")

            val user = mUserDatabase.userDao().getLast()
            // When no user row exists the safe call yields null, and toString on it gives the text
            // "null" as the summary.
            it.summary = user?.getData("email", "anonymous").toString()

            // The listener is attached only if the entry was enabled here; the active-tour block
            // below may still disable it afterwards.
            if (it.isEnabled) {
                it.setOnPreferenceClickListener { _ ->
                    MaterialDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.dialog_title_warning))
                        .setMessage("Êtes-vous sûr(e) de vouloir vous déconnecter ?")
                        .setCancelable(true)
                        .setPositiveButton(getString(android.R.string.ok).replaceFirstChar {
                            // Capitalises the first character of the platform OK label, e.g. "ok"
                            // becomes "Ok"; this it is the character, shadowing the preference.
                            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                        }) { dialogInterface, _ ->
                            logoutAction()
                            dialogInterface.dismiss()
                        }.setNegativeButton(getString(R.string.cancel_button)) { dialogInterface, _ ->
                            dialogInterface.dismiss()

                        }.build().show()
                    false
                }
            }
        }

        // BT
        findPreference<Preference>("reset_bt")?.let {

            it.setOnPreferenceClickListener {
                Toast.makeText(context, "disabling bluetooth", Toast.LENGTH_SHORT).show()
                // Bluetooth is disabled at once and re-enabled 2000 ms later by a Handler on the
                // current (main) thread's looper. The context check guards only the toast, so
                // enable runs even if the fragment has been detached by then.
                BluetoothAdapter.getDefaultAdapter().disable()
                Handler().postDelayed( {
                    if(context != null) {
                        Toast.makeText(context, "enabling bluetooth", Toast.LENGTH_SHORT).show()
                    }
                    BluetoothAdapter.getDefaultAdapter().enable()
                }, 2000)
                false
            }
        }

        // PlayerID
        findPreference<Preference>("user_id")?.let {  pref ->
            pref.summary = DeviceUtils.getUserId(requireContext())
        }

        // A non-zero active_tour_id means a tour is running; the entries below are disabled for
        // its duration, except that god_mode keeps the database update reachable.
        if (mSP.getInt("active_tour_id", 0) != 0) {
            // While a tour is active, parameters cannot be accessed
            findPreference<Preference>("new_interface")?.let {
                it.isEnabled = false
            }

            findPreference<Preference>("reset_downloaded_files")?.let {
                it.isEnabled = false
            }

            if (!mSP.getBoolean("god_mode", false)){
                findPreference<Preference>("update_database")?.let {
                    it.isEnabled = false
                }
            }

            findPreference<Preference>("clear_history")?.let {
                it.isEnabled = false
            }

            findPreference<Preference>("logout")?.let {
                it.isEnabled = false
            }

            // The options menu is requested only in this case, so onCreateOptionsMenu is only
            // reached while a tour is active.
            setHasOptionsMenu(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LOG.info("onViewCreated")
        // Set here rather than in onCreatePreferences because the Snackbar needs the fragment's
        // view. Unlike logout, it clears orders and session rows but keeps the user table and the
        // stored user id.
        findPreference<Preference>("clear_history")?.setOnPreferenceClickListener {

            requireActivity().apply {
                with(UserDatabase.getInstance(this)) {
                    ordersDao().deleteAll()
                    tourSessionDao().deleteAll()
                    xpSessionDao().deleteAll()
                }
            }

            Snackbar.make(view, "History cleared", Snackbar.LENGTH_SHORT)
                .show()
            false
        }
    }

    /**
     * Because registration happens only while resumed, changes written while the fragment is
     * paused are never seen here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        LOG.info("onSharedPreferenceChanged")

        // Replacing the fragment with a new instance reruns onCreatePreferences, which adds or
        // omits the developer XML according to the new value.
        if (key == "developer_mode") {
            // The user switched the developer mode, apply the changes
            val isDev = sharedPreferences.getBoolean("developer_mode", false)
            if (isDev) {
                // User became a developer, toast about it
                Toast.makeText(context, "Félicitation, vous êtes désormais un développeur !", Toast.LENGTH_SHORT)
                    .show()
            }

            // Refresh the Fragment
            parentFragmentManager.beginTransaction()
                .replace(R.id.flContent, SettingsFragment(), "SettingsFragment")
                .commit()
        }

        if (key == "force_gps_off") {
            // The two GPS forcing options are kept mutually exclusive. Turning one on clears the
            // other and disables it while the changed one is on.
            if (sharedPreferences.getBoolean("force_gps_off", false)) sharedPreferences.edit().putBoolean("force_gps_on", false).apply()
            // The write to force_gps_on above can itself trigger a callback for that key; its
            // branch then reads false, makes no write and only re-enables force_gps_off, so the
            // two handlers do not loop.
            findPreference<Preference>("force_gps_on")?.isEnabled =
                !sharedPreferences.getBoolean("force_gps_off", false)
        }

        if (key == "force_gps_on") {
            if (sharedPreferences.getBoolean("force_gps_on", false)) sharedPreferences.edit().putBoolean("force_gps_off", false).apply()
            findPreference<Preference>("force_gps_off")?.isEnabled =
                !sharedPreferences.getBoolean("force_gps_on", false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the settings action menu before the base implementation runs.
        inflater.inflate(R.menu.settings_top_action_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        // Registered on the preference manager's SharedPreferences, and unregistered in onPause
        // before super, so callbacks only arrive while the fragment is in the foreground.
        preferenceManager.sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        LOG.info("onPause")
        preferenceManager.sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /**
     * Converts epoch milliseconds to local day/month/year and 24-hour time; for example, 0 in a
     * UTC zone gives 01/01/1970 00:00.
     */
    private fun getDatetime(time: Long): String {
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = time
        return DateFormat.format("dd/MM/yyyy HH:mm", calendar).toString()
    }

    /**
     * Lazy so requireContext is only called once the fragment is attached; the first use is the
     * logout summary in onCreatePreferences.
     */
    private val mUserDatabase: UserDatabase by lazy {
        UserDatabase.getInstance(requireContext())
    }

    /**
     * Removes the stored user id and deletes orders, tour sessions, XP sessions and users, then
     * replaces this fragment so the logout entry is rebuilt hidden.
     */
    private fun logoutAction() {
        mSP.edit().remove("logged_user_id").apply()

        // Clean the tour sessions history
        mUserDatabase.ordersDao().deleteAll()
        mUserDatabase.tourSessionDao().deleteAll()
        mUserDatabase.xpSessionDao().deleteAll()
        mUserDatabase.userDao().deleteAll()

        // Refresh the Fragment
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.flContent, SettingsFragment(), "SettingsFragment")
            .commit()

        // The replace transaction commits asynchronously, so the old view still exists here and
        // the Snackbar can be attached to it.
        view?.let {
            Snackbar.make(it, "You're now anonymous, again!", Snackbar.LENGTH_SHORT).show()
        }
    }
}
