/*
 * Shows one tour's detail page from the local tour database and moves it through three states
 * chosen by handle_action_button: unlocking (in-app purchase, beacon at the start point, or code),
 * downloading missing media, and starting. Every successful unlock inserts an Orders row and
 * recreates the activity, so the choice is made again from onCreate. Downloads go through a Fetch
 * instance grouped by tour id; its listener drives RefreshDownloadUI and handleFileDownloadError
 * until no media is missing. StartTour then records a TourSession, stores the active tour in
 * preferences and opens the navigation or target screen.
 */
package com.torrarix.legendr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.BounceInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.tour.Location
import com.torrarix.legendr.entities.tour.Media
import com.torrarix.legendr.entities.tour.Nav
import com.torrarix.legendr.entities.tour.Target
import com.torrarix.legendr.entities.tour.Tour
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.network.CloudService
import com.torrarix.legendr.network.CloudServiceHelper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import dev.shreyaspatil.MaterialDialog.MaterialDialog
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region
import org.altbeacon.bluetooth.BluetoothMedic

/**
 * Implements BeaconConsumer so that bind() in startBeaconManager leads to onBeaconServiceConnect.
 * Implements PurchasesUpdatedListener because the billing client built in handle_button_get
 * registers this activity as its listener.
 */
class TourActivity : Activity(),BeaconConsumer, PurchasesUpdatedListener {
    val LOG: Logger by logger()
    /**
     * Both databases open lazily, on the first read from onCreate or from a callback.
     */
    private val mTourDatabase : TourDatabase by lazy {
        TourDatabase.getInstance(this@TourActivity)
    }
    private val mUserDatabase : UserDatabase by lazy {
        UserDatabase.getInstance(this@TourActivity)
    }
    /**
     * Lazy because the helper needs the activity. This same instance must receive
     * onRequestPermissionsResult, or its callbacks never fire.
     */
    val mPermissionHelper : PermissionHelper by lazy {
        getPermissionHelper()
    }
    private val mSP : SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this@TourActivity)
    }

    /**
     * The two timestamps and two folder sizes bracket one download. StartTour reports their
     * differences only when they are positive, so a tour opened with nothing to download reports
     * neither.
     */
    private var mTimestampBeginDownload : Long = 0
    private var mTimestampEndDownload : Long = 0
    private var mDownloadFolderBeginSize : Long = 0
    private var mDownloadFolderEndSize : Long = 0
    /**
     * Number of files the current download expects. RefreshDownloadUI treats the download as
     * finished once the completed count reaches it, and CancelDownload resets it to the count
     * still missing.
     */
    private var mTotalDownloadFileCount : Int = 0

    var mTour : Tour? = null
    var mDestination : Destination? = null

    /**
     * Set in onCreate to the app directory plus the destination id with a trailing slash. Finished
     * media are looked for directly under it, and Fetch writes into its tmp subfolder.
     */
    var mDataDirectory : String? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var mBeaconManager: BeaconManager? = null
    private var mServiceConn: ServiceConnection? = null
    private var mRegion: Region? = null
    /**
     * Time of the last sign of beacon scanning. The range notifier refreshes it, and the watchdog
     * posted in startBeaconManager compares against it.
     */
    private var mBeaconKeepalive: Long = System.currentTimeMillis()
    /**
     * Holds only the location-unlock dialog, so that opening it again replaces the old one and
     * onPause can cancel it.
     */
    private var mAlertDialog: AlertDialog? = null

    private var mBillingClient: BillingClient? = null


    /**
     * Both branches build the same helper, with the same three permissions and request code 100.
     */
    private fun getPermissionHelper() : PermissionHelper {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionHelper(
                this,
                arrayOf(
                    (Manifest.permission.READ_EXTERNAL_STORAGE),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                100
            )
        } else {
            PermissionHelper(
                this,
                arrayOf(
                    (Manifest.permission.READ_EXTERNAL_STORAGE),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                100
            )
        }
    }

    //B####  BILLING  ##############################################################################
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only an OK result that carries purchases unlocks anything. The other codes show a
        // message or only log it.
        LOG.info("onPurchasesUpdated : billing result is " + billingResult)
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Every purchase is consumed, which lets the same product be bought again for another
            // tour.
            for(p:Purchase in purchases) {
                val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(p.purchaseToken)

                // Runs once Google Play confirms the consume. Only then is the order written, so a
                // failed consume leaves the tour locked.
                val listener = ConsumeResponseListener { billingResult, _ ->
                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        LOG.info("Token has been consumed: " + p.purchaseToken)
                        LOG.info(p.skus.first() ?: " ready to be used again")
                        LOG.info("Purchase orderID: " + p.orderId)
                        Toast.makeText(this, "Purchase done successfully", Toast.LENGTH_SHORT).show()
                        // The order fills both the entity columns and the putData map. sync_state
                        // false marks it as not yet synced.
                        val order = Orders().apply {
                            // The order is tied to the tour on screen, not derived from the
                            // purchased SKU.
                            tour_id = mTour!!.id
                            destination_id = mTour!!.destination_id
                            datetime = DeviceUtils.getCurrentDatetime()
                            putData("tour_id", mTour?.id ?: 0)
                            putData("destination_id", mTour?.destination_id ?: 0)
                            putData("datetime", DeviceUtils.getCurrentDatetime())
                            putData("user_id", DeviceUtils.getUserId(this@TourActivity))
                            putData("price", mTour?.price ?: 0.0)
                            putData("unlock_method", "payment")
                            putData("session_count", 0)
                            putData("start_policy", "none")
                            putData("google_purchase_order_id", p.orderId)
                            putData("google_purchase_token", p.purchaseToken)
                            if(p.skus.isNotEmpty()) {
                                putData("google_purchase_sku", p.skus.first())
                            }
                            sync_state = false
                        }
                        mUserDatabase.ordersDao().insert(order)
                        // Recreating runs onCreate again, where handle_action_button now finds
                        // this order and offers download or start.
                        this.recreate()
                    }
                    else {
                        LOG.info("FAILED to CONSUME")
                    }
                }

                mBillingClient?.consumeAsync(consumeParams.build(),listener)
            }
        }
        else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "Purchase has been cancelled", Toast.LENGTH_SHORT).show()
            LOG.info("User Canceled: " + billingResult.responseCode)
        }
        else if (  billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //TODO: inform user that there is an issue because he already owns this one of these items
            LOG.info("ALREADY OWNED")
        }
        else {
            Toast.makeText(this, "Purchase was unsuccessful", Toast.LENGTH_SHORT).show()
            LOG.info("Other code" + billingResult.responseCode)
        }
    }
    //E####  BILLING  ##############################################################################

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate")
        super.onCreate(savedInstanceState)

        if(savedInstanceState == null) {
            // The slide-in runs only on a fresh launch; recreate() after an unlock passes a saved
            // state and skips it.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        setContentView(R.layout.activity_tour)

        if(BuildConfig.FLAVOR == "legendr") {
            // Analytics exist only in the "legendr" flavor. firebaseAnalytics is lateinit, so
            // StartTour repeats the flavor check before logging.
            firebaseAnalytics = Firebase.analytics
        }

        val backButton = findViewById<FloatingActionButton>(R.id.back_button)
        backButton.setOnClickListener {
            onBackPressed()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backButton.tooltipText = getString(R.string.tips_press_back_for_home)
        }

        // Must be set before the touch listener below uses it.
        mDetector = GestureDetector(this, TourGestureListener())

        val tourLayout = findViewById<View>(R.id.activity_tour)
        // Returns false so that children of the layout still receive touches while the detector
        // watches for flings.
        tourLayout.setOnTouchListener{ v, event ->
            v.performClick()
            mDetector?.onTouchEvent(event)
            false
        }

        // A missing extra yields 0, which skips the lookup and ends in the "does not exist"
        // branch.
        val tour_id = this.intent.getIntExtra("tour_id",0)
        mTour = if(tour_id != 0) {
            mTourDatabase.tourDao().getById(tour_id)
        }
        else {
            null
        }
        if (mTour == null) {
            Toast.makeText(this,"Tour # $tour_id does not exist or is not available at the moment",Toast.LENGTH_SHORT).show()
            // With no download running, onBackPressed finishes the activity; the return stops the
            // rest of the setup.
            this.onBackPressed()
            return
        }
        else if ( mTour?.show == 0 && mSP.getBoolean("god_mode",false)) {
            Toast.makeText(this,"You are in god mode. Only you can see this page",Toast.LENGTH_SHORT).show()
        }
        val destination_id = mTour!!.destination_id
        // A zero destination id skips the lookup, and a null one looks up id 0. Either way, a
        // missing destination closes the page below.
        mDestination = if(destination_id == null || destination_id != 0) {
            mTourDatabase.destinationDao().getById(destination_id ?: 0)
        } else {
            null
        }
        if(mDestination == null) {
            Toast.makeText(this,"Destination #$destination_id linked with tour # $tour_id does not exist or is not available at the moment",Toast.LENGTH_SHORT).show()
            this.onBackPressed()
            return
        }

        mDataDirectory = MediaHelper.getAppDirectory(this).absolutePath + "/" + mTour!!.destination_id + "/"
        // Leftovers from an earlier interrupted download are wiped before the begin size is
        // measured, so they don't count toward the reported download size.
        MediaHelper.deleteRecursive(File("$mDataDirectory" + "tmp"))
        mDownloadFolderBeginSize = MediaHelper.getFolderSize(File(mDataDirectory!!))

        val destinationName = this.findViewById<TextView>(R.id.destination_name)
        destinationName.text = mDestination!!.name

        //Name
        if(mTour?.name != null) {
            val destinationTourName = this.findViewById<TextView>(R.id.destination_tour_name)
            // name holds a translation id. It is resolved in the language
            // XPActivity.selectSupportedLang picks from the tour's language list, and an empty
            // string is used when there is no translation.
            destinationTourName.text = mTourDatabase.translationDao().fetch(mTour!!.name!!,XPActivity.selectSupportedLang(mTour?.lang ?: "")
            )?.content ?: ""
        }

        if(BuildConfig.FLAVOR == "seineeure") {
            findViewById<TextView>(R.id.destination_name).typeface =
                ResourcesCompat.getFont(this, R.font.medievalsharp_regular)
        }

        // tags is a semicolon-separated string, also split below to build the information rows.
        TourHelper.addTagsToView(this,findViewById(R.id.tags),mTour?.tags ?: "",24,R.color.gray_dark)

        //Description
        val description = findViewById<TextView>(R.id.tour_description)
        if(mTour?.description != null) {
            description.text = mTourDatabase.translationDao().fetch(mTour?.description ?: 0,XPActivity.selectSupportedLang(mTour?.lang ?: ""))?.content ?: ""
        }
        Linkify.addLinks(description, Linkify.ALL)

        //Cover
        if(mTour?.cover != null && mTour?.cover != 0 ) {
            // The tour's own cover is looked up in the device language. Without a cover id or a
            // matching media row, the destination cover is used instead.
            val cover = mTourDatabase.mediaDao().fetch(mTour?.cover ?: 0,Locale.getDefault().language)
            if(cover != null) {
                setHeaderCover(mDestination!!, cover, this.findViewById(R.id.tour_cover))
            } else {
                setHeaderCover(mDestination!!, this.findViewById(R.id.tour_cover))
            }
        }
        else {
            setHeaderCover(mDestination!!, this.findViewById(R.id.tour_cover))
        }

        // The VR warning appears only for "cardboard" tours on devices with no gyroscope sensor.
        val vr_available = mTour?.tags?.contains("cardboard") == true
        //virtual reality device
        if(vr_available) {
            val mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            if(mSensorManager != null) {
                if(mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
                    this.findViewById<View>(R.id.frame_warning_vr).visibility = View.VISIBLE
                    this.findViewById<View>(R.id.frame_warning_vr).setOnClickListener{
                        Snackbar.make(
                                it
                                , "Votre téléphone n'est pas compatible avec les lunettes de réalité virtuelle."
                                , Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        //Location address
        if(mTour?.location_id != null) {
            val location: Location? = mTourDatabase.locationDao().getById(mTour!!.location_id!!)
            if(location == null || location.address == null) {
                findViewById<View>(R.id.tour_start_address_layout).visibility = View.GONE
            } else {
                findViewById<View>(R.id.tour_start_address_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tour_start_address).text = location.address
                findViewById<View>(R.id.tour_start_address_icon).setOnClickListener {
                    try {
                        // Navigation targets the address text when either coordinate is missing.
                        // Otherwise it uses "lat,lng".
                        if(location.latitude.isNullOrEmpty() || location.longitude.isNullOrEmpty()) {
                            val gmmIntentUri = Uri.parse("google.navigation:q=" + location.address)
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            startActivity(mapIntent)
                        } else {
                            val gmmIntentUri = Uri.parse("google.navigation:q=" + location.latitude + "," + location.longitude)
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            startActivity(mapIntent)
                        }
                    } catch (e: ActivityNotFoundException) {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + location.address)
                        )
                        startActivity(intent)
                    }
                }
                // A long press copies the raw address to the clipboard.
                findViewById<View>(R.id.tour_start_address_layout).setOnLongClickListener {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
                    if(clipboard != null) {
                        val clip = ClipData.newPlainText("label", location.address)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this,"copied to clipboard",Toast.LENGTH_SHORT).show()
                    }
                    true
                }
            }
        } else {
            findViewById<View>(R.id.tour_start_address_layout).visibility = View.GONE
        }

        //Informations
        val duration = String.format(Locale.getDefault(), "%02dh%02d", TimeUnit.MINUTES.toHours(mTour!!.time?.toLong() ?: 0),
                TimeUnit.MINUTES.toMinutes(mTour!!.time?.toLong() ?: 0) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(mTour!!.time?.toLong() ?: 0)))
        if((mTour!!.time ?: 0) > 0 ) {
            addInformation(getString(R.string.duration), null, duration, R.drawable.ic_clock)
        }
        // The price row is always added, with icon id 0, so addInformation hides its icon.
        addInformation(getString(R.string.price), null, if((mTour?.price ?: 0.0) > 0.0) mTour?.priceFormatted else getString(R.string.free), 0)

        if(mTour?.tags?.contains("stayhome") == true) {
            addInformation(getString(R.string.stay_home_label), getString(R.string.stay_home_summary), null, R.drawable.ic_house_with_heart)
        }

        // An empty mode counts as "guide" here, just as in StartTour and GetMissingMediaList.
        if(mTour?.mode == "guide" || mTour?.mode?.isEmpty() == true) {
            addInformation(getString(R.string.mode_guided_tours), getString(R.string.hint_guided_tour), null, R.drawable.ic_path)
        }
        else if(mTour?.mode == "around") {
            addInformation(getString(R.string.mode_free_discovery), getString(R.string.hint_guided_hunt), null, R.drawable.ic_search)
        }

        if(mTour?.tags != null) {
            // Each known tag adds one row, and unknown tags are ignored. A tag repeated in the
            // string adds its row twice.
            for (tag in mTour!!.tags!!.split(";").toTypedArray()) {
                when (tag) {
                    "mobility" -> addInformation(getString(R.string.reduced_mobility_friendly), null, null, R.drawable.ic_wheelchair)
                    "family" -> addInformation(getString(R.string.tag_family), getString(R.string.tag_family_summary), null, R.drawable.ic_family)
                    "biking" -> addInformation(getString(R.string.tag_biking), null, null, R.drawable.ic_biking)
                    "hiking" -> addInformation(getString(R.string.tag_hiking), null, null, R.drawable.ic_hiking)
                    "nature" -> addInformation(getString(R.string.tag_nature_label), null, null, R.drawable.ic_nature)
                    "games" -> addInformation(getString(R.string.tag_games), null, null, R.drawable.ic_gamepad)
                    "cardboard" -> addInformation(getString(R.string.virtual_reality), getString(R.string.virtual_reality_available), null, R.drawable.ic_cardboard)
                    "ww2" -> addInformation(getString(R.string.world_war_2), null, null, R.drawable.ic_ww2)
                }
            }
        }

        // A guided tour without a starting nav can't run (StartTour refuses it), so the action
        // button is replaced by "coming soon".
        if((mTour?.mode == "guide" || mTour?.mode?.isEmpty() == true) && mTour?.nav_id == null) {
            findViewById<View>(R.id.button_action)?.visibility = View.GONE
            findViewById<View>(R.id.button_action_layout)?.visibility = View.GONE
            findViewById<TextView>(R.id.wait_text)?.apply {
                this.text = getString(R.string.coming_soon)
                this.visibility = View.VISIBLE
            }
        } else {
            handle_action_button()
        }
    }

    /**
     * Inflates one information row into tour_informations_layout. Null or empty title, summary or
     * value hide their view, and an icon id of 0 hides the icon.
     */
    private fun addInformation(title: String?, summary: String?, value: String?, iconDrawable: Int) {
        val inflater: LayoutInflater = LayoutInflater.from(this)
        val parent = (findViewById<ViewGroup>(R.id.tour_informations_layout))
        val itemView = inflater.inflate(R.layout.tour_information_item, parent,false)
        if(title != null && title.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.title).apply {
                this.text = title
            }
        }
        else {
            itemView.findViewById<View>(R.id.title).visibility = View.GONE
        }
        if(summary != null && summary.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.summary).apply {
                this.text = summary
            }
        }
        else {
            itemView.findViewById<View>(R.id.summary).visibility = View.GONE
        }
        val icon = itemView.findViewById<ImageView>(R.id.icon)
        if(iconDrawable != 0) {
            (icon).setImageDrawable(ContextCompat.getDrawable(this, iconDrawable))
        } else {
            icon.visibility = View.GONE
        }
        // The tint applies on API 23 and above even when the icon is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemView.findViewById<ImageView>(R.id.icon).setColorFilter(
                    this.getColor(R.color.black_trans_50),
                    android.graphics.PorterDuff.Mode.MULTIPLY)
        }
        if(value != null && value.isNotEmpty()) {
            itemView.findViewById<TextView>(R.id.value).apply {
                this.text = value
            }
        }
        else {
            itemView.findViewById<View>(R.id.value).visibility = View.GONE
        }
        (findViewById<LinearLayout>(R.id.tour_informations_layout)).addView(itemView)
    }

    /**
     * Picks the action state. The tour counts as unlocked if an order exists, or if unlock_methods
     * is empty or contains "free". A null unlock_methods makes isEmpty() == true false, so such a
     * tour needs an order.
     */
    private fun handle_action_button() {
        val order = mUserDatabase.ordersDao().getOrderByTourId(mTour?.id ?: 0)
        if(order != null || mTour?.unlock_methods?.isEmpty() == true || mTour?.unlock_methods?.contains("free") == true) {
            val missing_medias = GetMissingMediaList()
            // An unlocked tour with any media file absent from disk gets the download button
            // first.
            if(missing_medias.isNotEmpty()) {
                handle_button_download(missing_medias)
            }
            else {
                handle_button_start()
            }
        }
        else {
            handle_button_get()
        }
    }


    /**
     * Failed-file limit before a download is abandoned. It is recalculated each time a download
     * starts.
     */
    private var mDownloadErrorMaxRetry = 3

    /**
     * Failures counted across all files of one download, and reset when a new download starts.
     */
    private var mDownloadErrorRetryCount = 0
    private var mFetch: Fetch? = null
    private var mFetchListener : FetchListener? = null

    /**
     * Set by the background ping in handle_button_download. Once true, DownloadMediaList uses only
     * the tour's local CDN.
     */
    var mLocalCDNAvailable : Boolean = false
    /**
     * One flag per destination CDN slot (three slots). The flags first reflect whether a URL
     * exists, then the ping results. The pings run on a separate thread, so a click before they
     * finish uses the earlier values.
     */
    internal val mCDNAvailability : BooleanArray = booleanArrayOf(true,true,true)
    /**
     * Shows the internet, storage and language warnings, prepares billing for paid tours, and
     * wires the action button to the unlock chooser.
     */
    private fun handle_button_get() {
        LOG.info("handle_button_get")

        val isConnected = DetectConnection.checkInternetConnection(this)
        if(!isConnected) {
            findViewById<View>(R.id.frame_warning_internet).visibility = View.VISIBLE
            this.findViewById<View>(R.id.frame_warning_internet).setOnClickListener{
                Snackbar.make(
                        it
                        , "Merci de vérifier votre connexion."
                        , Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        val free_memory_left = DeviceUtils.getFreeMemory(Environment.getDataDirectory())
        // Threshold of 200 in the unit getFreeMemory returns; the warning shows that number as MB.
        if (free_memory_left < 200) {
            showLowMemoryWarning(free_memory_left)
        }

        // A null lang makes contains() yield null rather than false, so no warning appears.
        if(mTour?.lang?.contains(Locale.getDefault().language) == false) {
            findViewById<View>(R.id.frame_warning_language).visibility = View.VISIBLE
            this.findViewById<View>(R.id.frame_warning_language).setOnClickListener{
                Snackbar.make(
                        it
                        , ("the available languages for this tour are : " + mTour!!.lang).trimIndent()
                        , Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        // The billing client is built once per activity. startConnection runs each time this
        // method runs.
        if(mTour?.unlock_methods?.contains("payment") == true){
            if(mBillingClient == null) {
                mBillingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build()
            }

            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        LOG.info("BillingClient is ready")
                    }
                    else {
                        LOG.info("BillingClient failed to connect")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    LOG.info("BillingService Disconnected")
                }
            })
        }

        findViewById<View>(R.id.button_action).setOnClickListener {
            // Options are added in a fixed order. Developer mode adds code entry even when the
            // tour doesn't list "code".
            val ListOfChoice: ArrayList<String> = ArrayList<String>()
            if(mTour?.unlock_methods?.contains("location") == true) {
                ListOfChoice.add(getString(R.string.pay_at_location))
            }
            if(mTour?.unlock_methods?.contains("payment") == true) {
                ListOfChoice.add(getString(R.string.pay_in_app))
            }
            if((mTour?.unlock_methods?.contains("code") == true) || mSP.getBoolean("developer_mode",false)) {
                ListOfChoice.add(getString(R.string.enter_a_code))
            }
            // A single option runs directly. Options are matched by their localized label strings.
            // With no options at all, the chooser opens with only a title.
            if(ListOfChoice.size == 1) {
                if(ListOfChoice[0] == getString(R.string.enter_a_code)) {
                    unlock_mode_code()
                }
                else if(ListOfChoice[0] == getString(R.string.pay_at_location)) {
                    unlock_mode_location()
                }
                else if(ListOfChoice[0] == getString(R.string.pay_in_app)) {
                    unlock_mode_payment()
                }
                else {
                    Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                }
            }
            else {
                val builder = AlertDialog.Builder(this)
                val items = ListOfChoice.toTypedArray<CharSequence>()
                builder.apply {
                    setTitle(R.string.please_choose_payment_method)
                    setItems(items) { _, which ->
                        // The 'which' argument contains the index position
                        // of the selected item
                        val selected = items[which].toString()
                        if(selected == getString(R.string.enter_a_code)) {
                            unlock_mode_code()
                        }
                        else if(selected == getString(R.string.pay_at_location)) {
                            unlock_mode_location()
                        }
                        else if(selected == getString(R.string.pay_in_app)) {
                            unlock_mode_payment()
                        }
                        else {
                            Toast.makeText(this@TourActivity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                builder.show()
            }
        }
    }

    /**
     * Asks for a code of at most 5 characters, shown in capitals and upper-cased with Locale.ROOT,
     * so the device language can't change the letters.
     */
    private fun unlock_mode_code() {
        LOG.info("unlock_mode_code")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.enter_a_code)

// Set up the input
        val input = EditText(this)
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f)
        input.filters = arrayOf(InputFilter.LengthFilter(5))
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        input.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        builder.setView(input)

// Set up the buttons
        builder.setPositiveButton(
            android.R.string.ok,
            { dialog, which -> token_validation(input.text.toString().uppercase(Locale.ROOT)) })
        builder.setNegativeButton(android.R.string.cancel, { dialog, which -> dialog.cancel() })

        builder.show()
        input.requestFocus()
        // Posted with a 200 ms delay so the keyboard request runs after the dialog is on screen.
        input.postDelayed({
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    /**
     * In developer mode, one fixed token creates a free local order marked is_developer and
     * reloads the page without asking the server. Any other token goes to
     * CloudServiceHelper.ValidateToken with the user id.
     */
    private fun token_validation(token:String) {
        if ((mSP.getBoolean("developer_mode",false)) && token == "PWNED") {
            val order = Orders().apply {
                tour_id = mTour!!.id
                destination_id = mTour!!.destination_id
                datetime = DeviceUtils.getCurrentDatetime()
                putData("tour_id", mTour?.id ?: 0)
                putData("destination_id", mTour?.destination_id ?: 0)
                putData("datetime", DeviceUtils.getCurrentDatetime())
                putData("user_id", DeviceUtils.getUserId(this@TourActivity))
                putData("price", 0)
                putData("unlock_method", "code")
                putData("token","PWNED")
                putData("session_count", 0)
                putData("is_developer", true)
                sync_state = false
            }
            mUserDatabase.ordersDao().insert(order)
            this.recreate()
        }
        else {
            CloudServiceHelper.ValidateToken(this,DeviceUtils.getUserId(this),token)
        }
    }

    private var mDetector: GestureDetector? = null

    /**
     * Explains why location is needed before the system prompt. "Continue" requests the
     * permission, and the callback runs through LocationPermissionsCallback. Small screens drop
     * the animation.
     */
    private fun alertUserForLocationPermissions(callback: () -> Unit) {
        val mDialog = MaterialDialog.Builder(this)
            .setAnimation(R.raw.location_anim)
            .setTitle(getString(R.string.perm_location_title))
            .setMessage(Html.fromHtml(getString(R.string.perm_location_msg).replace("\n","<br>") +
                    " " +
                    getString(R.string.url_privacy_policy)))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.continue_button), R.drawable.ic_keyboard_arrow_right_white_24dp
            ) { dialogInterface, _ ->
                mPermissionHelper.requestIndividual(LocationPermissionsCallback(this, callback))
                dialogInterface.cancel()
            }
            .build()

        if((resources.configuration.screenLayout and
                        Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            mDialog.animationView.visibility = View.GONE
        }

        mDialog.show()
    }

    /**
     * On OK, registers a denied callback with the permission helper. It then either asks for
     * location first, starting the beacon scan through StartBeaconListeningCallback, or starts
     * scanning at once.
     */
    private fun unlock_mode_location() {
        LOG.info("unlock_mode_location")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.pay_at_location)
        builder.setMessage("Rendez-vous au point de départ indiqué ci-dessous et débloquez le contenu auprès de la conseillère/conseiller en séjour")

        builder.setPositiveButton(android.R.string.ok, { dialog, which ->
            mPermissionHelper.denied(LocationRequiredCallback(this))
            if (!mPermissionHelper.checkSelfPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))) {
                alertUserForLocationPermissions(StartBeaconListeningCallback(this))
            }
            else {
                startListeningForBeacon()
            }
            dialog.cancel()
        })

        // Any location dialog still showing is closed before the new one replaces it in
        // mAlertDialog.
        mAlertDialog?.apply {
            if (this.isShowing) {
                this.cancel()
            }
        }
        mAlertDialog = builder.create()
        mAlertDialog?.show()
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding is required; without it the helper's granted and denied callbacks never run.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The region has null identifiers, so it matches any beacon. Bluetooth is switched on if it is
     * off. The banner stays until stopBeaconManager or the watchdog hides it.
     */
    internal fun startListeningForBeacon() {
        LOG.info("startListeningForBeacon")
        mRegion = Region("beacon_region_1", null, null, null)
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
            }
        }
        mBeaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        startBeaconManager()
        mBeaconKeepalive = System.currentTimeMillis()
        findViewById<View>(R.id.frame_info_listening_beacon).visibility = View.VISIBLE
    }

    /**
     * Queries the in-app SKUs and buys the one priced closest to the tour price. mBillingClient
     * exists here because this method is only offered when unlock_methods contains "payment",
     * which also built the client.
     */
    private fun unlock_mode_payment() {
        LOG.info("unlock_mode_payment")
        val skuList = OrderUtils.fetchSkuList()
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        mBillingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                LOG.info("Billing result is " + billingResult)
                // Pick the product whose price is closest to the tour price
                var bestSku: SkuDetails? = null
                for (skuDetails in skuDetailsList) {
                    // dropLast(2) strips the last two characters of the formatted price. For
                    // example, "4,99 €" becomes "4.99".
                    val skuPrice = skuDetails.price.replace(',', '.').dropLast(2).toDouble()
                    // SKUs more than 0.5 away are skipped. For a tour at 4.99 with SKUs 3.99, 4.99
                    // and 5.49: 3.99 is skipped (diff 1.0), 5.49 is kept (diff 0.5 is not > 0.5),
                    // and 4.99 wins with diff 0.
                    if (abs(skuPrice - mTour!!.price!!) > 0.5) {
                        continue
                    }
                    if (bestSku == null || abs(bestSku.price.replace(',', '.').dropLast(2).toDouble() - mTour!!.price!!) > abs(skuPrice - mTour!!.price!!)) {
                        bestSku = skuDetails
                    }
                }
                if (bestSku != null) {
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(bestSku).build()
                    val billingFlowResult = mBillingClient!!.launchBillingFlow(this, flowParams)
                    LOG.info("Billing responseCode: " + billingFlowResult.responseCode)
                }
                else {
                    Toast.makeText(this, "The service is temporarily unavailable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @SuppressLint("InvalidPeriodicWorkRequestInterval")
    private fun startBeaconManager() {
        LOG.info("startBeaconManager")
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        }

        if (mBeaconManager?.isBound(this) == false) {
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().
            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

            // Tapping the scan notification reopens this activity for the same tour through the
            // tour_id extra.
            val builder = Notification.Builder(this)
            builder.setSmallIcon(R.drawable.ic_logo_legendr)
            builder.setContentTitle(getString(R.string.scanning_for_beacon))
            builder.setPriority(Notification.PRIORITY_DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setCategory(Notification.CATEGORY_NAVIGATION)
            }
            val intent = Intent(this, TourActivity::class.java).apply {
                putExtra("tour_id", mTour?.id ?: 0)
            }
            val pendingIntent: PendingIntent = PendingIntent
                .getActivity(this, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(pendingIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //OREO
                // On Android 8+, the channel uses the package name as its id, has low importance
                // and no sound.
                val channel = NotificationChannel(
                        packageName,
                        getString(R.string.scanning_for_beacon),
                        NotificationManager.IMPORTANCE_LOW
                )
                channel.setSound(null, null)

                channel.description = "Legendr"
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.createNotificationChannel(channel)

                builder.setChannelId(channel.id)
            }
            try {
                // Foreground scanning can only be enabled while no consumer is bound; the
                // library's IllegalStateException is caught and shown as a toast.
                if (mBeaconManager?.isAnyConsumerBound != true) {
                    mBeaconManager?.enableForegroundServiceScanning(builder.build(), 456)
                }
            }
            catch (e: IllegalStateException) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_occurred) + " beacon background scanning failed", Toast.LENGTH_SHORT).show()
            }
            mBeaconManager?.setEnableScheduledScanJobs(false)
            // 2200 ms scans with no pause between them, in both foreground and background.
            mBeaconManager?.setBackgroundBetweenScanPeriod(0)
            mBeaconManager?.setBackgroundScanPeriod(2200)
            mBeaconManager?.setForegroundBetweenScanPeriod(0)
            mBeaconManager?.setForegroundScanPeriod(2200)
            // Binding leads asynchronously to onBeaconServiceConnect, which starts ranging.
            mBeaconManager?.bind(this)

            val medic = BluetoothMedic.getInstance()
            medic.enablePowerCycleOnFailures(this)
            medic.enablePeriodicTests(this, BluetoothMedic.SCAN_TEST)

            mBeaconKeepalive = System.currentTimeMillis()
            // One-shot watchdog at 5000 ms. For example, if a range callback at 2300 ms refreshed
            // the keepalive, 2700 ms have passed, which is under 4800, so nothing happens. With no
            // callback at all, the banner is hidden and the user is told to check Bluetooth.
            Handler().postDelayed({
                if(System.currentTimeMillis() - mBeaconKeepalive > 4800) {
                    this.findViewById<View>(R.id.frame_info_listening_beacon).visibility = View.GONE
                    Toast.makeText(this, "Erreur, veuillez vérifier l'état de votre bluetooth et recharger la page", Toast.LENGTH_LONG).show()
                    mBeaconKeepalive = System.currentTimeMillis()
                }
            }, 5000)
        }
        else {
            LOG.info("beacon manager is already bound !")
        }
    }

    /**
     * Stops ranging, clears notifiers, unbinds and drops the manager, so the next
     * startBeaconManager sets everything up again. The banner is hidden through runOnUiThread
     * because this also runs from the ranging callback.
     */
    private fun stopBeaconManager() {
        LOG.info("stopping beacon manager")
        if (mBeaconManager != null) {
            if (mBeaconManager!!.isBound(this)) {
                try {
                    mBeaconManager?.stopRangingBeaconsInRegion(mRegion!!)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            mBeaconManager!!.removeAllRangeNotifiers()

            if (mBeaconManager?.isBound(this) == true) {
                mBeaconManager!!.unbind(this)
            }

            mBeaconManager = null
        }

        this.runOnUiThread {
            findViewById<View>(R.id.frame_info_listening_beacon)?.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        LOG.info("onBackPressed")
        // While a download exists, leaving requires confirmation. OK cancels the download, which
        // nulls mFetch, so the repeated onBackPressed then finishes.
        if (mFetch == null) {
            super.onBackPressed()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            finish()
        } else {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.warning_stop_download))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    CancelDownload()
                    onBackPressed()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        LOG.info("onPause")
        super.onPause()
        // Scanning stops whenever the page is paused, so a beacon unlock needs the page in the
        // foreground.
        stopBeaconManager()
        if (mAlertDialog != null && mAlertDialog?.isShowing == true) {
            mAlertDialog?.cancel()
        }
    }

    override fun onDestroy() {
        LOG.info("onDestroy")
        // Cancels the download, stops scanning and unbinds any service connection before the
        // activity goes away.
        CancelDownload()
        stopBeaconManager()
        if (mServiceConn != null) {
            this.unbindService(mServiceConn!!)
        }
        mServiceConn = null
        super.onDestroy()
    }

    /**
     * Runs after bind(). It installs a single range notifier, replacing older ones, and then
     * starts ranging in mRegion.
     */
    override fun onBeaconServiceConnect() {
        LOG.info("onBeaconServiceConnect")

        if (mBeaconManager == null) {
            LOG.info("error : onBeaconServiceConnect with null mBeaconManager")
            return
        }

        mBeaconManager!!.removeAllRangeNotifiers()
        mBeaconManager!!.addRangeNotifier { beacons, region ->
            LOG.info("didRangeBeaconsInRegion (beacons.size = " + beacons.size + ")")

            // Every callback, even one with no beacons, counts as proof of life for the watchdog.
            mBeaconKeepalive = System.currentTimeMillis()
            // The callback can arrive while the tour database is closed, so it exits without
            // touching it.
            if (!mTourDatabase.isOpen) {
                LOG.info("didRangeBeaconsInRegion call with not opened database... exiting function")
                return@addRangeNotifier
            }

            for (beacon in beacons) {
                // The beacon id1 is lowercased and stripped of dashes before matching the stored
                // UUID. For example, "0A1B-2C3D" becomes "0a1b2c3d".
                val tour = mTourDatabase.tourDao().getByBeaconUUID(beacon.id1.toString().lowercase(Locale.ROOT).replace("-",""))
                if (tour != null) {
                    // When the beacon belongs to another tour, the intent's tour_id is switched,
                    // so recreate() opens that tour, which now has an order.
                    if(tour.id != mTour!!.id) {
                        Toast.makeText(this, "Error. Another tour has been unlocked.", Toast.LENGTH_SHORT).show()
                        this.intent.putExtra("tour_id",tour.id)
                    }

                    val order = Orders().apply {
                        tour_id = tour.id
                        destination_id = tour.destination_id
                        datetime = DeviceUtils.getCurrentDatetime()
                        putData("tour_id", tour.id ?: 0)
                        putData("destination_id", tour.destination_id ?: 0)
                        putData("datetime", DeviceUtils.getCurrentDatetime())
                        putData("user_id",DeviceUtils.getUserId(this@TourActivity))
                        putData("price",tour.price ?: 0.0)
                        putData("unlock_method","location")
                        putData("session_count", 0)
                        putData("start_policy","none")
                        sync_state = false
                    }
                    // The order is written for the matched tour, which may not be the one on
                    // screen.
                    mUserDatabase.ordersDao().insert(order)

                    // Scanning stops before the reload, and the break keeps only the first
                    // matching beacon, so one ranging pass inserts at most one order.
                    stopBeaconManager()
                    this.runOnUiThread {
                        this.recreate()
                    }
                    break
                }
            }
        }

        try {
            mBeaconManager?.startRangingBeaconsInRegion(mRegion!!)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Records the start of a tour and hands off to its runtime screen. A guided tour without a
     * starting nav is refused.
     */
    private fun StartTour() {
        LOG.info("StartTour")
        if(this.mTour == null || (this.mTour?.mode == "guide" || this.mTour?.mode?.isEmpty() == true) && this.mTour?.nav_id == null) {
            LOG.info("missing nav starting point with mode tour")
            return
        }

        // Vibrates for 700 ms.
        DeviceUtils.vibrate(this,700)

        var order_id = 0
        val order = mUserDatabase.ordersDao().getOrderByTourId(mTour?.id ?: 0)
        if(order != null) {
            order_id = order.id ?: 0
            // session_count is read with default 0 and stored back plus one. The value must be an
            // Int or the cast fails.
            order.putData("session_count", order.getData("session_count",0) as Int + 1)
            order.sync_state = false
            mUserDatabase.ordersDao().update(order)
            // With dont_keep_orders set, the order is deleted right after its update. The session
            // still keeps its id.
            if(mSP.getBoolean("dont_keep_orders",false)) {
                mUserDatabase.ordersDao().delete(order)
            }
        }

        // The session starts at progression 0, with start and current time and battery level set
        // to the same values.
        val session = TourSession().apply {
            tour_id = mTour!!.id
            if (order_id != 0) { this.order_id = order_id }
            putData("user_id",DeviceUtils.getUserId(this@TourActivity))
            putData("device_id",mSP.getString("device_id","")!!)
            putData("tour_id", mTour?.id ?: 0)
            // An empty or null mode is stored as "guide".
            putData("mode", if(mTour?.mode.isNullOrEmpty()) "guide" else mTour?.mode!!)
            putData("start_datetime", DeviceUtils.getCurrentDatetime())
            putData("current_datetime", DeviceUtils.getCurrentDatetime())
            putData("progression",0)

            putData("is_developer",mSP.getBoolean("developer_mode",false))

            // Download metrics are stored only after a download in this activity.
            if(mTimestampEndDownload - mTimestampBeginDownload > 0) {
                putData("download_time", mTimestampEndDownload - mTimestampBeginDownload)
            }
            if(mDownloadFolderEndSize - mDownloadFolderBeginSize > 0) {
                // The size difference is divided by 1024 and truncated. For example, 3000 gives 2.
                putData("download_size",((mDownloadFolderEndSize - mDownloadFolderBeginSize)/1024).toInt())
            }

            putData("start_battery_level",DeviceUtils.getBatteryLevel(this@TourActivity))
            putData("current_battery_level",DeviceUtils.getBatteryLevel(this@TourActivity))
            sync_state = false
        }
        mUserDatabase.tourSessionDao().insert(session)

        try {
            // startService can throw IllegalStateException when the app isn't allowed to start
            // services; the error is only printed.
            startService(Intent(this,CloudService::class.java))
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // The active tour id and mode are saved before switching screens.
        mSP.edit().putInt("active_tour_id",mTour?.id ?: 0).putString("active_tour_mode", mTour!!.mode).apply()

        // Guide tours store current_nav_id and open NavActivity, and "around" tours open
        // TargetActivity. Any other mode opens nothing but still finishes.
        if(this.mTour?.mode?.isEmpty() == true || (this.mTour?.mode == "guide")) {
            mSP.edit().putInt("current_nav_id",mTour?.nav_id ?: 0).apply()
            startActivity(Intent(this,NavActivity::class.java))
        }
        else if(this.mTour?.mode == "around"){
            startActivity(Intent(this,TargetActivity::class.java))
        }

        //B###### ANALYTICS ##########################################################################
        val bundle = Bundle()
        bundle.putString("item_id", mTour!!.id.toString())
        if(mTour!!.name != null) {
            bundle.putString("item_name", mTourDatabase.translationDao().fetch(mTour!!.name!!, XPActivity.selectSupportedLang(mTour?.lang ?: ""))?.content?:"N/A")
        }
        bundle.putString("destination_id", mTour!!.destination_id.toString())

        if(BuildConfig.FLAVOR == "legendr") {
            firebaseAnalytics.logEvent("tour_start", bundle)
        }
        //E###### ANALYTICS ##########################################################################
        
        finish()
    }

    /**
     * Sets up the download state: warnings, CDN checks in the background, and a button that checks
     * storage permission, then creates the Fetch instance, queues every missing file and shows
     * progress.
     */
    private fun handle_button_download(missing_medias: Set<Media>) {
        LOG.info("handle_button_download")

        val isConnected = DetectConnection.checkInternetConnection(this)
        if(!isConnected) {
            findViewById<View>(R.id.frame_warning_internet).visibility = View.VISIBLE
            this.findViewById<View>(R.id.frame_warning_internet).setOnClickListener{
                Snackbar.make(
                    it
                    , "Merci de vérifier votre connexion."
                    , Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        val free_memory_left = DeviceUtils.getFreeMemory(Environment.getDataDirectory())
        if (free_memory_left < 200) {
            showLowMemoryWarning(free_memory_left)
        }

        mTotalDownloadFileCount = missing_medias.size
        val actionButton = findViewById<Button>(R.id.button_action)

        for (i in 0..2) {
            // The flags start from whether each destination CDN URL is set, before the ping thread
            // checks them.
            mCDNAvailability[i] = mDestination!!.cdnList[i] != null
        }

        Thread {
            //Local CDN
            if(mTour!!.local_cdn != null) {
                LOG.info("local cdn is " + mTour!!.local_cdn)
                try {
                    // A local CDN that answers within 150 ms is chosen, and the button says
                    // "instant download".
                    if(CloudServiceHelper.pingServer(URL(mTour!!.local_cdn).host,150)) {
                        mLocalCDNAvailable = true
                        this.runOnUiThread {
                            actionButton.text = getString(R.string.instant_download)
                        }
                    }
                }
                catch (e: MalformedURLException){
                    // the URL is not in a valid form
                }
            }
            //Remote CDN
            for (i in 0..2) {
                try {
                    // Each remote CDN gets up to 3000 ms to answer. An unparsable URL is marked
                    // unavailable.
                    mCDNAvailability[i] = CloudServiceHelper.pingServer(URL(mDestination!!.cdnList[i]).host,3000)
                }
                catch (e: MalformedURLException){
                    // the URL is not in a valid form
                    mCDNAvailability[i] = false
                }
            }
        }.start()


        actionButton?.text = getString(R.string.download)
        if(BuildConfig.FLAVOR != "seineeure") {
            actionButton.background = ContextCompat.getDrawable(this, R.drawable.button_rounded_style_yellow)
        }

        actionButton.setOnClickListener {
            // Without storage permission, the click asks for it and clicks again once granted;
            // nothing is downloaded on this pass.
            if(!mPermissionHelper.checkSelfPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                mPermissionHelper.denied(StorageRequiredCallback(this))
                alertUserForStoragePermissions { actionButton.performClick() }
                return@setOnClickListener
            }

            actionButton.visibility = View.GONE
            findViewById<View>(R.id.button_action_layout)?.visibility = View.GONE
            findViewById<View>(R.id.wait_text).visibility = View.VISIBLE


            mTimestampBeginDownload = System.currentTimeMillis()
            // Downloads go into tmp/ under the destination folder.
            if (!File(mDataDirectory + "tmp/").mkdirs()) {
                LOG.warning("Can't create tmp directory. Check permissions")
            }

            // The limit is 16% of the file count, kept between 3 and 16. For example, 50 files
            // give 8, 10 files give 1 and thus 3, and 200 files give 32 and thus 16.
            mDownloadErrorMaxRetry = min(16,(missing_medias.size.toFloat()*0.16f).toInt()).coerceAtLeast(3)

            // Auto-start is off, the namespace is per tour, and at most 10 downloads run at once.
            // Retries resume when the network returns.
            val fetchConfiguration = FetchConfiguration.Builder(this)
                .enableAutoStart(false)
                .enableFileExistChecks(true)
                .enableRetryOnNetworkGain(true)
                .setNamespace("tour_" + mTour!!.id)
                .setDownloadConcurrentLimit(10)
                .build()
            mFetch = Fetch.Impl.getInstance(fetchConfiguration)
            // Clears any leftover requests in this tour's group before enqueuing.
            mFetch?.cancelGroup(mTour?.id ?: 0)
            mFetch?.removeGroup(mTour?.id ?: 0)

            mDownloadErrorRetryCount = 0

            // The previous listener is detached before a new one is attached, so progress events
            // aren't handled twice.
            mFetchListener?.let { fetchListener ->
                mFetch?.let {
                    it.removeListener(fetchListener)
                }
            }

            mFetchListener = DownloadFetchListener(this, findViewById(R.id.activity_tour))
            mFetchListener?.let { fetchListener ->
                mFetch?.let {
                    it.addListener(fetchListener)
                }
            }

            // Queues every missing file, spreading them over the CDNs chosen in DownloadMediaList.
            DownloadMediaList(missing_medias)
            findViewById<View>(R.id.wait_text).visibility = View.GONE

            // Draws the initial progress right away instead of waiting for the first event.
            RefreshDownloadUI()
            findViewById<View>(R.id.download_progress_layout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.download_cancel).setOnClickListener{
                this.findViewById<View>(R.id.download_progress_layout)?.visibility = View.GONE
                findViewById<View>(R.id.wait_text).visibility = View.VISIBLE
                // Cancelling runs off the UI thread. The page is then recreated to show the
                // download button again.
                Thread {
                    CancelDownload()
                    this.runOnUiThread {
                        this.recreate()
                    }
                }.start()
            }
        }
    }

    /**
     * Counts one failed file and deletes its partial temp file. When the count reaches
     * mDownloadErrorMaxRetry, it restores the action button, hides progress and cancels the whole
     * download. With 50 files (limit 8), the 8th failure cancels.
     */
    internal fun handleFileDownloadError(filepath: String) {
        mDownloadErrorRetryCount++
        val temp_file = File(filepath)
        if (temp_file.exists()) {
            // Deletes a file if it already exists. Returns if the file was successfully deleted.
            if (temp_file.delete()) {
                LOG.info("Temporary file deleted at $filepath")
            }
        }
        if(mDownloadErrorRetryCount >= mDownloadErrorMaxRetry) {
            this.runOnUiThread {
                Snackbar.make(window.decorView.rootView, "Un problème est survenu lors du téléchargement.", 10000).show()
                findViewById<View>(R.id.button_action)?.visibility = View.VISIBLE
                findViewById<View>(R.id.button_action_layout)?.visibility = View.VISIBLE
                findViewById<View>(R.id.download_progress_layout)?.visibility = View.GONE
            }

            CancelDownload()
        }
    }

    /**
     * Shows the low-storage banner. Tapping it offers to open the system storage settings.
     */
    internal fun showLowMemoryWarning(free_memory_left: Int) {
        findViewById<View>(R.id.frame_warning_low_memory).visibility = View.VISIBLE
        this.findViewById<View>(R.id.frame_warning_low_memory).setOnClickListener{
            Snackbar
                .make(it, "Il ne vous reste pas assez d'espace: " + free_memory_left + "MB", Snackbar.LENGTH_INDEFINITE)
                .setAction("libérer de l’espace") {
                    startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                }
                .show()
        }
    }

    /**
     * Shows the animated start button. For "around" tours, it checks past sessions before
     * starting.
     */
    private fun handle_button_start() {
        LOG.info("handle_button_start")

        findViewById<View>(R.id.frame_warning_low_memory).visibility = View.GONE

        val actionButton = findViewById<Button>(R.id.button_action)
        actionButton?.text = getString(R.string.start)
        actionButton?.visibility = View.VISIBLE
        findViewById<View>(R.id.button_action_layout)?.visibility = View.VISIBLE


        if(BuildConfig.FLAVOR != "seineeure") {
            actionButton?.background = ContextCompat.getDrawable(this, R.drawable.button_rounded_style_blue)
        }

        val myAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.bubble_animation)
        myAnim.interpolator = BounceInterpolator()
        actionButton?.startAnimation(myAnim)

        // ask_for_redo is true only when every target with an xp_id already has a session. Targets
        // without xp_id are ignored, so a hunt with no such targets also asks.
        actionButton?.setOnClickListener {
            // Offer a reset only when every target of the hunt already has a session
            var ask_for_redo = false
            if(mTour?.mode == "around") {
                ask_for_redo = true
                val targets = mTourDatabase.targetDao().getAllByTourId(mTour?.id ?: 0)
                for(target in targets) {
                    if(target.xp_id != null) {
                        val session = mUserDatabase.xpSessionDao().getLastByXpId(target.xp_id ?: 0)
                        if(session == null) {
                            ask_for_redo = false
                            break
                        }
                    }
                }
            }

            if (ask_for_redo) {
                popup_ask_for_reset()
            }
            else {
                StartTour()
                // finishAffinity closes the whole task stack behind the screen StartTour opened.
                finishAffinity()
            }
        }
    }

    /**
     * Offers three choices. Restart deletes the xp sessions of every target and then starts;
     * Continue starts and keeps them; Cancel only closes the dialog.
     */
    private fun popup_ask_for_reset() {
        LOG.info("popup_ask_for_reset")

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.restart_hunt_title)
        builder.setIcon(R.drawable.ic_refresh)
        builder.setMessage(R.string.restart_hunt_msg)

        //Reset
        builder.setPositiveButton(R.string.restart_button) { dialog: DialogInterface, _: Int ->
            val targets = mTourDatabase.targetDao().getAllByTourId(mTour?.id ?: 0)
            for(target in targets) {
                if(target.xp_id != null) {
                    mUserDatabase.xpSessionDao().deleteByXPId(target.xp_id ?: 0)
                }
            }
            StartTour()
            finishAffinity()
            dialog.dismiss()
        }
        //Cancel
        builder.setNeutralButton(R.string.cancel_button) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        //Continue
        builder.setNegativeButton(R.string.continue_button) { dialog: DialogInterface, _: Int ->
            StartTour()
            finishAffinity()
            dialog.dismiss()
        }

        val alertDialog = builder.create()
        alertDialog.show()
        // The icon view exists only once the dialog is shown, so it is tinted afterwards.
        val icon = alertDialog.findViewById<ImageView>(android.R.id.icon)
        if(icon != null) {
            icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Reads this tour's group from Fetch and updates the progress bar and counters. Once every
     * file is done and nothing is missing on disk, it records the end metrics, plays the alert,
     * tears down Fetch and calls handle_action_button again.
     */
    internal fun RefreshDownloadUI() {
        this.mFetch?.let { fetch ->
            fetch.getDownloadsInGroup(mTour?.id ?: 0) { result ->
                //B### MATH for UI ##################################################################
                var progressSum = 0
                var completedCount = 0
                for (download in result) {
                    progressSum += download.progress
                    if (download.status == Status.COMPLETED) {
                        completedCount++
                    }
                }
                // Progress is the sum of percentages over size × 100. For example, three files at
                // 50, 50 and 50 give 150 / 300 = 0.5.
                val progress = max(progressSum.toFloat() / (result.size * 100), 0f)
                val completed = max(completedCount, 0)
                //E### MATH for UI ##################################################################

                this@TourActivity.runOnUiThread {
                    // The bar follows the squared ratio
                    findViewById<ProgressBar>(R.id.progress_bar).progress = (progress * progress * 100).toInt()
                    findViewById<TextView>(R.id.tv_progress).text =
                        String.format(Locale.getDefault(), "%d / %d", completed, result.size)
                    // Below 95% it shows a whole percentage; from there on, one decimal so the
                    // last steps stay visible (0.987 shows "98.7%").
                    findViewById<TextView>(R.id.tv_progress_pourcent).text = if (progress < 0.95f) {
                        String.format(Locale.getDefault(), "%d%%", (progress * 100).toInt())
                    } else {
                        String.format(Locale.getDefault(), "%.1f%%", progress * 100)
                    }
                }

                // Both checks are needed: the completed count must reach the expected total and
                // GetMissingMediaList must find every file in place.
                if (completedCount >= mTotalDownloadFileCount && GetMissingMediaList().isEmpty()) {
                    mTimestampEndDownload = System.currentTimeMillis()
                    mDownloadFolderEndSize = MediaHelper.getFolderSize(File(mDataDirectory ?: ""))
                    DeviceUtils.vibrate(this, 700)
                    if (mSP.getBoolean("alertsound", true)) {
                        try {
                            startService(Intent(this, BackgroundSoundService::class.java).putExtra("sound_id", R.raw.alert))
                        } catch (e: IllegalStateException) {
                        }
                    }
                    findViewById<View>(R.id.download_progress_layout).visibility = View.GONE
                    findViewById<View>(R.id.wait_text).visibility = View.GONE
                    // Re-evaluates the state. With no media missing, this shows the start button.
                    handle_action_button()

                    mFetchListener?.let { fetchListener ->
                        mFetch?.let {
                            it.removeListener(fetchListener)
                        }
                    }
                    mFetchListener = null

                    // Same teardown as CancelDownload, except that tmp and the file count are left
                    // alone.
                    mFetch?.let {
                        it.cancelGroup(mTour?.id ?: 0)
                        mFetch?.removeGroup(mTour?.id ?: 0)
                        mFetch?.close()
                        mFetch = null
                    }
                }
            }
        }
    }

    /**
     * The URL is the CDN base and the filename joined as-is. The file goes into tmp/ under the
     * same name in this tour's group, and an existing one is replaced. Fetch itself does no
     * retries; failures are counted by handleFileDownloadError.
     */
    internal fun downloadFile(url: String, file_name: String) {
        val uri: Uri = Uri.parse("$url$file_name")
        val request = Request(uri.toString(), mDataDirectory + "tmp/" + file_name)
        request.priority = Priority.HIGH
        request.networkType = NetworkType.ALL
        request.groupId = mTour?.id ?: 0
        request.enqueueAction = EnqueueAction.REPLACE_EXISTING
        request.autoRetryMaxAttempts = 0

        mFetch?.enqueue(request, { }, { error ->
            Toast.makeText(this, getString(R.string.error_occurred) + " : " + error, Toast.LENGTH_SHORT).show()
            LOG.warning("Error with fetch enqueue : $error on $uri")
        })
    }


    /**
     * Each step checks for null first, so calling it with no download running only recomputes the
     * missing count and deletes tmp. Called from onDestroy, back navigation, the cancel button and
     * the retry limit.
     */
    fun CancelDownload() {
        LOG.info("CancelDownload")
        //download manager
        mFetchListener?.let { fetchListener ->
            mFetch?.let {
                it.removeListener(fetchListener)
            }
        }
        mFetchListener = null

        mFetch?.let {
            it.cancelGroup(mTour?.id ?: 0)
            mFetch?.removeGroup(mTour?.id ?: 0)
            mFetch?.close()
        }
        mFetch = null

        // The remaining count becomes the expected total for the next download.
        mTotalDownloadFileCount = GetMissingMediaList().size

        MediaHelper.deleteRecursive(File(mDataDirectory + "tmp"))
    }

    /**
     * Builds the CDN list and queues one request per missing media, taking CDNs in turn.
     */
    private fun DownloadMediaList(missing_medias: Set<Media>) {
        LOG.info("DownloadFiles : " + missing_medias.count() + " items")
        //Add cdns to the list
        val cdn_list : ArrayList<String> = ArrayList()

        if(!mLocalCDNAvailable) {
            for (i in 0..2) {
                if(mCDNAvailability[i]) {
                    // A slot marked available but without a URL throws here.
                    cdn_list.add(mDestination!!.cdnList[i] ?: throw NullPointerException("CDN URL cannot be null"))
                }
            }
        }
        else {
            cdn_list.add(mTour?.local_cdn ?: "")
        }

        // With no CDN available, cdn_1 is used anyway.
        if (cdn_list.size == 0) {
            LOG.info("Error : no CDN seems to be available. Forcing first cdn")
            cdn_list.add(mDestination?.cdn_1 ?: "")
        }

        var cdn_counter = 0
        //Loop for media
        for (media in missing_medias) {
            // Round robin. For example, three CDNs and five files use indexes 0, 1, 2, 0, 1.
            downloadFile(cdn_list[cdn_counter % cdn_list.size], media.filename!!)
            cdn_counter++
        }
    }

    /**
     * Recognizes a back swipe: a mostly horizontal fling to the right, longer than 100 px and
     * faster than 100 px/s, starting within 300 px of the left edge.
     */
    inner class TourGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (e1 != null && e2 != null) {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > 100 && abs(velocityX) > 100) {
                        if (diffX > 0 && e1.x < 300) {
                            this@TourActivity.onBackPressed()
                            return true
                        }
                    }
                }
            }
            return false
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
         // Without a detector, the touch falls back to the default handling.
         return mDetector?.onTouchEvent(event) ?: super.onTouchEvent(event)
    }

    /**
     * Lists media not present directly under mDataDirectory. Guide tours go through every nav of
     * the tour, "around" tours through every target. Other modes, or a guide tour without nav_id,
     * give an empty set. Results are gathered in a HashSet.
     */
    private fun GetMissingMediaList(): Set<Media> {
        val missing_medias: MutableSet<Media> = HashSet()
        if(mTour != null) {
            if((mTour?.mode == "guide" || mTour?.mode?.isEmpty() == true) && mTour?.nav_id != null) {
                val navList: ArrayList<Nav> = ArrayList(mTourDatabase.getCompleteNavListByTour(mTour))
                for (nav in navList) {
                    if (nav?.xp_id != null) {
                        val medias = XPActivity.getAllMediasForXpId(mTourDatabase, nav.xp_id!!)
                        for (media in medias) {
                            if (!File(mDataDirectory + media.filename).exists()) {
                                missing_medias.add(media)
                            }
                        }
                    }
                }
            }
            else if(mTour?.mode == "around") {
                val targets : ArrayList<Target> = ArrayList(mTourDatabase.targetDao().getAllByTourId(mTour?.id ?: 0))
                for (target in targets) {
                    if(target.xp_id != null) {
                        val medias = XPActivity.getAllMediasForXpId(mTourDatabase,target.xp_id!!)
                        for (media in medias) {
                            if (!File(mDataDirectory + media.filename).exists()) {
                                missing_medias.add(media)
                            }
                        }
                    }
                }
            }
        }
        return missing_medias
    }

    /**
     * Same explanation flow as the location dialog, but for storage; the callback runs after the
     * permission is granted.
     */
    private fun alertUserForStoragePermissions(callback: () -> Unit) {
        val mDialog = MaterialDialog.Builder(this)
            .setAnimation(R.raw.file_recover_anim)
            .setTitle(getString(R.string.perm_storage_title))
            .setMessage(Html.fromHtml(getString(R.string.perm_storage_msg).replace("\n","<br>") +
                    " " +
                    getString(R.string.url_privacy_policy)))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.continue_button), R.drawable.ic_keyboard_arrow_right_white_24dp
            ) { dialogInterface, _ ->
                mPermissionHelper.requestIndividual(StoragePermissionsCallback(this, callback))
                dialogInterface.cancel()
            }
            .build()

        if((resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            mDialog.animationView.visibility = View.GONE
        }

        mDialog.show()
    }

    companion object {
        /**
         * Loads the cover media from the destination's cdn_1, and does nothing when the
         * destination has no cover. On error, HeaderCoverCdn2Callback handles the retry.
         */
        fun setHeaderCover(destination: Destination, media: Media?, imageView: ImageView?) {
            if(destination.cover == null || media == null || imageView == null) {
                return
            }
            Picasso.get()
                .load(destination.cdn_1 + media.filename)
                .placeholder(R.drawable.destination_placeholder)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        // Re-applies the drawable Picasso just placed.
                        imageView.setImageDrawable(imageView.drawable)
                    }

                    override fun onError(e: Exception) = HeaderCoverCdn2Callback(destination, media, imageView).onError(e)
                })
        }

        /**
         * Loads the destination's own cover from cdn_1; on error,
         * HeaderCoverDestinationCdn2Callback handles it.
         */
        fun setHeaderCover(destination: Destination, imageView: ImageView?) {
            if(destination.cover == null || imageView == null) {
                return
            }
            Picasso.get()
                .load(destination.cdn_1 + destination.cover)
                .placeholder(R.drawable.destination_placeholder)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        imageView.setImageDrawable(imageView.drawable)
                    }

                    override fun onError(e: Exception) = HeaderCoverDestinationCdn2Callback(destination, imageView).onError(e)
                })
        }
    }
}
