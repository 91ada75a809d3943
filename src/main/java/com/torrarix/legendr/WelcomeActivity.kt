/*
 * Runs a first-launch onboarding flow that ends by asking for storage and location permissions and
 * then opening MainActivity. A ViewPager shows a logo page and four tutorial slides, and a
 * TabLayout tracks the current page. On the last page, the tab listener swaps the skip link and
 * indicator for a bouncing Get Started button. That button starts the permission flow: it either
 * goes straight on or shows an explanatory dialog before the system request. Every path that
 * reaches proceedToApp clears the firstrun preference and finishes this activity.
 */
package com.torrarix.legendr

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.location.LocationRequest
import com.google.android.material.tabs.TabLayout
import com.master.permissionhelper.PermissionHelper
import com.squareup.picasso.Picasso

import dev.shreyaspatil.MaterialDialog.MaterialDialog
import dev.shreyaspatil.MaterialDialog.AbstractDialog
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface
import dev.shreyaspatil.MaterialDialog.model.TextAlignment

class WelcomeActivity : Activity() {

    val LOG by logger()

    /**
     * Default shared preferences, opened on first use; only proceedToApp writes to them here.
     */
    private val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }
    /**
     * Built on first access from askPermissions or onRequestPermissionsResult. The same instance
     * must send the request and receive the result, or the callback passed in
     * requestPermissionDialog never runs.
     */
    private val mPermissionHelper: PermissionHelper by lazy { getPermissionHelper() }

    /**
     * Nullable view references, assigned in onCreate from the layout and read later by the tab
     * listener and click handlers.
     */
    var btnGetStarted: Button? = null
    private var screenPager: ViewPager? = null
    var tabIndicator: TabLayout? = null
    var tvSkip: TextView? = null

    @RequiresApi(Build.VERSION_CODES.P)
    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate")
        super.onCreate(savedInstanceState)

        // The layout must provide btn_get_started, tab_indicator, tv_skip and screen_viewpager; a
        // missing id leaves the matching field null, and the safe calls below then skip it.
        setContentView(R.layout.activity_welcome)

        btnGetStarted = findViewById(R.id.btn_get_started)
        tabIndicator = findViewById(R.id.tab_indicator)
        tvSkip = findViewById(R.id.tv_skip)

        // thank the user for installing this flavor
        if (BuildConfig.FLAVOR == "legendr") {
            // Shown only when the build flavor string equals "legendr"; other flavors skip the
            // toast.
            Toast.makeText(this, this.getString(R.string.thanks_installing), Toast.LENGTH_SHORT)
                .show()
        }

        // fill list screen
        val mList: MutableList<OnBoardingElement> = ArrayList()

        //Initialize variables for tutorial
        var bg = 0
        var icon = 0
        var title: String
        // logo screen
        bg = 0
        // A bg of 0 marks this entry as the logo page. instantiateItem checks bg == 0 to inflate
        // the logo layout instead of a tutorial slide, so icon and title are never read for it.
        icon = 0
        mList.add(OnBoardingElement(bg, icon, ""))

        // List order is page order: logo at index 0, then four slides, so the last index is 4.
        bg = R.drawable.tutorial_legendr_50destinations
        icon = R.drawable.tutorial_icon_plus
        title = this.getString(R.string.tutorial_destination)
        mList.add(OnBoardingElement(bg, icon, title))

        // reconstitution slide
        bg = R.drawable.tutorial_legendr_vr
        icon = R.drawable.tutorial_icon_cardboard
        title = this.getString(R.string.tutorial_reconstitution)
        mList.add(OnBoardingElement(bg, icon, title))

        // navigation slide
        bg = R.drawable.tutorial_legendr_intuitive
        icon = R.drawable.tutorial_icon_location
        title = this.getString(R.string.tutorial_navigation)
        mList.add(OnBoardingElement(bg, icon, title))

        bg = R.drawable.tutorial_legendr_games
        icon = R.drawable.tutorial_icon_game
        title = this.getString(R.string.tutorial_games)
        mList.add(OnBoardingElement(bg, icon, title))

        // setup viewpager
        val onboardingViewPagerAdapter = OnBoardingViewPagerAdapter(this, mList)
        screenPager = findViewById<ViewPager>(R.id.screen_viewpager)
        screenPager?.adapter = onboardingViewPagerAdapter

        // setup tablayout with viewpager
        tabIndicator?.setupWithViewPager(screenPager)

        // on the last tab show the GetStarted button, otherwise the skip link and indicator
        tabIndicator?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // With five entries this is tab position 4. A null tab falls to the else branch
                // and restores the skip link and indicator.
                if (tab != null && tab.position == mList.size - 1) {
                    btnGetStarted?.visibility = View.VISIBLE
                    tvSkip?.visibility = View.INVISIBLE
                    tabIndicator?.visibility = View.INVISIBLE
                    // The animation is reloaded on each selection of the last tab, so the bounce
                    // replays every time the user returns to it.
                    val btnAnim =
                        AnimationUtils.loadAnimation(
                            this@WelcomeActivity,
                            R.anim.bubble_animation
                        )
                    btnAnim.interpolator = BounceInterpolator()
                    btnGetStarted?.startAnimation(btnAnim)
                } else {
                    btnGetStarted?.visibility = View.INVISIBLE
                    tvSkip?.visibility = View.VISIBLE
                    tabIndicator?.visibility = View.VISIBLE
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        btnGetStarted?.setOnClickListener(View.OnClickListener {
            // Get Started is the only entry point into the permission and exit flow.
            askPermissions()
        })

        tvSkip?.setOnClickListener(View.OnClickListener {
            // Moving the pager to the last page selects the last tab, which runs the listener
            // above and reveals Get Started.
            screenPager?.currentItem = mList.size - 1
        })
    }

    override fun onBackPressed() {
        LOG.info("onBackPressed")
        // Closes this activity and every activity below it with the same affinity, so back leaves
        // the app instead of skipping the onboarding.
        finishAffinity()
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private
    /**
     * Both branches request external storage read/write and fine location under request code 100,
     * which onRequestPermissionsResult hands back to the same helper.
     */
    fun getPermissionHelper(): PermissionHelper {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionHelper(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 100
            )

        } else {
            PermissionHelper(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 100
            )
        }
    }

    /**
     * Storage decides whether the user can move on; location alone does not. If all three
     * permissions are granted, or both storage permissions are, the app opens. Otherwise a missing
     * location permission shows the location dialog first; if location is granted but storage is
     * not, the storage dialog is shown. For example, storage denied and location granted leads to
     * the storage dialog. Both dialogs then request the full set of permissions.
     */
    private fun askPermissions() {
        LOG.info("askPermissions")

        if (mPermissionHelper.hasPermission()) {
            proceedToApp()
        } else {
            if (mPermissionHelper.checkSelfPermission(
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            ) {
                proceedToApp()
            } else {
                if (!mPermissionHelper.checkSelfPermission(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    )
                ) {
                    // Start by requesting Location rights
                    alertUserForLocationPermissions()
                } else {
                    // Request Storage Rights
                    alertUserForStoragePermissions()
                }
            }
        }
    }

    /**
     * Builds the message by turning newlines in the string resource into <br>, appending the
     * privacy policy URL string and parsing the result as HTML. Continue closes the dialog and
     * starts the system request. Because the dialog is cancelable, dismissing it skips the request
     * and leaves the user on the last page.
     */
    private fun alertUserForLocationPermissions() {
        val mDialog = MaterialDialog.Builder(
            this
        ).setAnimation(R.raw.location_anim)
            .setTitle(getString(R.string.perm_location_title))
            .setMessage(
                Html.fromHtml(
                    getString(R.string.perm_location_msg).replace(
                        "\n",
                        "<br>"
                    ) + " " + getString(
                        R.string.url_privacy_policy
                    )
                ),
                TextAlignment.START
            )
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.continue_button),
                R.drawable.ic_keyboard_arrow_right_white_24dp,
                AbstractDialog.OnClickListener { dialogInterface, _ ->
                    dialogInterface.cancel()
                    requestPermissionDialog()
                }).build()

        // Hide the animation on small screens, then show the dialog
        if (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            mDialog.animationView.visibility = View.GONE
        }
        mDialog.show()
    }

    /**
     * Same structure as the location dialog, with the storage title, message and animation;
     * Continue also requests all three permissions, not only storage.
     */
    private fun alertUserForStoragePermissions() {
        val mDialog = MaterialDialog.Builder(
            this
        ).setAnimation(R.raw.file_recover_anim)
            .setTitle(getString(R.string.perm_storage_title))
            .setMessage(
                Html.fromHtml(
                    getString(R.string.perm_storage_msg).replace(
                        "\n",
                        "<br>"
                    ) + " " + getString(
                        R.string.url_privacy_policy
                    )
                ),
                TextAlignment.START
            )
            .setCancelable(true)
            .setPositiveButton(
                getString(R.string.continue_button),
                R.drawable.ic_keyboard_arrow_right_white_24dp,
                AbstractDialog.OnClickListener { dialogInterface, _ ->
                    dialogInterface.cancel()
                    requestPermissionDialog()
                }).build()

        // Hide the animation on small screens, then show the dialog
        if (this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            mDialog.animationView.visibility = View.GONE
        }

        mDialog.show()
    }

    /**
     * Of the four outcomes, three open the app, including a plain denial after a toast. A
     * system-level denial opens the app's settings screen instead and does not call proceedToApp,
     * so the onboarding stays on screen until the user taps Get Started again.
     */
    private fun requestPermissionDialog() {
        LOG.info("requestPermissionDialog")

        mPermissionHelper.request(object : PermissionHelper.PermissionCallback {
            override fun onIndividualPermissionGranted(grantedPermission: Array<String>) {
                LOG.info("onIndividualPermissionGranted")
                // The granted permission names are logged as one comma-joined list before moving
                // on.
                LOG.info(
                    "onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(
                        ",", grantedPermission
                    ) + "]"
                )
                proceedToApp()
            }

            override fun onPermissionDenied() {
                LOG.warning("onPermissionDenied")
                Toast.makeText(
                    this@WelcomeActivity,
                    "Vous devrez autoriser les permissions pour que l'application fonctionne correctement",
                    Toast.LENGTH_SHORT
                ).show()
                proceedToApp()
            }

            override fun onPermissionDeniedBySystem() {
                LOG.warning("onPermissionDeniedBySystem")
                Toast.makeText(
                    this@WelcomeActivity,
                    "Vous devez autoriser les permissions pour que l'application fonctionne correctement",
                    Toast.LENGTH_SHORT
                ).show()
                // The user must grant permissions in settings and return here; nothing on this
                // path calls proceedToApp.
                mPermissionHelper.openAppDetailsActivity()
            }

            override fun onPermissionGranted() {
                LOG.info("onPermissionGranted")
                proceedToApp()
            }
        })
    }

    /**
     * Reached from askPermissions or the permission callback.
     */
    private fun proceedToApp() {
        LOG.info("proceedToApp")
        // Location request setup
        val locationRequest = LocationRequest
            .create()
            .setInterval(50000L)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // After Tutorial, firstrun becomes false.
        mSP
            .edit()
            .putBoolean("firstrun", false)
            .apply()

        startActivity(
            Intent(
                this,
                MainActivity::class.java
            )
        )
        // Removes the welcome screen from the back stack, so back from MainActivity does not
        // return here.
        finish()
    }

    /**
     * Builds each page's view on demand from its OnBoardingElement. The returned View is also the
     * page key, so isViewFromObject compares by equality and destroyItem removes that same view.
     */
    inner class OnBoardingViewPagerAdapter(
        private var mContext: Context,
        private var mListScreen: List<OnBoardingElement>
    ) :
        PagerAdapter() {
        override fun getCount(): Int {
            return mListScreen.size
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view == o
        }

        /**
         * Pages with bg 0 get the logo layout with a glowing logo and return early, skipping
         * title, background and icon. All other pages get the tutorial layout, with constraints
         * reordered in landscape.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val bgInflater = LayoutInflater.from(mContext)

            val viewBgIntro: View
            val element: OnBoardingElement = mListScreen[position]

            if (element.bg == 0) {
                // set LegendrIntro Background & hide others
                viewBgIntro = bgInflater
                    .inflate(R.layout.welcome_tutorial_logo_screen, null)
                val introLogo = viewBgIntro.findViewById<ImageView>(R.id.intro_logo)
                setBackgroundGlow(introLogo, R.drawable.ic_logo_legendr)

                container.addView(viewBgIntro)
                return viewBgIntro
            } else {
                viewBgIntro = bgInflater
                    .inflate(R.layout.welcome_tutorial_layout_screen, null)
                // If on Landscape Mode, switch the title over the icon to discard title / screen overlap

                if (resources.displayMetrics.widthPixels > resources.displayMetrics.heightPixels) {
                    val set = ConstraintSet();
                    // The tutorial layout's root must be a ConstraintLayout, or this cast throws
                    // ClassCastException.
                    set.clone(viewBgIntro as ConstraintLayout);
                    set.connect(R.id.tutorial_icon, ConstraintSet.TOP, R.id.intro_title, ConstraintSet.BOTTOM, 0);
                    set.connect(R.id.intro_title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                    set.applyTo(viewBgIntro);
                }
            }

            // The lookup is nullable, so a layout without intro_title is skipped rather than
            // failing.
            val introTitle = viewBgIntro.findViewById<TextView?>(R.id.intro_title)
            introTitle?.text = element.title

            // Load the large background image with the Picasso library.

            val bg = viewBgIntro.findViewById<ImageView>(R.id.tutorial_bg)
            if (bg != null) {
                // fit waits until the ImageView has been measured before decoding at that size,
                // and centerCrop fills it without distortion, cropping any overflow.
                Picasso.get().load(element.bg).fit().centerCrop().into(bg)
            }


            val introIcon = viewBgIntro.findViewById<ImageView>(R.id.tutorial_icon)
            if (introIcon != null) {
                setBackgroundGlow(introIcon, element.icon)
            }

            container.addView(viewBgIntro)
            return viewBgIntro
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Rasterizes the drawable, then draws a blurred gray outline of its alpha mask with the
         * drawable on top. The canvas is 3 * 16 = 48 px larger in each dimension, and both layers
         * are drawn at offset 24, centering the image. For example, a 100x100 icon gives a 148x148
         * bitmap with the icon at 24..124. If the drawable cannot be loaded, the ImageView keeps
         * its current image.
         */
        private fun setBackgroundGlow(vectorImage: ImageView, id: Int) {

            val glowColor =
                ContextCompat.getColor(applicationContext, R.color.gray_dark)
            val bitmap = getBitmapFromVectorDrawable(id) ?: return
            val alpha = bitmap.extractAlpha()
            val glowBitmap = Bitmap.createBitmap(
                bitmap.width + 3 * 16,
                bitmap.height + 3 * 16,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(glowBitmap)
            val paint = Paint()
            paint.color = glowColor
            // OUTER blurs only outside the mask's edges, so the glow surrounds the shape without
            // tinting its inside.
            paint.maskFilter = BlurMaskFilter(32f, BlurMaskFilter.Blur.OUTER)
            canvas.drawBitmap(alpha, 24f, 24f, paint)
            canvas.drawBitmap(bitmap, 24f, 24f, null)
            vectorImage.setImageBitmap(glowBitmap)
        }

        /**
         * Draws the drawable at its intrinsic size into a new ARGB bitmap. createBitmap throws if
         * the intrinsic width or height is not positive, so only drawables with a real size, such
         * as vectors, can be passed.
         */
        private fun getBitmapFromVectorDrawable(id: Int): Bitmap? {
            // convert Vector into Bitmap
            val drawable = ContextCompat.getDrawable(applicationContext, id) ?: return null
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth, drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

    }

    /**
     * bg and icon are drawable resource ids, with bg 0 marking the logo page; title is the text
     * shown on the slide.
     */
    class OnBoardingElement(
        val bg: Int,
        val icon: Int,
        val title: String
    )

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        /**
         * Forwarding is required: the helper's request in requestPermissionDialog only reaches its
         * callback through this call.
         */
        mPermissionHelper.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

}
