package com.torrarix.legendr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.tour.Tour
import com.squareup.picasso.Picasso
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class DestinationActivity : Activity() {

    // logs
    val LOG by logger()

    // database singleton
    private val mTourDatabase by lazy { TourDatabase.getInstance(this) }

    // destination
    private var mDestination: Destination? = null

    // adapter
    private var mTourAdapter: DestinationTourRecyclerViewAdapter? = null

    // gesture listener
    private var mDetector: GestureDetector? = null

    // maps
    private var mMapFragment: MapFragment? = null

    // firebase
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    // shared preferences
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate")
        super.onCreate(savedInstanceState)

        // needed for screen transition
        if (savedInstanceState == null) {
            // Only on first creation, so recreating the activity after a configuration change does
            // not replay the slide-in.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        setContentView(R.layout.activity_destination)

        // analytics
        if (BuildConfig.FLAVOR == "legendr") {
            // The lateinit field is set only in the "legendr" flavor, so every use must sit behind
            // the same flavor check or it throws UninitializedPropertyAccessException.
            firebaseAnalytics = Firebase.analytics
        }

        // enable swipe-to-back
        mDetector = GestureDetector(this, DestinationGestureListener())

        // forward touches on the page to the gesture detector
        val mActivityLayout = findViewById<View>(R.id.activity_destination)
        mActivityLayout.setOnTouchListener { v, event ->
            v.performClick()
            // performClick keeps accessibility click events; the gesture detector decides if the
            // touch is consumed, false when no detector.
            mDetector?.onTouchEvent(event) ?: false
        }

        // get current destination

        // get extra from intent
        val destinationId = intent.getIntExtra("destination_id", 0)
        // A missing extra reads as 0.
        mDestination = mTourDatabase.destinationDao().getById(destinationId)

        // destination is null, terminate activity
        if (mDestination == null) {
            LOG.info("destination is null or destination_id is 0")
            finish()
            return
        }

        // god mode, alert user that we see not live content
        if (mDestination!!.show == 0 && mSP.getBoolean("god_mode", false)) {
            Toast.makeText(this, "You are in god mode. Only you can see this page", Toast.LENGTH_SHORT).show()
        }

        // back button listener
        val backButton = findViewById<FloatingActionButton>(R.id.back_button)
        backButton?.setOnClickListener {
            onBackPressed() // object Activity method
        }

        // tooltip text is available from API 26 (Android 8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backButton?.tooltipText = getString(R.string.tips_press_back_for_home)
        }

        // set destination name
        val destinationName = findViewById<TextView>(R.id.destination_name)
        destinationName?.text = mDestination?.name

        // list all tours
        // this is where the god mode cull off tours logic occurs
        val toursAvailable: List<Tour>

        // if god mode we list all tours
        if (mSP.getBoolean("god_mode", false)) {
            // God mode lists hidden tours too.
            toursAvailable = mTourDatabase.tourDao().getByDestinationId(destinationId)
        }

        // otherwise we list only live tours
        else {
            toursAvailable = mTourDatabase.tourDao().getShowableByDestinationId(destinationId)
        }

        // populate list with tours
        if (toursAvailable.isNotEmpty()) {
            val mTourRecyclerView = findViewById<RecyclerView>(R.id.tour_card_listing)
            mTourRecyclerView.layoutManager = LinearLayoutManager(this)

            // animation
            val animation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom)
            mTourRecyclerView.layoutAnimation = animation

            mTourAdapter = DestinationTourRecyclerViewAdapter(this, toursAvailable)
            mTourRecyclerView.adapter = mTourAdapter
        }

        // no tour available, hide block
        else {
            val mTourListLayout = findViewById<View>(R.id.tour_available_layout)
            // With no tours the whole listing block is removed instead of showing an empty list.
            mTourListLayout.visibility = View.GONE
        }

        // adjust look of page for flavor
        if (BuildConfig.FLAVOR == "seineeure") {
            // background
            val mBackground = findViewById<View>(R.id.activity_destination)
            mBackground.setBackgroundResource(R.drawable.custom_background)
        }

        // figure out if google play service is available
        // this just prevent crash if we launch on non Google Play device
        mMapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment?
        val googleAPI = GoogleApiAvailability.getInstance()

        // The map is hidden when the destination has no location, Play services are missing, there
        // is no connection, or the fragment is absent.
        if (mDestination?.location_id == null
                || googleAPI.isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS
                || !DetectConnection.checkInternetConnection(this)
                || mMapFragment == null) {

            val mapLayout = findViewById<View>(R.id.map)
            mapLayout.visibility = View.GONE
            // Leaving early skips only the map; the tour list above is already filled.
            return
        }

        // populate the map
        mMapFragment?.getMapAsync { googleMap ->

            // dark mode for Seineeure
            if (BuildConfig.FLAVOR == "seineeure") {
                try {
                    // setMapStyle returns false when the JSON cannot be parsed; a missing raw
                    // resource throws instead.
                    val success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
                    if (!success) {
                        LOG.warning("Style parsing failed.")
                    }
                } catch (e: Resources.NotFoundException) {
                    LOG.warning("Can't find style. Error: $e")
                }
            }

            // Rotation is turned off so the map stays north-up.
            googleMap.uiSettings.isRotateGesturesEnabled = false
            googleMap.uiSettings.isMapToolbarEnabled = false


            // zoom to destination location id
            // if not location id zoom on the center of France

            // get destination location id
            val mLocation = mTourDatabase.locationDao().getById(mDestination?.location_id ?: 0)

            // zoom at 5
            var mLatitude: Double
            var mLongitude: Double
            var zoom = 5f

            // if destination has a location we zoom on it later on
            // else we display the center of France
            if (mLocation?.latitude == null || mLocation.longitude == null) {

                // center of France
                mLatitude = 46.5
                mLongitude = 2.5

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mLatitude, mLongitude), zoom))
            }

            else {
                // coordinates are parsed as float
                mLatitude = mLocation.latitude!!.toFloat().toDouble()
                mLongitude = mLocation.longitude!!.toFloat().toDouble()

                // move camera
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mLatitude, mLongitude), zoom))

                // zoom on the map
                googleMap.setOnMapLoadedCallback {
                    // Zoom starts at 5 so the map first shows the region, then animates to 12 over
                    // 2000 ms once tiles have loaded; only destinations with coordinates get this.
                    zoom = 12F
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 2000, null)
                }
            }

            // list all tours to populate map
            for (tour in toursAvailable) {
                // no location
                if (tour.location_id == null || tour.location_id == 0) continue


                // get location from database
                val mLocation = mTourDatabase.locationDao().getById(tour.location_id!!)
                // Tours whose location lacks coordinates get no marker.
                if (mLocation?.longitude == null || mLocation.latitude == null) continue


                // get name
                var tourName = ""
                if (tour.name != null) {
                    // Name is looked up in the language chosen from the tour's own lang.
                    val tourNameTranslation = mTourDatabase.translationDao().fetch(tour.name!!, XPActivity.selectSupportedLang(tour.lang ?: ""))
                    tourName = if (tourNameTranslation != null) {
                        // A translation row with null content gives an empty title, not the
                        // placeholder.
                        tourNameTranslation.content ?: ""
                    } else {
                        "Name not available"
                    }
                } else {
                    tourName = "Name not available"
                }


                // set marker icon with vector
                val markerOptions = MarkerOptions().title(tourName).icon(HomeDestinationMapFragment.bitmapDescriptorFromVector(this, 0))

                // coordinates are parsed as float
                val marker = googleMap.addMarker(markerOptions.position(LatLng(mLocation.latitude!!.toFloat().toDouble(), mLocation.longitude!!.toFloat().toDouble())))
                // The tour id stored here is what the info window click reads back as Int.
                marker?.tag = tour.id

            }

            // click listener for marker
            googleMap.setOnInfoWindowClickListener { marker ->
                if (marker.tag != null) {
                    // Tags are only set to tour ids above, so the cast expects that type.
                    val tourID = marker.tag as Int
                    startActivity(Intent(this, TourActivity::class.java).putExtra("tour_id", tourID))
                }
            }
        }
    }


    /**
     * Override onBackPressed, called when back button is pressed
     *
     * Perform custom screen transition
     *
     * @see Activity.onBackPressed()
     */
    override fun onBackPressed() {
        LOG.info("onBackPressed")
        // overridePendingTransition is called right after the finish request so the right-slide
        // replaces the default exit animation.
        super.onBackPressed()

        // screen transition
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        finish()
    }


    /**
     * Override onDestroy
     *
     * @see Activity.onDestroy()
     */
    override fun onDestroy() {
        LOG.info("onDestroy")

        // remove adapter
        mTourAdapter = null

        // call superclass
        super.onDestroy()
    }


    /**
     * Override onTouchEvent
     *
     * @see Activity.onTouchEvent()
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // send event to gesture detector
        mDetector?.onTouchEvent(event)

        // call parent
        return super.onTouchEvent(event)
    }


    /**
     * Adapter listing the tours of the destination
     */
    inner class DestinationTourRecyclerViewAdapter(context: Context, data: List<Tour>) : RecyclerView.Adapter<DestinationTourRecyclerViewAdapter.ViewHolder>() {

        private val mInflater: LayoutInflater
        private val mData: List<Tour>

        init {
            mInflater = LayoutInflater.from(context)
            mData = data
        }

        /**
         * Override onCreateViewHolder
         *
         * @see RecyclerView.Adapter.onCreateViewHolder
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val view = mInflater.inflate(R.layout.tour_card_item, parent, false)
            return ViewHolder(view)
        }

        /**
         * Override onBindViewHolder
         *
         * @see RecyclerView.Adapter.onBindViewHolder
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // set data to the view
            val tour = mData[position]

            // language used for translations and medias
            val tourLang = XPActivity.selectSupportedLang(tour.lang ?: "")

            // get name
            val tourName = if (tour.name != null) mTourDatabase.translationDao().fetch(tour.name!!, tourLang) else null
            holder.title.text = tourName?.content ?: ""

            // get price
            if (tour.price!! > 0) {
                holder.tour_price.text = tour.priceFormatted
            } else {
                holder.tour_price.setText(R.string.free)
            }

            // get time
            if (tour.time!! > 0) {
                holder.tag_clock.visibility = View.VISIBLE
                holder.tour_time.visibility = View.VISIBLE
                val hours = TimeUnit.MINUTES.toHours(tour.time!!.toLong())
                // Whole minutes left after taking out full hours, e.g. time 135 gives hours 2 and
                // minutes 135 - 120 = 15, shown as "02h15".
                val minutes = TimeUnit.MINUTES.toMinutes(tour.time!!.toLong()) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(tour.time!!.toLong()))
                val parsedTime = String.format(Locale.getDefault(), "%02dh%02d",hours, minutes)
                holder.tour_time.text = parsedTime
            } else {
                holder.tag_clock.visibility = View.GONE
                holder.tour_time.visibility = View.GONE
            }

            // destination
            val destination = mTourDatabase.destinationDao().getById(tour.destination_id ?: 0)

            // load cover from medias or from destination; a recycled card starts from the placeholder
            Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)
            if (tour.cover != null && destination != null) {
                val mMedia = mTourDatabase.mediaDao().fetch(tour.cover!!, tourLang)
                if (mMedia != null) {
                    // Image URL is the destination's cdn_1 prefix joined with the media filename;
                    // if no media row exists for this language nothing is loaded.
                    Picasso.get().load(destination.cdn_1 + mMedia.filename)
                        .placeholder(R.drawable.destination_placeholder)
                        .into(holder.cover)
                }
            } else {

                // load destination cover
                if (destination?.cover != null) {
                    // Falls back to the destination cover when the tour has no cover or no
                    // destination was found.
                    Picasso.get().load(destination.cdn_1 + destination.cover)
                        .placeholder(R.drawable.destination_placeholder)
                        .into(holder.cover)
                }
            }
        }

        /**
         * Override getItemCount
         *
         * @see RecyclerView.Adapter.getItemCount()
         */
        override fun getItemCount(): Int {
            return mData.size
        }

        /**
         * ViewHolder
         *
         * @see RecyclerView.ViewHolder
         */
        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val title: TextView
            val tour_time: TextView
            val tour_price: TextView
            val cover: ImageView
            val tag_clock: ImageView

            init {
                // The whole card opens the tour.
                itemView.setOnClickListener(this)
                title = itemView.findViewById(R.id.title)
                tour_time = itemView.findViewById(R.id.tour_time)
                tour_price = itemView.findViewById(R.id.tour_price)
                cover = itemView.findViewById(R.id.cover)
                tag_clock = itemView.findViewById(R.id.tag_clock)
            }

            override fun onClick(view: View) {
                val tour = mData[adapterPosition]
                startActivity(Intent(this@DestinationActivity, TourActivity::class.java)
                        .putExtra("tour_id", tour.id))


                // track event
                if (BuildConfig.FLAVOR == "legendr") {
                    // Guarded by the same flavor check that initialises firebaseAnalytics.
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                        param(FirebaseAnalytics.Param.ITEM_LIST_NAME, "tour_listing")
                        param(FirebaseAnalytics.Param.ITEM_ID, tour.id.toString())

                        var tourName = "name not available"
                        if (tour.name != null) {
                            val tourNameTranslation = mTourDatabase.translationDao().fetch(tour.name!!, XPActivity.selectSupportedLang(tour.lang ?: ""))
                            if (tourNameTranslation != null) {
                                tourName =  tourNameTranslation.content ?: "name not available"
                            }

                            // ITEM_NAME is sent only when the tour has a name key; a missing
                            // translation sends the placeholder text.
                            param(FirebaseAnalytics.Param.ITEM_NAME, tourName)
                        }
                    }
                }
            }
        }
    }


    /**
     * Gesture listener for swipe-to-back
     */
    inner class DestinationGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * All thresholds are in pixels; a back swipe must start within 300 px of the left edge,
         * move right more than 100 px, more horizontally than vertically, faster than 100 px/s.
         * Starting at x=50 and ending at x=250 with 40 px vertical drift qualifies.
         */
        private val SWIPE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100
        private val SWIPE_START_LEFT_OFFSET = 300

        /**
         * Override onFling
         *
         * @see GestureDetector.SimpleOnGestureListener
         */
        override fun onFling(event1: MotionEvent?, event2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

            if (event1 != null && event2 != null) {
                // compute deltas for horizontal and vertical swipe
                val diffY = event2.y - event1.y
                val diffX = event2.x - event1.x

                // horizontal is greater than vertical and is greater than threshold
                if (abs(diffX) > abs(diffY)
                    && abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD
                    && diffX > 0 && event1.x < SWIPE_START_LEFT_OFFSET
                ) {
                    // left to right swipe, back to home
                    onBackPressed()
                }
            }

            // The fling is never reported as consumed, even after going back.
            return false
        }
    }
}
