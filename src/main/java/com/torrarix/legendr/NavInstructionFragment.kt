/*
 * Shows the current step of a tour as a deck of swipeable instruction cards, followed by a card
 * for the experience to unlock, along with a step indicator, warning banners and developer tools.
 * onViewCreated pulls the active nav, segment, tour and target experience from NavActivity. It
 * then computes the active page index and wires three views together: the visible card pager, a
 * count-only ghost pager that drives the StepperIndicator, and a horizontal scroll view kept in
 * step with the card pager. NavViewPagerAdapter builds each card on demand, reading
 * mActivePagerPos and mTargetXPImgCoverPath, which onViewCreated sets. A Bluetooth state receiver
 * is registered in onResume and removed in onPause, while moving between steps is left to
 * NavActivity, which recreates itself.
 */
package com.torrarix.legendr

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.text.util.Linkify
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.badoualy.stepperindicator.StepperIndicator
import com.google.android.material.snackbar.Snackbar
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.entities.tour.Location
import com.torrarix.legendr.entities.tour.Nav
import com.torrarix.legendr.entities.tour.Tour
import com.torrarix.legendr.entities.tour.Xp
import com.torrarix.legendr.widgets.WrapViewPager
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect

import java.io.File
import java.util.Locale
import java.util.logging.Logger

import org.altbeacon.beacon.Beacon

/**
 * Most methods cast activity to NavActivity? and return early when it is null or the fragment is
 * not added, so they do nothing once the fragment is detached.
 */
class NavInstructionFragment : Fragment() {

    val LOG: Logger by logger()

    /**
     * Cover popup, created by showCoverDialog on first use and reused after that; onPause
     * dismisses it and drops it, so the next popup is built against the current activity.
     */
    private var mDialog: Dialog? = null

    /**
     * Resolved on first use, so it must not be read before the fragment has a context; holds the
     * developer_mode, god_mode and show_termination_popup flags read below.
     */
    private val mSP: SharedPreferences by lazy {PreferenceManager.getDefaultSharedPreferences(context)}
    private val mUserDatabase: UserDatabase by lazy {UserDatabase.getInstance(requireContext())}

    // fetched from navActivity
    private var mActiveNav: Nav? = null
    /**
     * Navs of the current segment in pager order; readable from outside but written only in
     * onViewCreated from NavActivity.
     */
    var mActiveSegment: List<Nav> = ArrayList()
        private set

    /**
     * Kept across onViewCreated calls and looked up in the view only while still null.
     */
    var mNavPager: WrapViewPager? = null
    /**
     * Pager with no visible pages; its adapter exists only to hand a page count to the
     * StepperIndicator.
     */
    private var mGhostNavPager: androidx.viewpager.widget.ViewPager? = null
    /**
     * Pager index of the active nav as computed in onViewCreated; NavViewPagerAdapter compares
     * each position against it to choose done, current or upcoming styling, and it stays 0 if the
     * active nav is not found in the segment.
     */
    private var mActivePagerPos: Int = 0

    /**
     * File URI of the target experience cover in the app media folder, or null when the experience
     * has no cover or no media row; setDestCover shows nothing while it is null.
     */
    private var mTargetXPImgCoverPath: Uri? = null

    private var mActiveTour: Tour? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nav_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LOG.info("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // The safe cast turns a missing activity into null, which the next check handles; a host
        // of another type would throw here.
        val navActivity = activity as NavActivity?

        if (!isAdded || navActivity == null) {
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }

        val tourDB = navActivity.getTourDatabase()

        view.findViewById<View>(R.id.quit_icon).setOnClickListener {
            navActivity.StopActiveTourWithConfirmation()
        }

        view.findViewById<View>(R.id.help_button).setOnClickListener {
            startActivity(Intent(navActivity, TourHelpActivity::class.java))
            navActivity.finish()
        }

        // The seekbar is display only: its touch listener consumes every event, so the thumb
        // cannot be dragged, and an ACTION_UP becomes a click that opens the progress balloon.
        val seekbar: SeekBar? = view.findViewById(R.id.seekbar)
        if(seekbar != null) {
            seekbar.progress = navActivity.getProgression()
            seekbar.setOnTouchListener { v, event ->
                if(event.action == MotionEvent.ACTION_UP) v.performClick()
                true
            }
            seekbar.setOnClickListener {
                // Tour title in the supported language, falling back to "N/A" when the tour or the
                // translation is missing; id 0 is passed when the name id is null.
                val title =  tourDB.translationDao().fetch(navActivity.getActiveTour()?.name ?: 0, XPActivity.selectSupportedLang(navActivity.getActiveTour()?.lang ?: ""))?.content ?: "N/A"
                val balloon = Balloon.Builder(navActivity)
                    .setAlpha(1f)
                    .setPadding(16)
                    .setText("<h1>${navActivity.getProgression()}%</h1>${title}")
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

                // Anchored under the seekbar and closed after 2000 ms or earlier on a tap;
                // setLifecycleOwner ties it to this fragment so it does not outlive the view.
                balloon.showAlignBottom(seekbar)
                balloon.dismissWithDelay(2000)
            }
        }

        // get NavActivity active section into attribute
        mActiveNav = navActivity.getActiveNav()
        // These must be set before the Bluetooth check and before the adapter is built, since both
        // read the segment, the active nav and the tour.
        mActiveSegment = navActivity.getActiveSegment()
        mActiveTour = navActivity.getActiveTour()

        // bluetooth
        if( (BluetoothAdapter.getDefaultAdapter() == null) ||
            (BluetoothAdapter.getDefaultAdapter() != null &&
                    !BluetoothAdapter.getDefaultAdapter()!!.isEnabled)){
            // The warning appears only when the adapter is missing or off and at least one
            // location in the segment uses beacons; later state changes are handled by the
            // receiver.
            if(isBluetoothNeededForSegment(tourDB)){
                showBluetoothWarning(view)
            }
        }

        // location
        val permissionHelper = PermissionHelper(navActivity, this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 100)
        // The check runs once per view, and nothing here hides the frame again, so it stays until
        // the view is rebuilt.
        if(!permissionHelper.hasPermission()){
            // show warning and rebuild activity once permission is active
            view.findViewById<View>(R.id.frame_warning_location_permission)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.frame_warning_location_permission)?.setOnClickListener {
                // show warning is acted upon ; trigger permissions check and recreate NavActivity if permission is granted
                navActivity.askPermissionsForLocation()
            }
        }

        // Find the target XP, if any
        val targetXP = navActivity.getTargetXP()

        // The cover path is resolved once here so that the cards can load it through setDestCover
        // without another database query each.
        if(targetXP?.cover != null){
            val supportedLang = XPActivity.selectSupportedLang(targetXP.lang ?: "")
            val mediaDB = navActivity.getTourDatabase().mediaDao()

            // load image
            val media = mediaDB.fetch(targetXP.cover ?: 0, supportedLang)
            if(media != null) {

                // The path is app directory, then destination_id, then filename; for example,
                // destination 12 with cover.jpg gives <appdir>/12/cover.jpg.
                val imgFile = File(MediaHelper.getAppDirectory(navActivity).absolutePath + "/" + media.destination_id.toString() + "/" + media.filename)
                mTargetXPImgCoverPath = Uri.parse("file://$imgFile")
            }
        }

        // With no active nav, the pager, step indicator and debug button are never set up, and
        // only the header controls wired above work.
        if(mActiveNav == null){
            // fail to get segment
            return
        } else {

            // On the final nav, next is hidden when the reward is claimable or no experience is
            // attached. Otherwise it is hidden unless developer mode is on or the tour sets
            // show_controls to 1; for example, with show_controls null outside developer mode, no
            // step shows it. The finish block below brings it back in the first case.
            val nextIcon = view.findViewById<View>(R.id.button_next)
            // next and previous buttons
            if (mActiveNav!!.next == 0 && (navActivity.isTargetInRange() || mActiveNav!!.xp_id == null)) {
                nextIcon.visibility = View.GONE
            } else if (!mSP.getBoolean("developer_mode", false) && (mActiveTour!!.show_controls == null || mActiveTour!!.show_controls != 1) ) {
                nextIcon.visibility = View.GONE
            } else {
                nextIcon.setOnClickListener {
                    navActivity.next_and_recreate()
                } // button_next.setOnClickListener
            } // next

            // Previous is shown only in developer mode and only when the nav has a predecessor,
            // meaning previous is not 0.
            if (mActiveNav!!.previous == 0 || !mSP.getBoolean("developer_mode", false)) {
                view.findViewById<View>(R.id.button_previous).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.button_previous).setOnClickListener {
                    navActivity.previous_and_recreate()
                } // button_previous
            } // previous

            // This is the same condition as the first next branch, so the button hidden there
            // returns here as a Finish button that stops the tour after confirmation.
            if (mActiveNav!!.next == 0 && (navActivity.isTargetInRange() || mActiveNav!!.xp_id == null)) {
                // end of the line, reward in reach, groom button for closure
                view.findViewById<android.widget.TextView>(R.id.button_next).setText(R.string.finish)
                view.findViewById<View>(R.id.button_next).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.orange))
                view.findViewById<View>(R.id.button_next).setOnClickListener { navActivity.StopActiveTourWithConfirmation() }
                view.findViewById<View>(R.id.button_next).visibility = View.VISIBLE

                view.findViewById<View>(R.id.button_previous).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))


                view.findViewById<android.widget.ImageView>(R.id.quit_icon).setColorFilter(ContextCompat.getColor(requireContext(), R.color.orange))
            }

            // target reached before the last step: gray out the buttons
            if (mActiveNav!!.next != 0 && navActivity.isTargetInRange()) {
                view.findViewById<View>(R.id.button_next).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))
                view.findViewById<View>(R.id.button_previous).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))
            }

            if (mNavPager == null)
                mNavPager = view.findViewById(R.id.nav_viewpager)

            if (mGhostNavPager == null)
                mGhostNavPager = view.findViewById(R.id.ghost_nav_viewpager)

            // The adapter is attached only once, so later calls keep the existing adapter with its
            // snapshot of the segment and target experience.
            if (mNavPager?.adapter == null) {
                // set pagerAdapter at first sight only


                mNavPager?.setAdapter(NavViewPagerAdapter(navActivity, mActiveSegment, targetXP))
            }

            // Cards are padded 24 dp on each side, so cardWidth is the screen width minus both
            // margins; for example, a 1080 px screen with a 72 px margin gives 936 px. The step
            // scroll view is moved in multiples of this width.
            val wantedMargin = HomeDestinationMapFragment.convertDpToPixel(context, 24f).toInt()
            val displayMetrics = DisplayMetrics()
            navActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val cardWidth = (displayMetrics.widthPixels - wantedMargin * 2)

            // pos counts the navs before the active one. In a 4-nav segment whose active nav is
            // third, pos ends at 2, or at 3 (the card after it) when the target is in range and
            // the nav has an experience. If the active nav is absent, pos ends at the segment size
            // and neither mActivePagerPos nor the pager changes.
            var pos = 0
            // set viewPager at current section
            val stepIndicator = view.findViewById<StepperIndicator>(R.id.step_indicator)
            // The labelled run block lets return@activePos leave the forEach at the first matching
            // id.
            run activePos@{
                mActiveSegment.forEach { nav ->
                    if (nav.id != mActiveNav!!.id) {
                        pos += 1
                    } else {
                        if (navActivity.isTargetInRange() && mActiveNav!!.xp_id != null) {
                            // showing target, add one more position
                            pos += 1
                        }
                        mActivePagerPos = pos
                        mNavPager!!.setCurrentItem(pos)
                        return@activePos
                    }
                } // forEach
            }

            if (mNavPager != null) {
                mNavPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // The scroll view follows the pager pixel for pixel; position 1 with a 200
                        // px offset on 936 px cards scrolls to 1136.
                        view.findViewById<HorizontalScrollView>(R.id.step_scrollview)?.scrollX = cardWidth * position + positionOffsetPixels
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        if (navActivity.isTargetInRange()) {
                            // While the target is in range, the snap-back target becomes the last
                            // card. pos is shared with the code below and with the delayed
                            // runnable, so this also changes later step indicator updates.
                            pos = mNavPager!!.adapter!!.count - 1
                        }
                        if (mNavPager!!.currentItem != mNavPager!!.adapter!!.count) {
                            if (pos != mNavPager!!.currentItem) {
                                // After the user browses away and lets go, the pager returns to pos 2 seconds later.
                                if (state == ViewPager.SCROLL_STATE_IDLE) {
                                    // snap back to the active step after a short delay
                                    Handler().postDelayed({
                                        // Runs 2000 ms later and may fire after the user has
                                        // swiped again; pos is read when it runs, not when it was
                                        // posted.
                                        mNavPager!!.setCurrentItem(pos)
                                        // The indicator is not moved when pos points at the target
                                        // card, which has no step of its own.
                                        if (mActiveSegment.size != pos) {
                                            stepIndicator.setCurrentStep(pos)
                                        }
                                    }, 2000)
                                }
                            }
                        }
                    }

                    override fun onPageSelected(position: Int) {

                    }
                })
                // The side padding together with setClipToPadding(false) lets the neighbouring
                // cards show at each edge, with no gap between pages.
                mNavPager?.setClipToPadding(false)
                mNavPager?.setPadding(wantedMargin, 0, wantedMargin, 0)
                mNavPager?.pageMargin = (0)
            }

            // A claimable target overrides the position chosen above and shows the reward card,
            // which is the last page.
            if(navActivity.isTargetInRange() && mNavPager!!.adapter != null){
                    mNavPager!!.setCurrentItem(mNavPager!!.adapter!!.count - 1)
            }

            if (mGhostNavPager != null) {
                // The ghost count is the segment size plus one (one step per nav and one for the
                // target), whether or not a target experience exists.
                mGhostNavPager?.setAdapter(NavGhostPagerAdapter(mActiveSegment.size+1))
            }



            // The indicator takes its step count from the ghost pager, not from the card pager.
            stepIndicator.setViewPager(mGhostNavPager)
            // The current step is set for every nav of the segment, as the snap-back does. For
            // example, with 4 navs, pos 0 to 3 set it, and pos 4 (the target card) does not.
            if (mActiveSegment.size != pos) {
                stepIndicator.setCurrentStep(pos)
            }

            // A 14 dp margin per side is added to the indicator width below and subtracted from
            // its half-screen start and end margins.
            val wantedMargWidth = HomeDestinationMapFragment.convertDpToPixel(context, 14f).toInt() * 2



            val params = stepIndicator.getLayoutParams()
            // The indicator is one card width per nav plus the side margins, so scrolling by
            // cardWidth moves it one step; 4 navs on 936 px cards give 3744 px plus margins.
            params.width = (mActiveSegment.size * cardWidth + wantedMargWidth)
            // Start and end margins of about half the screen leave room for the first and last
            // steps to be scrolled toward the middle of the screen.
            val paramsMargin = stepIndicator.getLayoutParams() as ViewGroup.MarginLayoutParams?

            paramsMargin?.marginStart = ((displayMetrics.widthPixels / 2) - HomeDestinationMapFragment.convertDpToPixel(context, 14f)).toInt()
            paramsMargin?.marginEnd = ((displayMetrics.widthPixels / 2) - HomeDestinationMapFragment.convertDpToPixel(context, 14f)).toInt()
            view.findViewById<HorizontalScrollView>(R.id.step_scrollview)?.apply {
               // Posted so the scroll happens after the new width and margins have been laid out;
               // pos is read when the runnable runs.
               this.post {
                  this.scrollX = pos * cardWidth
              }
               // Touches are consumed so the indicator cannot be scrolled by hand; only the pager
               // moves it.
               this.setOnTouchListener{ v, _ ->
                  v.performClick()
                  true
              }
            }


            if (mSP.getBoolean("developer_mode", false)) {
                view.findViewById<Button>(R.id.button_debug).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.button_debug).setOnClickListener{
                    showDebugDialog()
                }
            }
        }
    } // onViewCreated

    /**
     * Listens for Bluetooth adapter state broadcasts between onResume and onPause, and reads the
     * fragment view only while it still exists.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LOG.info("onReceive")

            val act = activity as NavActivity?

            if (!isAdded || act == null || view == null) {
                // do nothing, fragment is not attached anymore
            } else {
            // Only the final states are handled: turning-on and turning-off broadcasts fall
            // through the when, and ERROR is the default when the extra is missing.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            when (state) {
                BluetoothAdapter.STATE_OFF -> showBluetoothWarning(view!!)
                BluetoothAdapter.STATE_ON -> act.recreate() // ask parent to recreate to hide warning 
            } // when
            } // is fragment still attached
        } // onReceive

    }

    /**
     * Returns true at the first segment location whose mode tags contain beacon, running one query
     * per nav until then. Navs without location_id, or with no matching row, are skipped, and an
     * empty segment or a null database gives false.
     */
    private fun isBluetoothNeededForSegment(tourDb: TourDatabase?): Boolean {
       if( mActiveSegment.isNotEmpty() && tourDb != null){

            mActiveSegment.forEach { nav ->
                val location: Location? = if(nav.location_id != null){
                    tourDb.locationDao().getById(nav.location_id ?: 0)
                } else {null}

                // bluetooth is needed as soon as one location relies on a beacon
                if (location != null && location.modeTags.contains("beacon")) {
                    return true
                }
            }

            // didn't return true previously, bluetooth is not needed
            return false
       } // valid segment

        return false
    }


    /**
     * Opens the target cover full width in a popup and closes it when the image is tapped.
     */
    private fun showCoverDialog() {
        LOG.info("showCoverDialog")

        val activity = this.activity as NavActivity?

        val view = this.view

        if (!isAdded || activity == null || view == null) {
            return
        }

        if (mDialog == null) {
            mDialog = Dialog(activity)
        }

        // The content view is set again on each call, so a reused mDialog starts from a fresh
        // layout and a fresh click listener.
        mDialog?.setContentView(R.layout.dialog_popup_image)

        val coverImage = mDialog?.findViewById<ImageView>(R.id.popup_image)

        coverImage?.setOnClickListener {
            mDialog?.dismiss()
        }
        // Find the target XP, if any
        val targetXP = activity.getTargetXP()

        if (targetXP?.cover != null) {
            val supportedLang = XPActivity.selectSupportedLang(targetXP.lang ?: "")

            val db = activity.getTourDatabase()
            val mediaDB = db.mediaDao()

            // load image
            val media = mediaDB.fetch(targetXP.cover ?: 0, supportedLang)

            if (media != null) {

                val imgFile = File(MediaHelper.getAppDirectory(activity).absolutePath + "/" + media.destination_id.toString() + "/" + media.filename)

                val imgUri = Uri.parse("file://$imgFile")
                // An IllegalStateException from loading is printed, and the popup still opens
                // without the image.
                try {
                    com.squareup.picasso.Picasso.get().load(imgUri).fit().centerInside().into(coverImage)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }

        // The transparent window background leaves only the image visible; the width fills the
        // screen and the height wraps the content.
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog?.show()
    }

    /**
     * Makes the warning frame visible. Tapping it offers a Snackbar whose action enables the
     * adapter directly when one exists and is off. The frame is not hidden here; the receiver
     * recreates the activity once the adapter reports it is on.
     */
    private fun showBluetoothWarning(view: View) {
        LOG.info("showBluetoothWarning")
        view.findViewById<View>(R.id.frame_warning_bluetooth).visibility = View.VISIBLE
        view.findViewById<View>(R.id.frame_warning_bluetooth).setOnClickListener {
            // show snackbar warning that bluetooth is needed and enable a reactivation button
            Snackbar.make(view, "Legendr nécessite l'activation du bluetooth pour fonctionner correctement.", Snackbar.LENGTH_LONG)
                .setAction(R.string.turn_on) {
                    val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    if (mBluetoothAdapter != null) {
                        if (!mBluetoothAdapter.isEnabled) {
                            mBluetoothAdapter.enable()
                        }
                    }
                }.show()
        }
    }

    /**
     * Builds a selectable, monospace summary of the tour, nav, location, visible beacons and GPS
     * distance. mActiveNav is non-null here because the debug button is wired only after that
     * check.
     */
    private fun showDebugDialog(){
        val activity = this.activity as NavActivity?

        if(!isAdded || activity == null) {
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }

        // list beacons in range, if any
        var beaconString = ""

        // Each beacon's first identifier goes on its own line, indented to line up inside the
        // formatted text.
        activity.getBeaconsInRange().forEach { beacon: Beacon ->
            beaconString += "\t${beacon.id1}\n    "
        }

        // get active location & his position, if any ; then calculate distance if we have a location
        val location = if(mActiveNav!!.location_id != null) activity.getTourDatabase().locationDao().getById(mActiveNav?.location_id ?: 0) else null
        // -1 marks a missing distance; the text shows '-' unless a positive distance was measured,
        // so a reading of exactly 0 also shows '-'.
        var distance = -1f

        val currentLocation = activity.getCurrentLocation()
        if (currentLocation != null && location != null && location.latitude != null && location.longitude != null) {
            // The target coordinates go into a platform Location so that distanceTo can return
            // meters from the current fix.
            val activeLocation = android.location.Location("B")
            activeLocation.latitude = location.latitude!!.toFloat().toDouble()
            activeLocation.longitude = location.longitude!!.toFloat().toDouble()

            distance = currentLocation.distanceTo(activeLocation)

        }

        val locationAccuracy: String = if(currentLocation != null && currentLocation.hasAccuracy()) "${currentLocation.accuracy} meters" else "none"

        var debugText = String.format(Locale.getDefault(),
            "tour_id #%d\n" +
                    "nav : %d\n" +
                    "location id : %s with mode being : %s\n" +
                    "    expecting beacon uuid :\n" +
                    "        %s\n" +
                    "    beacon listing :\n" +
                    "    %s\n" +
                    "current location is %s\n" +
                    "target location is %s\n" +
                    "Distance is %s (accuracy : %s)",
            mActiveTour?.id,
            mActiveNav?.id ?: 0,
            location?.id ?: "",
            location?.modeTags ?: "",
            location?.beacon_uuid ?: "",
            beaconString,
            if( currentLocation != null)"${currentLocation.latitude}:${currentLocation.longitude}" else "unavailable",
            if(location != null) "${location.latitude}:${location.longitude}" else "unavailable",
            if(distance > 0) distance else '-',
            locationAccuracy
        )

        // god_mode appends admin page links for the nav and, when there is one, for its location;
        // Linkify below makes them tappable.
        if(mSP.getBoolean("god_mode", false)){
            // adding urls for easy diag and copypasta etc
            debugText += "\n" +
                    "https://admin.tourguide.example/nav/view/${mActiveNav!!.id}/${mActiveTour?.id}"

            if(location!= null) {
                debugText += "\n" +
                        "https://admin.tourguide.example/location/view/${location.id}"
            }
        }

        // show a dialog with the info
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("\uD83D\uDD96 STATS FOR NERDS")
            .setMessage(debugText)

        val dialog = alertDialog.create()
        dialog.show()

        // make links clickable and linkable
        dialog.findViewById<TextView>(android.R.id.message)?.apply {
            // The message view is looked up after show(), when the dialog has created it;
            // selectable text allows copying.
            this.setTextIsSelectable(true)
            this.setTypeface(Typeface.MONOSPACE)
            Linkify.addLinks(this, Linkify.WEB_URLS)
        }
    }

    /**
     * Asks for an unlock code. A match, compared with the location code ignoring case, advances
     * through next_and_recreate; otherwise a toast is shown and the dialog closes.
     */
    private fun unlock_mode_code(correct_code: String) {
        LOG.info("unlock_mode_code")
        val act = activity as NavActivity?

        if (!isAdded || act == null) {
            LOG.info("fragment not attached to activity. exiting.")
            return
        }

        val builderCode = AlertDialog.Builder(act)
        builderCode.setTitle(R.string.enter_a_code)
        val inputCode = EditText(act)
        inputCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f)
        // Input stops at 5 characters; the caps flag only affects the keyboard, and the comparison
        // ignores case anyway.
        val INPUT_MAX = 5
        val wantedInputFilter = arrayOfNulls<InputFilter>(1)
        wantedInputFilter[0] = InputFilter.LengthFilter(INPUT_MAX)
        inputCode.setFilters(wantedInputFilter)
        inputCode.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        inputCode.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
        builderCode.setView(inputCode)

        builderCode.setPositiveButton(android.R.string.ok) { dialog, which ->
            if (correct_code.equals(inputCode.text.toString(), true) || mSP.getBoolean("developer_mode", false) && inputCode.text.toString() == "PWNED") {
                act.next_and_recreate()
            } else {
                Toast.makeText(act, "Code incorrect", Toast.LENGTH_SHORT).show()
            }
        }

        builderCode.setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.cancel() }

        builderCode.show()
        inputCode.requestFocus()

        // Launch virtual keyboard with 200 ms delay
        inputCode.postDelayed(Runnable {
            // Delayed 200 ms so the dialog window is showing and the field is focused and attached
            // when the keyboard is requested.
            val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager?
            if (imm != null) {
                imm.showSoftInput(inputCode, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }
        }, 200)
    }

    /**
     * Turns an image into half-transparent grayscale: saturation 0 removes colour and alpha 128
     * out of 255 halves its opacity. It is used on done and upcoming cards.
     */
    private fun setImageGrayFilter(image: ImageView?) {
        if (image != null) {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)


            image.colorFilter = ColorMatrixColorFilter(matrix)

            image.imageAlpha = 128
        }
    }

    /**
     * Loads the target cover cropped to fill the view, makes the view visible and opens the
     * full-size popup on tap. With no cover path, the view keeps its layout visibility and gets no
     * listener.
     */
    private fun setDestCover(cover: ImageView?) {
        if (cover != null && mTargetXPImgCoverPath != null) {
            try {
                com.squareup.picasso.Picasso.get().load(mTargetXPImgCoverPath).fit().centerCrop().into(cover)
            } catch(e: IllegalStateException) {
                e.printStackTrace()
            }
            cover.visibility = View.VISIBLE
            cover.setOnClickListener { showCoverDialog() }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LOG.info("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        // The action bar hidden in onResume is restored here and in onDestroyView.
        activity?.actionBar?.show()
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        // Registration here is paired with unregistration in onPause; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        activity?.actionBar?.hide()
        // register listeners
        activity?.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))


    }

    override fun onPause(){
        LOG.info("onPause")
        super.onPause()

        // un-register listeners
        activity?.unregisterReceiver(receiver)

        // The popup is closed while the activity pauses so it does not stay attached to it, and
        // nulling it makes showCoverDialog build a new one.
        if (mDialog != null) {
            if (mDialog!!.isShowing)
                mDialog!!.dismiss()
            mDialog = null
        }
    }

    override fun onDestroyView() {
        LOG.info("onDestroyView")
        super.onDestroyView()
        activity?.actionBar?.show()
    }

    /*
    ===============================================================
    ========================= PAGE ADAPTER ========================
    ===============================================================
     */
    inner class NavViewPagerAdapter(val mParent: NavActivity, private val mListNav: List<Nav>, val mTargetXP: Xp?) : PagerAdapter() {
        /**
         * Builds one page: positions below the segment size are instruction cards, and the
         * position equal to the size is the target experience card. Each inflated view is added to
         * the container and returned as its own key, which isViewFromObject relies on.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
           // The screen height is used below to cap cover heights; it stays 0 if the fragment is
           // detached, in which case any positive height exceeds it.
           val displayMetrics = DisplayMetrics()
            activity?.let{
                it.windowManager?.let {manager ->
                    manager.defaultDisplay?.let { display ->
                        display.getMetrics(displayMetrics)
                    }
                }
            }


            val view: View
            // This position exists only when getCount counted a target experience.
            if(position == mListNav.size){
                // index is out of navList, therefore we are showing the last item (Xp to unlock)
                if(mTargetXP != null){

                    // different views depending on if it's in range and claimable or locked
                    view = LayoutInflater.from(mParent).inflate(
                            if(mParent.isTargetInRange()){
                                R.layout.nav_instructions_ontarget_fragment
                            } else {
                                R.layout.nav_instructions_target_locked_fragment
                            }
                            , container, false)

                    val db = mParent.getTourDatabase()

                    // Find the target XP name
                    view.findViewById<android.widget.TextView>(R.id.nav_target_name)?.also { targetName ->
                        db.translationDao().fetch(mTargetXP.title ?: 0, XPActivity.selectSupportedLang(mTargetXP.lang ?: ""))?.also {
                            targetName.text = it.content
                        }

                    }

                    if(mParent.isTargetInRange()){
                        // target is in range ; display cover and enable xpActivity button

                        setDestCover(  view.findViewById<android.widget.ImageView>(R.id.cover))

                        // add jump rotation to imgButton
                        val imgButton = view.findViewById<View>(R.id.nav_target_icon)
                        imgButton.animateInfiniteRotation()

                        // Claiming the reward sets the termination popup flag when this was the
                        // last nav, moves NavActivity past the nav, bumps the session's unseen
                        // history count and opens XPActivity for the nav's experience.
                        view.findViewById<View>(R.id.nav_target_button).setOnClickListener {
                            mParent.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                            // launch xpActivity
                            DeviceUtils.vibrate(mParent, 200)

                            // used to display dialog in HomeActivity after quitting the navigation
                            if (mActiveNav!!.next == 0) {
                                mSP.edit().putBoolean("show_termination_popup", true).apply()
                            }

                            // mActiveNav is this fragment's copy from onViewCreated, so the checks
                            // below still refer to the nav being claimed, not the one next() moves
                            // to.
                            mParent.next() // switching to active to Xp

                            // Update the unseen history count if xp found

                            if (mActiveNav?.xp_id != null) {
                                // after switching to Xp we have to add one to history_new_count
                                val lastSession = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
                                if(lastSession != null){
                                    // The count defaults to 0 for a session without the key; for
                                    // example, 2 becomes 3 and the session row is written back.
                                    val count: Int = lastSession.getData("history_unseen_count", 0) as Int
                                    lastSession.putData("history_unseen_count", count + 1)
                                    mUserDatabase.tourSessionDao().update(lastSession)
                                }

                                // end navActivity and start XPActivity

                                mParent.finish()
                                // The activity is finished first and then XPActivity starts with
                                // the nav's xp_id; when xp_id is null neither happens and only
                                // next() has run.
                                startActivity(Intent(activity, XPActivity::class.java).putExtra("xp_id", mActiveNav!!.xp_id))

                            }



                        }
                    } else {
                        setDestCover(  view.findViewById<android.widget.ImageView>(R.id.cover))
                    }


                    // Covers taller than a third of the screen are cut to 140 dp; for example, 800
                    // px on a 2000 px screen gives 2400 > 2000. The negative MATCH_PARENT and
                    // WRAP_CONTENT values never trigger it.
                    view.findViewById<ImageView?>(R.id.cover)?.apply {
                        if(this.layoutParams.height * 3 > displayMetrics.heightPixels){
                            this.layoutParams.height = HomeDestinationMapFragment.convertDpToPixel(requireContext(), 140f).toInt()
                        }
                    }

                    container.addView(view)
                } else {
                    // no Xp available ; shouldn't trigger
                    view = View(mParent)

                    // This blank view is returned without being added to the container.
                    LOG.info("instantiateItem : no view found for item at position : " + position)
                }

            } else {
                // running through the list's items

                view = LayoutInflater.from(activity).inflate(R.layout.nav_instructions_instruction_fragment, container, false)
                val inflNav = mListNav.get(position)

                val db = mParent.getTourDatabase()

                // The text comes from the translation in the supported language, then from the
                // nav's legacy text, then from an empty string.
                val strInstruction =
                        db.translationDao().fetch(inflNav.text ?: 0, XPActivity.selectSupportedLang(inflNav.lang))?.content
                                ?: (if (inflNav.legacy_text != null) inflNav.legacy_text else "")

                val strInstructionAdditional =
                        db.translationDao().fetch(inflNav.text_additionnal ?: 0, XPActivity.selectSupportedLang(inflNav.lang))?.content
                                ?: (if (inflNav.legacy_text_additionnal != null) inflNav.legacy_text_additionnal else "")

                // A combined length above 120 characters switches the two texts to 18 and 16 sp so
                // that long instructions fit on the card.
                val instructionLength = strInstruction!!.length + strInstructionAdditional!!.length
                // The card state follows its index relative to mActivePagerPos: earlier cards, or
                // every card once the target is in range, are done; later ones are upcoming; the
                // matching one is current. With mActivePagerPos 2, cards 0 and 1 are done, 2 is
                // current and 3 is upcoming.
                if (mActivePagerPos > position || mParent.isTargetInRange()) {
                    // nav segment is done, show target reached, reverse some if animation is ongoing
                    setDestCover(view.findViewById<android.widget.ImageView>(R.id.cover))
                    setImageGrayFilter(  view.findViewById<android.widget.ImageView>(R.id.cover))

                    view.findViewById<android.widget.TextView>(R.id.nav_instruction).text = (strInstruction)
                    view.findViewById<android.widget.TextView>(R.id.nav_instruction_additional).text = (strInstructionAdditional)

                    if (instructionLength > 120) {
                        view.findViewById<android.widget.TextView>(R.id.nav_instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                        view.findViewById<android.widget.TextView>(R.id.nav_instruction_additional).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    }

                    view.findViewById<android.widget.ImageView>(R.id.nav_instruction_icon).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_checkbox))
                    view.findViewById<View>(R.id.nav_instruction_icon).visibility = View.VISIBLE

                    view.findViewById<android.widget.TextView>(R.id.nav_distance).setText(R.string.done)
                    view.findViewById<android.widget.TextView>(R.id.nav_distance).visibility = View.VISIBLE

                } else if(mActivePagerPos < position){
                    // upcoming step, keep its content hidden
                    view.findViewById<android.widget.ImageView>(R.id.cover).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.destination_placeholder))
                    setImageGrayFilter(  view.findViewById<android.widget.ImageView>(R.id.cover))

                    view.findViewById<android.widget.ImageView>(R.id.nav_instruction_icon).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_search))
                    view.findViewById<View>(R.id.nav_instruction_icon).visibility = View.VISIBLE

                    view.findViewById<android.widget.TextView>(R.id.nav_instruction).setText(R.string.incoming_step)



                } else {
                    // showing current step

                    if (BuildConfig.FLAVOR == "seineeure") {
                        // Mirrors the instruction icon horizontally for a single build flavor.
                        view.findViewById<View>(R.id.nav_instruction_icon).setScaleX(-1f)
                    }
                    setDestCover(  view.findViewById<android.widget.ImageView>(R.id.cover))

                    view.findViewById<android.widget.TextView>(R.id.nav_instruction).text = (strInstruction)
                    view.findViewById<android.widget.TextView>(R.id.nav_instruction_additional).text = (strInstructionAdditional)

                    if (instructionLength > 120) {
                        view.findViewById<android.widget.TextView>(R.id.nav_instruction).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                        view.findViewById<android.widget.TextView>(R.id.nav_instruction_additional).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                    }


                    // A code button appears only when the location's mode tags include code and a
                    // non-empty code is set; the click handler captures that code.
                    if (inflNav.location_id != null) {

                        // Add code validator if needed
                        val active_location = db.locationDao().getById(inflNav.location_id!!)
                        if (active_location != null && active_location.modeTags.contains("code")) {

                            // only when a code is set
                            if(!active_location.code.isNullOrEmpty()) {

                                view.findViewById<View>(R.id.nav_code_unlock_button).visibility = View.VISIBLE

                                // altering UI to enable a button to fetch the code
                                view.findViewById<View>(R.id.nav_code_unlock_button).setOnClickListener {
                                    unlock_mode_code(active_location.code!!)
                                }
                            }
                        }
                    }

                    // The distance is shown in meters when set and non-zero. From 1000 m up, with
                    // a location that has coordinates, a GPS help button opens turn-by-turn
                    // navigation, falling back to a web maps link when no app handles the
                    // navigation URI.
                    if (inflNav.distance != null && inflNav.distance != 0) {
                        view.findViewById<android.widget.TextView>(R.id.nav_distance).text = String.format(Locale.getDefault(), "%d m" , inflNav.distance)
                        view.findViewById<View>(R.id.nav_distance).visibility = View.VISIBLE

                        if (inflNav.distance!! >= 1000 && inflNav.location_id != null) {

                            // The location is fetched again here, separately from the code check
                            // above.
                            val active_location = db.locationDao().getById(inflNav.location_id ?: 0)
                            if (active_location != null && active_location.latitude != null && active_location.longitude != null) {
                                view.findViewById<View>(R.id.nav_gps_help_button).visibility = View.VISIBLE
                                view.findViewById<View>(R.id.nav_gps_help_button).setOnClickListener{
                                    DeviceUtils.vibrate(requireContext(), 200)
                                    val latitude = active_location.latitude
                                    val longitude = active_location.longitude
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$latitude,$longitude")))
                                    } catch (ex: ActivityNotFoundException) {
                                        ex.printStackTrace()
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$latitude,$longitude")))
                                    }

                                }
                            }
                        }

                    }
                }

                // The same cover cap as on the target card, applied to cards in every state.
                val cover = view.findViewById<ImageView?>(R.id.cover)
                cover?.apply {
                    if(this.layoutParams.height * 3 > displayMetrics.heightPixels){
                        this.layoutParams.height = HomeDestinationMapFragment.convertDpToPixel(requireContext(), 140f).toInt()
                    }
                }

                container.addView(view)
            }
            return view
        } // instantiateItem

        /**
         * One page per nav, plus one for the target experience when it exists; 4 navs with a
         * target give 5.
         */
        override fun getCount(): Int {
            return mListNav.size + (if(mTargetXP != null) 1 else 0)
        }

        /**
         * Pages are the views returned by instantiateItem, so removal casts the key back to View.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    } // NavViewPagerAdapter

    /**
     * Supplies only a page count: instantiateItem returns a new plain object and creates no view,
     * so isViewFromObject never matches and nothing is drawn.
     */
    class NavGhostPagerAdapter(private val mSize: Int) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return Any() // empty object since we just need the pager for count
        }

        override fun getCount(): Int {
            return mSize
        }

        override fun isViewFromObject(o1: View, o2: Any): Boolean {
            return o1 === o2
        }
    } // NavGhostPagerAdapter

}
