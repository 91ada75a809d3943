/*
 * Shows the active tour's targets as cards in a RecyclerView and sends each tap to opening,
 * navigating to or unlocking a target. The host TargetActivity owns the shared state: its targets
 * list, progression percentage, active tour and TourDatabase. onViewCreated takes the database
 * from the activity and then wires the header, the progress balloon, the finished-tour card, the
 * adapter and the location permission warning. refreshList brings the visible cards and the
 * seekbar back in line after the activity changes its targets. Click handlers change a Target's
 * seen and locked flags in place and then rebind that one card with notifyItemChanged.
 */
package com.torrarix.legendr

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.HomeDestinationMapFragment.Companion.convertDpToPixel
import com.torrarix.legendr.entities.tour.Location
import com.torrarix.legendr.entities.tour.Media
import com.torrarix.legendr.entities.tour.Target
import com.torrarix.legendr.entities.tour.Translation
import com.torrarix.legendr.entities.tour.Xp
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect
import com.squareup.picasso.Picasso

import dev.shreyaspatil.MaterialDialog.MaterialDialog
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface

import java.io.File
import java.util.Locale

class TargetListFragment : Fragment() {
    val LOG by logger()
    /**
     * Read lazily, so the fragment's context is resolved on first use; only the "developer_mode"
     * flag is read from it, by the long-press and code-entry paths.
     */
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    /**
     * Copied from the activity in onViewCreated and null until then; onViewCreated returns before
     * attaching the adapter when it is still null, so the adapter's database reads only run with a
     * database present.
     */
    private var mTourDb : TourDatabase? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.target_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every step below needs the host TargetActivity for its targets, tour and callbacks, so a
        // detached fragment stops here with nothing wired.
        val activity = activity as TargetActivity?
        if(!isAdded || activity == null) {
            LOG.info("fragment not attached to activity. exiting.")
            return
        }

        // Hidden while this list is shown; onStop shows the action bar again and onResume hides it
        // once more, so the two calls stay paired.
        activity.actionBar?.hide()
        mTourDb = activity.mTourDatabase
        if(mTourDb == null){
            LOG.info("tourDb is null.")
            return
        }

        val quit_icon = view.findViewById<View>(R.id.quit_icon)
        quit_icon.setOnClickListener {
            activity.StopActiveTourWithConfirmation()
        }

        view.findViewById<View>(R.id.help_button).setOnClickListener {
            // Start help page
            activity.showHelp()
        }

        // The seekbar is optional in the layout, so all of its setup is skipped when the view is
        // absent.
        val progressSeekbar: SeekBar? = view.findViewById(R.id.seekbar)
        if(progressSeekbar != null) {
            progressSeekbar.progress = activity.progression
            // Returning true consumes every touch, so the user cannot drag the seekbar; only
            // ACTION_UP becomes a click, which opens the progress balloon below.
            progressSeekbar.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    v.performClick()
                }
                true
            }
            progressSeekbar.setOnClickListener {
                // Without an active tour no lookup is made; otherwise the tour's name is the
                // translation key and its language is first reduced by selectSupportedLang, and a
                // missing row shows "N/A".
                val translation : Translation? = activity.activeTour?.let { mTourDb?.translationDao()?.fetch( activity.activeTour?.name!!, XPActivity.selectSupportedLang( activity.activeTour?.lang!!)) }
                val translatedName = (translation?.content ?: "N/A")
                // A new balloon is built on each tap, and its text is HTML: at progression 40 it
                // shows a "40%" heading above the translated tour name.
                val balloon = Balloon.Builder(activity)
                    .setAlpha(1f)//transparency in range [0, 1]
                    .setPadding(16) //total padding in dp
                    .setText("<h1>" + activity.progression + "%</h1>" + translatedName)
                    .setTextSize(18f)
                    .setTextIsHtml(true)
                    .setTextColorResource(R.color.black)
                    .setIsVisibleArrow(true)
                    .setArrowSize(16)
                    .setArrowOrientation(ArrowOrientation.TOP)
                    .setArrowTopPadding(5)
                    .setArrowColorResource(R.color.white)
                    .setElevation(8)
                    .setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                    .setBackgroundColorResource(R.color.white)
                    .setOverlayColorResource(R.color.black_trans_80)
                    .setOverlayShape(BalloonOverlayRoundRect(100f, 100f))
                    .setOverlayPadding(5f)
                    .setIsVisibleOverlay(true)
                    .setDismissWhenClicked(true)
                    .setLifecycleOwner(this)
                    .build()
                balloon.showAlignBottom(progressSeekbar)
                // The balloon closes on its own after two seconds if it was not tapped first.
                balloon.dismissWithDelay(2000L)
            }

        }

        // Tour finished card trophy animation
        val tourIsFinishedCard = view.findViewById<View>(R.id.target_card_tour_is_finished)
        if (tourIsFinishedCard != null) {
            val trophyIcon = tourIsFinishedCard.findViewById<ImageView>(R.id.trophy_icon)
            if (trophyIcon != null) {
                trophyIcon.animateInfiniteRotation()
            }
        }

        // The share action opens this app's store listing by package name, first through the
        // market scheme and then, when no app handles that, through the https page.
        val finishedCard = view.findViewById<View>(R.id.target_card_tour_is_finished)
        if (finishedCard != null) {
            // Tour is finished share action
            val tourFinishedShare = finishedCard.findViewById<View>(R.id.tour_finished_share_action)
            if (tourFinishedShare != null) {
                tourFinishedShare.setOnClickListener {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "market://details?id=" + context?.packageName + "&reviewId=0"
                                )
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + context?.packageName + "&reviewId=0"
                                )
                            )
                        )
                    }
                }
            }
        }

        // The activity is the adapter's context, used only to create its layout inflater.
        with(view.findViewById<RecyclerView>(R.id.target_listing)) {
            adapter = ListRecyclerViewAdapter(activity)
        }

        // Ask for location permission if necessary
        val permissionHelper = PermissionHelper(
            activity,
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),  // array of permissions.
            100 // any number
        )
        // The warning frame only appears when fine location is not granted; tapping it hands the
        // request to the activity, and nothing here hides the frame again.
        if (!permissionHelper.hasPermission()) {
            view.findViewById<View>(R.id.frame_warning_location_permission).setVisibility(View.VISIBLE)
            view.findViewById<View>(R.id.frame_warning_location_permission)
                .setOnClickListener { activity.askPermissionsForLocation() }
        }
    }

    /**
     * Syncs the view with the activity's current state; callers may use it any time, so it returns
     * early when the fragment or its view is gone.
     */
    fun refreshList(){
        LOG.info("refreshList")
        val activity = activity as TargetActivity?
        if(!isAdded || activity == null || view == null) {
            LOG.info("fragment not attached to activity. exiting.")
            return
        }

        // The finished-tour card is only ever switched to visible here, at exactly 100 percent
        // progression.
        if (activity.progression == 100) view?.findViewById<View>(R.id.target_card_tour_is_finished)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.target_card_empty_list)?.visibility = if(activity.targets.size == 0) View.VISIBLE else View.GONE
        // The animated setProgress overload only exists from API 24 (N), so older versions set the
        // value without animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            view?.findViewById<SeekBar>(R.id.seekbar)?.setProgress(activity.progression, true)
        else
            view?.findViewById<SeekBar>(R.id.seekbar)?.setProgress(activity.progression)

        activity.setupBottomNavigationBar()

        // runOnUiThread runs the block at once on the main thread and posts it otherwise; every
        // card is rebound from the activity's targets list.
        activity.runOnUiThread(java.lang.Runnable {
            // Notify adapter content has changed
            view?.findViewById<RecyclerView>(R.id.target_listing)?.adapter?.notifyDataSetChanged()
        })
    }

    /**
     * Formats a distance in meters: 120000 gives "100km +", 25300 gives "25.3km" (float division,
     * so 12000 gives "12.0km"), and 10000 stays "10000m" because the km branch needs strictly more
     * than 10000.
     */
    fun distanceToLabelString(meters: Int): String {
        if (meters >= 100000)
            return "100km +"
        else if (meters > 10000)
            return "" + meters / 1000f + "km"
        return "" + meters + "m"
    }

    /**
     * Dispatch on supported navigation applications
     */
    private fun startNavigationToLocation(location: Location?) {
        // Coordinates are used when both are present, then the address; with neither, a toast is
        // shown but an empty query is still sent to the navigation intent.
        if(location == null) return
        val locus: String
        if (location?.latitude != null && location.longitude != null) {
            // Create a Uri from an intent string. Use the result to create an Intent.
            locus = "" + location.latitude + "," + location.longitude
        } else if (location?.address != null) {
            locus = location.address!!
        } else {
            locus = ""
            Toast.makeText(activity, "Une erreur est survenue.", Toast.LENGTH_SHORT).show()
        }
        // The google.navigation scheme opens turn-by-turn navigation in a maps app; when no app
        // can handle it, the same target is sent as a daddr query to the maps web page.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + locus)
                )
            )
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            // Fall back to web browser with google navigation
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=$locus")
                )
            )
        }
    }

    /**
     * Restores the action bar that onViewCreated and onResume hid, so other screens of the
     * activity show it.
     */
    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        activity?.actionBar?.show()
    }

    /**
     * On each return to this screen, the action bar is hidden again and the activity is told
     * through onTargetListChange.
     */
    override fun onResume() {
        super.onResume()
        LOG.info("onResume")
        activity?.actionBar?.hide()
        val activity = activity as TargetActivity?
        activity?.onTargetListChange()
    }


    /**
     * Has no copy of its own: positions and the item count index straight into the activity's
     * targets list, so any change to that list needs a notify call before the next layout.
     */
    inner class ListRecyclerViewAdapter(context: Context) :
        RecyclerView.Adapter<ListRecyclerViewAdapter.ViewHolder>() {

        /**
         * Set once in the init block at the end of the class, from the constructor's context.
         */
        private val mInflater: LayoutInflater

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.xp_card_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binding expects the fragment to still be attached; the target at this position
            // drives every visual choice below.
            val activity = getActivity() as TargetActivity?
            val target: Target = activity!!.targets.get(position)

            // Unlocked cards use the raised dimension from resources, and locked cards lie nearly
            // flat at 1dp.
            if (!target.locked)
                holder.cardview_item.setCardElevation(resources.getDimension(R.dimen.card_elevation))
            else holder.cardview_item.setCardElevation(convertDpToPixel(context, 1f))

            // Show label on active cards
            holder.label_text.text = if(target.proximity < Int.MAX_VALUE && target.proximity > 0) distanceToLabelString(target.proximity) else getString(R.string.view).uppercase(Locale.ROOT)

            // Show 'Location in progress' if necessary
            if(target?.proximity == Int.MAX_VALUE && target.locked){
                // Only locked targets with an unknown distance replace that label with the
                // location-in-progress text.
                holder.label_text?.text = getString(R.string.location_in_progress)
            }

            // Seen targets get a gray label with a checkbox, and all others a primary-color label
            // with a map pin; both branches set tint and icon, because holders are recycled.
            if (target.seen) {
                val csl: ColorStateList? = ContextCompat.getColorStateList(
                    context!!,
                    R.color.gray_dark
                )
                if (csl != null)
                    holder.label.backgroundTintList = csl
                holder.label_icon.setImageDrawable(
                    ContextCompat.getDrawable(context!!, R.drawable.ic_checkbox)
                )
            } else {
                val csl: ColorStateList? = ContextCompat.getColorStateList(
                    context!!,
                    R.color.colorPrimary
                )
                if (csl != null)
                    holder.label.backgroundTintList = csl
                holder.label_icon.setImageDrawable(
                    ContextCompat.getDrawable(context!!, R.drawable.ic_map_pin)
                )
            }
            // Unlocked targets not yet seen get a 300dp card, and every other state gets 200dp;
            // both heights are set each time, because recycled holders carry the old value.
            val layoutParams = holder.cardview_item.layoutParams
            // Taller card for unlocked targets not yet seen
            if (!target.locked && !target.seen) {
                layoutParams.height = convertDpToPixel(
                    context,
                    300f
                ).toInt()
            } else {
                layoutParams.height = convertDpToPixel(
                    context,
                    200f
                ).toInt()
            }
            holder.cardview_item.layoutParams = layoutParams

            // A recycled holder's cover goes back to the placeholder, and its pending load is dropped.
            Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)
            // Query xp from id
            if(target?.xp_id != null) {
                // The title and cover come from the target's XP. Without an xp_id or a stored XP,
                // the holder keeps its previous title.
                val xp : Xp? = mTourDb?.xpDao()?.getById(target.xp_id!!)

                if( xp != null) {
                    val lang : String? = xp.lang
                    // A null XP language is passed as an empty string, leaving the choice of
                    // fallback to selectSupportedLang.
                    val supportedLang = XPActivity.selectSupportedLang(if (lang == null ) "" else lang)

                    // xp.title is a translation id, with 0 used when it is null; a missing
                    // translation shows "N/A".
                    holder.title.text = mTourDb?.translationDao()?.fetch(xp.title ?: 0, supportedLang)?.content ?: "N/A"
                    // Update cover image from database
                    if(xp.cover != null) {
                        // The cover is a media id looked up in the chosen language; its file is
                        // expected under the app directory in a folder named after the media's
                        // destination_id.
                        val media : Media? = mTourDb!!.mediaDao().fetch(xp.cover!!, supportedLang)
                        if (media != null) {
                            val appDirectoryName = MediaHelper.getAppDirectory(requireContext()).absolutePath + "/"
                            val f = File( appDirectoryName + media.destination_id + "/" + media.filename)
                            // When the file is missing, the placeholder set above stays on the
                            // cover.
                            if (f.exists()) {
                                Picasso.get().load(f).into(holder.cover)
                            }
                        }
                    }
                }
            }

            // Saturation 0 turns a seen target's cover gray, and the filter is cleared otherwise
            // so a recycled holder does not keep it.
            if (target.seen) {
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)
                holder.cover.colorFilter = ColorMatrixColorFilter(matrix)
            } else {
                holder.cover.clearColorFilter()
            }
        }

        override fun getItemCount(): Int {
            val activity = getActivity() as TargetActivity?
            return activity!!.targets.size
        }

        /**
         * Each holder handles its own clicks and long presses; the init block below registers it
         * on the item view.
         */
        inner class ViewHolder internal constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
            val cover: ImageView = itemView.findViewById(R.id.cover)
            val title: TextView = itemView.findViewById(R.id.title)
            val cardview_item: CardView = itemView.findViewById(R.id.cardview_item)
            val label: LinearLayout = itemView.findViewById(R.id.label)
            val label_icon: ImageView = itemView.findViewById(R.id.label_icon)
            val label_text: TextView = itemView.findViewById(R.id.label_text)
            /**
             * Flow by target state: a target without xp_id ignores taps; unlocked and unseen opens
             * the XP and marks it seen; unlocked and seen may offer navigation first; locked
             * offers the unlock modes of its location.
             */
            override fun onClick(view: View) {
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return
                // Get the selected target
                val activity = getActivity() as TargetActivity?
                val targets = activity!!.targets
                // The list can shrink between layout and tap, so a stale position is dropped here
                // too.
                if (adapterPosition >= targets.size)
                    return
                val target: Target = targets.get(adapterPosition)
                val location : Location?
                if (target?.xp_id == null)
                    return
                if (!target.locked && !target.seen) {
                    // Show XP content
                    target.seen = true
                    startActivity(Intent(getActivity(), XPActivity::class.java).putExtra("xp_id", target?.xp_id))
                    notifyItemChanged(adapterPosition)
                } else if (!target.locked && target.seen) {
                    // Show XP content
                    location = if(target?.location_id != null) mTourDb?.locationDao()?.getById(target.location_id!!) else null
                    // The choice dialog only appears when the location exists and its modeTags
                    // contain "location"; every other seen target opens its XP directly.
                    if(location != null && location.modeTags.contains("location")){
                        // Ask whether to navigate to the target point or open it

                        MaterialDialog.Builder(activity!!)
                            .setTitle(getString(R.string.what_do_you_want))
                            .setMessage(getString(R.string.target_user_choice_msg))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.navigate),  R.drawable.ic_navigate,{ dialogInterface: DialogInterface, i: Int ->
                                startNavigationToLocation(location)
                                dialogInterface.dismiss()
                            })
                            .setPositiveButton(getString(R.string.open).capitalize(Locale.getDefault()), {dialogInterface: DialogInterface, i: Int ->
                                startActivity(Intent(getActivity(), XPActivity::class.java).putExtra("xp_id", target?.xp_id))
                                dialogInterface.dismiss()
                            })
                            .build()
                            .show()
                    }else{
                        startActivity(Intent(getActivity(), XPActivity::class.java).putExtra("xp_id", target?.xp_id))
                    }
                } else if (target.locked) {
                    location = if(target?.location_id != null) mTourDb?.locationDao()?.getById(target.location_id!!) else null
                    // A locked target can only be reached through its location, so without one the
                    // tap ends with a toast.
                    if(location == null){
                        Toast.makeText(activity, "Error getting location", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Navigation is always offered; code entry is added only when the location's
                    // modeTags contain "code".
                    val activeUnlockModes = ArrayList<CharSequence>()
                    val modeTags = location.modeTags
                    activeUnlockModes.add(getString(R.string.navigate))
                    if( modeTags.contains("code") ) activeUnlockModes.add(getString(R.string.enter_a_code))

                    if( activeUnlockModes.size == 1){
                        // Navigation is the only unlock mode, start it directly
                        startNavigationToLocation(location)
                    }else{
                        val items: Array<CharSequence> = activeUnlockModes.toTypedArray<CharSequence>()
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("Vous êtes trop loin du point d'expérience")

                        // The tapped item is matched by its displayed text against the same string
                        // resources used to build the list.
                        builder.setItems(items, android.content.DialogInterface.OnClickListener { dialog, item ->
                            if (items[item].toString() == getString(R.string.enter_a_code)) {
                                // A missing code becomes an empty string, which an empty entry in
                                // the code dialog would match; the click-time position is passed
                                // on.
                                unlock_mode_code(location.code ?: "", adapterPosition)
                            } else if (items[item].toString() == getString(R.string.navigate)) {
                                startNavigationToLocation(location)
                            }
                        })
                        builder.show()
                    }
                }
            }

            /**
             * In developer mode, provide an action to unlock the target point on long click.
             */
            override fun onLongClick(view: View): Boolean {
                // The target is captured at long-press time, so the snackbar action acts on it
                // even if the list changes before "yes" is tapped.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return false
                }
                // The target is taken from the list at the current position; the early return
                // above keeps NO_POSITION out of the index.
                val target = (getActivity() as TargetActivity).targets[position]
                // Without developer_mode the method returns false, so the long press is not
                // consumed and no snackbar is shown.
                if (mSP.getBoolean("developer_mode", false)) {
                    Snackbar.make(
                        view,
                        "Voulez-vous forcer l'ouverture du point d'expérience ?",
                        Snackbar.LENGTH_LONG
                    )
                        .setAction(android.R.string.yes, View.OnClickListener { view ->
                            val activity = getActivity() as TargetActivity
                            // Forces the same end state as a correct code: the target becomes
                            // unlocked and seen.
                            target.seen = true
                            target.locked = false
                            if (target?.xp_id != null) startActivity(
                                Intent(
                                    activity,
                                    XPActivity::class.java
                                ).putExtra("xp_id", target.xp_id)
                            )
                            // The position is looked up again from the captured target, because
                            // items may have moved while the snackbar was showing.
                            notifyItemChanged(activity.targets.indexOf(target))
                        }).show()
                    return true
                }
                return false
            }

            init {
                // Only the "seineeure" build flavor changes the title font; the context is the
                // fragment's own.
                if (BuildConfig.FLAVOR == "seineeure" && context != null) {
                    this.title.setTypeface(ResourcesCompat.getFont(context!!, R.font.medievalsharp_regular))
                }
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            /**
             * Asks for the target's code in a dialog; on a match it unlocks the target at the
             * given position, opens its XP and rebinds that card.
             */
            private fun unlock_mode_code(code: String, adapterPosition: Int) {
                LOG.info( "unlock_mode_code" )
                val activity = activity as TargetActivity?
                if(!isAdded || activity == null || view == null) {
                    LOG.info("fragment not attached to activity. exiting.")
                    return
                }

                // The position is used as a list index below, so NO_POSITION would be out of
                // range.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    LOG.info( "adapter position is invalid" )
                    return
                }

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.enter_a_code)
                builder.setIcon(R.drawable.ic_receipt)

                // Set up the input
                val input = EditText(activity)
                // The size is in sp, so it scales with the user's font
                // setting.
                input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f)
                // Entries are limited to 5 characters, and the keyboard is asked for capitals.
                input.filters = arrayOf(InputFilter.LengthFilter(5))
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                input.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                builder.setView(input)

                val targets = activity.targets
                // The target is read when the dialog is built, so the OK button acts on that
                // object even if the list shifts while the dialog is open.
                val target: Target = targets.get(adapterPosition)
                // Set up the buttons
                builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                    // If the entered code is correct, show the target xp's content
                    val lowered_code = code.lowercase(Locale.ROOT)
                    // Both sides are lowercased with the root locale, so the check ignores case: a
                    // stored "Ab12c" matches an entry of "AB12C".
                    val entered_code = input.text.toString().lowercase(Locale.ROOT)
                    // In developer mode, the exact uppercase override text shown here is also
                    // accepted, compared as typed without lowercasing.
                    if (lowered_code == entered_code || (mSP.getBoolean(
                            "developer_mode",
                            false
                        ) && input.text.toString().equals("PWNED"))
                    ) {
                        target.seen = true
                        target.locked = false
                        if (target?.xp_id != null) startActivity(
                            Intent(activity, XPActivity::class.java).putExtra(
                                "xp_id",
                                target?.xp_id
                            )
                        )
                        // Rebinds the unlocked card at the position captured when the dialog
                        // opened.
                        notifyItemChanged(adapterPosition)
                    } else {
                        // A wrong code only shows a toast; the dialog still closes and the target
                        // stays locked.
                        Toast.makeText(activity, "Code incorrect", Toast.LENGTH_SHORT).show()
                    }
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.cancel() }
                builder.show()
                input.requestFocus()
                // The keyboard is requested 200 ms later so the input is attached to the shown
                // dialog window first.
                input.postDelayed({
                    // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than one
                    // the user forced.
                    val keyboard = activity .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    keyboard?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT) }, 200)
            }
        }

        init {
            // Uses the constructor's context, the activity passed in from onViewCreated.
            mInflater = LayoutInflater.from(context)
        }
    }
}
