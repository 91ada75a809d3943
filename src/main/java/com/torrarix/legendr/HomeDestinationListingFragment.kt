/*
 * Shows the home list of destinations as cards ordered by distance from the device, and makes the
 * search box both a live name filter and a set of command words. onViewCreated sets up the
 * location client and request, the grid, the search listener and the location card's click
 * handler. It then loads destinations from the tour database and hands them to
 * populate_destination_listing. That method reads the last known fix, fills each Destination's
 * proximity, sorts the list and gives it to the inner adapter through setFilter; if Play services,
 * the permission or a fix is missing, it empties the list and shows the location card instead. The
 * god_mode preference decides whether hidden destinations and tours are read when the list loads,
 * on search, on bind and on click.
 */
package com.torrarix.legendr

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.vr.cardboard.ThreadUtils
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.network.CloudServiceHelper
import com.torrarix.legendr.network.UpdateService
import com.squareup.picasso.Picasso

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

class HomeDestinationListingFragment : Fragment() {
    private val LOG by logger()
    /**
     * Opened on first use, so requireContext() only runs once the fragment is attached; the
     * adapter and listeners below read it on every bind and query.
     */
    private val mTourDatabase by lazy { TourDatabase.getInstance(requireContext()) }
    private val mUserDatabase by lazy { UserDatabase.getInstance(requireContext()) }
    /**
     * The preference flags god_mode, developer_mode and signin_disabled are toggled by search
     * commands; god_mode is read on every list load.
     */
    private val mSP by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    /**
     * Null until onViewCreated builds it; callers use ?. so results that arrive before then are
     * dropped.
     */
    private var mAdapter_dest: HomeRecyclerViewAdapter? = null
    /**
     * The three lateinit location members are assigned only inside the attached branch of
     * onViewCreated, and askForLocationUpdate, populate_destination_listing and onDestroy read
     * them.
     */
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    /**
     * Asks for fine location with request code 100; results reach it only through the forwarding
     * in onRequestPermissionsResult.
     */
    private val mPermissionHelper: PermissionHelper by lazy { PermissionHelper(this@HomeDestinationListingFragment, arrayOf(ACCESS_FINE_LOCATION), 100) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_destination_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Everything below needs a host activity, so a detached fragment only logs and leaves the
        // location members unassigned.
        if (isAdded && activity != null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            // The fix itself is not read here; once any result holds a location, updates stop, and
            // populate_destination_listing reads lastLocation instead.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    LOG.info("onLocationResult")
                    if (locationResult == null) {
                        return
                    }
                    if (locationResult.locations.isNotEmpty()) {
                        LOG.info("location found")
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    }
                }

            }
            // High accuracy, one update per second (no faster than every 500 ms), and at most 3
            // updates before the request ends on its own.
            mLocationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = 1000
                fastestInterval = 500
                numUpdates = 3
            }

            // Runs before any list is loaded and does nothing unless fine location is already
            // granted.
            askForLocationUpdate()

            // Without Play services, populate_destination_listing can never fill the list, so this
            // indefinite snackbar explains the empty screen.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) != ConnectionResult.SUCCESS) {
                val mSnackbar = Snackbar.make(view.findViewById(R.id.recycler_view), "Google Services are missing.\nWe're currently working on an alternative for your device. Thanks for helping us improving our app !", Snackbar.LENGTH_INDEFINITE)
                mSnackbar.view.elevation = 0f
                // The snackbar text view is looked up by id and may be absent, hence the null
                // check before allowing five lines.
                val textView = mSnackbar.view.findViewById<TextView?>(R.id.snackbar_text)
                if (textView != null) {
                    textView.maxLines = 5
                    textView.isSingleLine = false
                }
                mSnackbar.show()
            }

            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
            val smallestScreenSize = resources.configuration.smallestScreenWidthDp
            // Screens at least 600 dp wide on their smallest side get two card columns; others get
            // one.
            if (smallestScreenSize >= 600) {
                recyclerView.layoutManager = GridLayoutManager(activity, 2)
            } else {
                recyclerView.layoutManager = GridLayoutManager(activity, 1)
            }
            mAdapter_dest = HomeRecyclerViewAdapter(activity, ArrayList())
            recyclerView.adapter = mAdapter_dest
            // Dragging fades the toolbar out and slides it up 250 px over 200 ms; when scrolling
            // stops, both are undone after a 500 ms delay.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            view.findViewById<View>(R.id.home_menu_toolbar).animate().alpha(0.0f).setStartDelay(0).setDuration(200).start()
                            view.findViewById<View>(R.id.home_menu_toolbar).animate().translationY(-250.0f).setDuration(200).start()
                        }
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            view.findViewById<View>(R.id.home_menu_toolbar).animate().translationY(0.0f).setStartDelay(500).start()
                            view.findViewById<View>(R.id.home_menu_toolbar).animate().alpha(1.0f).setStartDelay(500).setDuration(200).start()
                        }
                    }
                }
            })

            val searchviewHome = view.findViewById<SearchView>(R.id.home_searchview)
            searchviewHome.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returns true only for a recognised command word; any other submitted text
                // returns false, and filtering is left to onQueryTextChange.
                override fun onQueryTextSubmit(query: String): Boolean {
                    if (activity == null) return false
                    // Send search event to firebase analytics, unless the query looks like an unlock token
                    if (!((query.length == 5) && (query.uppercase(Locale.ROOT) == query))) {
                        if (activity is HomeActivity && BuildConfig.FLAVOR == "legendr") {
                            val mBundle = Bundle().apply {
                                putString(FirebaseAnalytics.Param.SEARCH_TERM, query)
                            }
                            (activity as HomeActivity).firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, mBundle)
                        }
                    }
                    if (query == "all your base are belong to us") {
                        // Toggles the flag, then reloads with the new value, so hidden
                        // destinations appear or vanish at once; this reload bypasses the flavour
                        // filtering and sorting of onViewCreated except what
                        // populate_destination_listing does.
                        mSP.edit().putBoolean("god_mode", !mSP.getBoolean("god_mode", false)).apply()
                        val destinationList: MutableList<Destination> = if (mSP.getBoolean("god_mode", false))
                                mTourDatabase.destinationDao().getAll().toMutableList()
                            else
                                mTourDatabase.destinationDao().getAllShowable().toMutableList()
                        populate_destination_listing(destinationList)
                        Toast.makeText(activity, "God Mode is " + if (!mSP.getBoolean("god_mode", false)) "off" else "on", Toast.LENGTH_SHORT).show()
                    } else if ((query.length == 5) && (query.uppercase(Locale.ROOT) == query)) {
                        // Five uppercase characters are validated as an unlock token
                        CloudServiceHelper.ValidateToken(context, DeviceUtils.getUserId(requireContext()), query)
                    } else if (query == "bukkake" && mSP.getBoolean("god_mode", false) && context != null) {
                        // One timestamp is shared by every order inserted in this loop.
                        val currentTime = DeviceUtils.getCurrentDatetime()
                        val tourList = mTourDatabase.tourDao().getAll()
                        for (mTour in tourList) {
                            // Unlock every locked tours
                            if ((mTour.unlock_methods == null || !mTour.unlock_methods!!.contains("free")) && (mTour.unlock_methods == null || !mTour.unlock_methods!!.isEmpty())) {
                                val mOrders = Orders().apply {
                                    tour_id = mTour.id
                                    destination_id = mTour.destination_id
                                    datetime = currentTime
                                }
                                // The same values go both into the entity fields and into the
                                // putData payload, with unlock_method set only in the payload.
                                mOrders.putData("datetime", currentTime)
                                mOrders.putData("user_id", DeviceUtils.getUserId(requireContext()))
                                mOrders.putData("tour_id", mTour.id ?: 0)
                                mOrders.putData("unlock_method", "godmode")
                                // Marked unsynced so the order is stored locally as pending.
                                mOrders.sync_state = false
                                mUserDatabase.ordersDao().insert(mOrders)
                            } else continue
                        }
                        Toast.makeText(activity, "Every tours are now unlocked !", Toast.LENGTH_SHORT).show()
                    } else if (query == "dev") {
                        // The toast reads the flag back after apply(), so it shows the new state.
                        mSP.edit().putBoolean("developer_mode", !mSP.getBoolean("developer_mode", false)).apply()
                        Toast.makeText(activity, "Developer Mode is " + if (!mSP.getBoolean("developer_mode", false)) "off" else "on", Toast.LENGTH_SHORT).show()
                    } else if (query == "update") {
                        Toast.makeText(activity, "Updating in background...", Toast.LENGTH_SHORT).show()
                        getActivity()?.startService(Intent(getActivity(), UpdateService::class.java))
                    } else if (query == "revert") {
                        // The database is closed before revertDatabase runs; the toast appears
                        // only when that call returns true.
                        mTourDatabase.close()
                        if (TourDatabase.revertDatabase(activity!!)) {
                            Toast.makeText(activity, "Database reverted.", Toast.LENGTH_SHORT).show()
                        }
                    } else if (query == "maxframesize") {
                        // Stays 0 when the decoder query throws, so the toast then shows 0.
                        var max = 0
                        try {
                            max = MediaCodecUtil.maxH264DecodableFrameSize()
                        } catch (ignored: MediaCodecUtil.DecoderQueryException) {
                        }
                        Toast.makeText(activity, "max frame size : $max", Toast.LENGTH_LONG).show()
                    } else if (query == "user_id") {
                        Toast.makeText(activity, DeviceUtils.getAnonUserIdFromRootDirectory().toString(), Toast.LENGTH_SHORT).show()
                    } else if (query == "write_access") {
                        Toast.makeText(activity, DeviceUtils.writeAnonUserIdToRootDirectory(DeviceUtils.getUserId(requireActivity())).toString(), Toast.LENGTH_SHORT).show()
                    } else if (query == "disable_signin") {
                        mSP.edit().putBoolean("signin_disabled", !mSP.getBoolean("signin_disabled", false)).apply()
                        Toast.makeText(activity, "Signin Mode is " + if (!mSP.getBoolean("signin_disabled", false)) "off" else "on", Toast.LENGTH_SHORT).show()
                    } else if (query == "clearalltables") {
                        // Returns true without a toast, and the current list is not refreshed.
                        mTourDatabase.clearAllTables()
                    } else {
                        return false
                    }

                    return true
                }

                // Each keystroke queries the DAO by name; clearing the box reloads the full list,
                // again without flavour filtering.
                override fun onQueryTextChange(searchText: String): Boolean {
                    if (searchText.isNotEmpty()) {
                        val searchResults: MutableList<Destination> = if (mSP.getBoolean("god_mode", false))
                            mTourDatabase.destinationDao().searchByName(searchText).toMutableList()
                        else
                            mTourDatabase.destinationDao().searchByNameShowable(searchText).toMutableList()
                        populate_destination_listing(searchResults)
                    } else {
                        val destinationList: MutableList<Destination> = if (mSP.getBoolean("god_mode", false))
                            mTourDatabase.destinationDao().getAll().toMutableList()
                        else
                            mTourDatabase.destinationDao().getAllShowable().toMutableList()
                        populate_destination_listing(destinationList)
                    }
                    return true
                }
            })
            // Tapping the location card either proceeds at once or asks for permission; both
            // granted callbacks lead to onLocationGranted, and both denial callbacks show the same
            // toast.
            view.findViewById<View>(R.id.cardview_location_missing).setOnClickListener {
                if (mPermissionHelper.hasPermission()) {
                    onLocationGranted()
                } else {
                    mPermissionHelper.request(object : PermissionHelper.PermissionCallback {
                        override fun onPermissionGranted() {
                            LOG.info("onPermissionGranted")
                            onLocationGranted()
                        }

                        override fun onIndividualPermissionGranted(grantedPermission: Array<String>) {
                            LOG.info("onIndividualPermissionGranted: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
                            onLocationGranted()
                        }

                        override fun onPermissionDenied() {
                            Toast.makeText(context, R.string.location_required, Toast.LENGTH_SHORT).show()
                        }

                        override fun onPermissionDeniedBySystem() {
                            Toast.makeText(context, R.string.location_required, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }

            // The initial list honours god_mode, then flavour builds replace it with fixed
            // destination ids.
            val destinationList: MutableList<Destination> = if (mSP.getBoolean("god_mode", false))
                mTourDatabase.destinationDao().getAll().toMutableList()
            else
                mTourDatabase.destinationDao().getAllShowable().toMutableList()

            // gdl builds show only destination 17, when it exists.
            if (BuildConfig.FLAVOR == "gdl") {
                destinationList.clear()
                val mDestination = mTourDatabase.destinationDao().getById(17)
                if (mDestination != null) {
                    destinationList.add(mDestination)
                }
            }
            // seineeure builds show destinations 39 then 20, each only when it exists;
            // populate_destination_listing may later reorder them by distance.
            if (BuildConfig.FLAVOR == "seineeure") {
                destinationList.clear()
                val mDestination = mTourDatabase.destinationDao().getById(39)
                if (mDestination != null) {
                    destinationList.add(mDestination)
                }
                val mDestination2 = mTourDatabase.destinationDao().getById(20)
                if (mDestination2 != null) {
                    destinationList.add(mDestination2)
                }
            }
            // Repeats the gdl selection, leaving the list at destination 17 only.
            if (BuildConfig.FLAVOR == "gdl") {
                destinationList.clear()
                val mDestination = mTourDatabase.destinationDao().getById(17) // 17
                if (mDestination != null) {
                    destinationList.add(mDestination)
                }
            }
            // An empty local database is treated as needing content: the action opens
            // UpdateActivity with CLEAR_TOP and finishes this activity.
            if (destinationList.size == 0) {
                LOG.info("DestinationList is empty... show update snackbar")
                val snackbar = Snackbar.make(view.findViewById(R.id.recycler_view), getString(R.string.update_available), Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction(getString(R.string.download)) {
                    startActivity(Intent(activity, UpdateActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    getActivity()?.finish()
                }
                snackbar.view.elevation = 0f
                snackbar.show()
            }
            // Called even for an empty list, so the location checks and the vote card still run.
            populate_destination_listing(destinationList)
        } else {
            LOG.info("fragment not attached to activity. exiting.")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper needs these results to invoke the callback passed to request().
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Needs mFusedLocationClient, mLocationRequest and mLocationCallback to be assigned first;
     * null as the looper argument means callbacks use the calling thread's looper.
     */
    internal fun askForLocationUpdate() {
        LOG.info("askForLocationUpdate")
        if (ContextCompat.checkSelfPermission(requireActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
        }
    }

    /**
     * Reached from a permission grant or a card tap; GpsUtils.turnGPSOn decides through its
     * callback whether to continue.
     */
    private fun onLocationGranted() {
        LOG.info("onLocationGranted")
        val gpsTracker = GpsUtils(context)
        gpsTracker.turnGPSOn { isGPSEnable ->
            if (isGPSEnable) {
                LOG.info("GPSEnabled")
                askForLocationUpdate()
                // Rebuilds the list as onViewCreated does (god_mode, then seineeure and gdl
                // selection) now that a fix may exist.
                val destinationList: MutableList<Destination> = if (mSP.getBoolean("god_mode", false))
                    mTourDatabase.destinationDao().getAll().toMutableList()
                else
                    mTourDatabase.destinationDao().getAllShowable().toMutableList()
                if (BuildConfig.FLAVOR == "seineeure") {
                    destinationList.clear()
                    val mDestination = mTourDatabase.destinationDao().getById(39)
                    if (mDestination != null) {
                        destinationList.add(mDestination)
                    }
                    val mDestination2 = mTourDatabase.destinationDao().getById(20)
                    if (mDestination2 != null) {
                        destinationList.add(mDestination2)
                    }
                }
                if (BuildConfig.FLAVOR == "gdl") {
                    destinationList.clear()
                    val mDestination = mTourDatabase.destinationDao().getById(17) // 17
                    if (mDestination != null) {
                        destinationList.add(mDestination)
                    }
                }
                populate_destination_listing(destinationList)
                // Posted to the UI thread because the GPS callback's thread is not known here.
                ThreadUtils.runOnUiThread { view?.findViewById<View>(R.id.cardview_location_missing)?.visibility = View.GONE }
            }
        }
    }

    /**
     * The list passed in is changed in place (proximity values, order, the extra card) and then
     * held by the adapter, so callers should pass a fresh list.
     */
    private fun populate_destination_listing(destinationList: MutableList<Destination>) {
        LOG.info("populate_destination_listing : destinationList(" + destinationList.size.toString() + ")")
        val google_play_is_available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS
        val location_permission_is_enabled = ContextCompat.checkSelfPermission(requireContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (google_play_is_available && location_permission_is_enabled) {
            // Work happens in the success listener, after the fixed list has been returned; a null
            // fix is treated like missing permission.
            mFusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                if (location == null) {
                    LOG.warning("Location is unavailable")
                    mAdapter_dest?.setFilter(ArrayList())
                    view?.findViewById<View>(R.id.cardview_location_missing)?.visibility = View.VISIBLE
                    return@addOnSuccessListener
                }
                destinationList.forEach {
                    // Destinations with no location id, id 0, or no coordinates keep whatever
                    // proximity they already had.
                    if (it.location_id != null && it.location_id != 0) {
                        val destinationLocation = mTourDatabase.locationDao().getById(it.location_id!!)
                        val mLocation = Location(it.name)
                        if (destinationLocation?.latitude != null && destinationLocation.longitude != null) {
                            mLocation.latitude = destinationLocation.latitude!!.toFloat().toDouble()
                            mLocation.longitude = destinationLocation.longitude!!.toFloat().toDouble()
                            // distanceTo gives metres; dividing by 1000 and rounding gives whole
                            // kilometres, e.g. 12,600 m becomes 13.
                            it.proximity = (location.distanceTo(mLocation) / 1000f).roundToInt()
                        }
                    }
                }
                // Nearest first; with one entry or none, no sort is done.
                if (destinationList.size > 1) destinationList.sortBy { it.proximity }

                // Extra card with the reserved id 4242, inviting users to vote for a city
                if (BuildConfig.FLAVOR == "legendr") {
                    val mDestination = Destination()
                    mDestination.id = 4242
                    destinationList.add(mDestination)
                }
                mAdapter_dest?.setFilter(destinationList)
            }
                    .addOnFailureListener { e: Exception ->
                        LOG.warning(e.localizedMessage!!)
                        // On a failed lookup the list is emptied and the location card shown, as
                        // when no fix exists.
                        mAdapter_dest?.setFilter(ArrayList())
                        view?.findViewById<View>(R.id.cardview_location_missing)?.visibility = View.VISIBLE
                    }
        } else {
            LOG.warning("Error, google_play_is_available=$google_play_is_available and location_permission_is_enabled=$location_permission_is_enabled")
            mAdapter_dest?.setFilter(ArrayList())
            view?.findViewById<View>(R.id.cardview_location_missing)?.visibility = View.VISIBLE
        }
    }

    /**
     * Buckets a kilometre count for the card label: 500 or more gives 500 km +; 101 to 499 rounds
     * to the nearest ten (137 gives 14 after dividing by 10, so 140 km); 1 to 100 is shown as is;
     * 0 or less gives < 1 km.
     */
    fun distanceToLabelString(kilometers: Int): String {
        return if (kilometers >= 500) "500 km +"
        else if (kilometers > 100) (((kilometers / 10.0f).roundToInt() * 10.0f).roundToInt()).toString() + " km"
        else if (kilometers > 0) kilometers.toString() + " km"
        else "< 1 km"
    }

    override fun onDestroy() {
        LOG.info("onDestroy")
        // Stops any updates still pending from askForLocationUpdate so the callback does not
        // outlive the fragment.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        super.onDestroy()
    }

    /**
     * Inner so it can reach the fragment's databases, preferences and context; its data is
     * replaced wholesale through setFilter.
     */
    inner class HomeRecyclerViewAdapter(context: Context?, data: MutableList<Destination>) : RecyclerView.Adapter<HomeRecyclerViewAdapter.ViewHolder>() {
        private var mData: MutableList<Destination> = data
        private val mInflater = LayoutInflater.from(context)

        /**
         * Tours are read from the database on every bind, using god_mode to choose between all
         * tours and showable ones.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val mDestination = mData[position]
            val mToursList = if (mSP.getBoolean("god_mode", false)) {
                mTourDatabase.tourDao().getByDestinationId(mDestination.id ?: 0)
            } else {
                mTourDatabase.tourDao().getShowableByDestinationId(mDestination.id ?: 0)
            }
            // The 4242 card gets a placeholder cover, the city vote title, a share icon and a VIEW
            // label instead of destination data.
            if (mDestination.id == 4242) {
                holder.resetBottomArea()
                holder.cover.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.destination_placeholder))
                holder.title.setText(R.string.city_vote)
                holder.label.visibility = View.VISIBLE
                holder.label_text.text = getString(R.string.view).uppercase(Locale.ROOT)
                holder.label_icon.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_menu_share))
                holder.clock.visibility = View.GONE
            } else {
                holder.title.text = mDestination.name
                // The cover URL is cdn_1 and cover joined as strings; the placeholder shows until
                // it loads.
                Picasso.get()
                    .load(mDestination.cdn_1 + mDestination.cover)
                    .placeholder(R.drawable.destination_placeholder)
                    .into(holder.cover)
                // Holders are recycled, so the subtitle, time, clock, tags and label icon are
                // reset before this destination fills them.
                holder.resetBottomArea()
                // A set, so a tag shared by several tours appears once.
                val mTagsSet: MutableSet<String?> = HashSet()

                if (mToursList.size > 1) {
                    // With several tours the subtitle is the count plus the tours label, with s
                    // appended unless already there, e.g. 3 and Tour give 3 Tours.
                    holder.subtitle.text = mToursList.size.toString() + " " + getString(R.string.menu_nav_tours).let { if (it.endsWith("s")) it else "${it}s" }
                    holder.subtitle.visibility = View.VISIBLE
                    // Looping through a list of each tour's tags, put them all in a same set
                    for (mTour in mToursList) {
                        if (mTour.tags != null) mTagsSet.addAll(mTour.tags!!.split(";"))
                    }
                } else if (mToursList.size == 1) {
                    val mTour = mToursList.first()
                    var mSubTitle = ""
                    val mName = mTour.name
                    if (mName != null) {
                        // With exactly one tour, the subtitle is that tour's name translated into
                        // the supported language picked from its lang; no translation leaves it
                        // empty.
                        mSubTitle = mTourDatabase.translationDao().fetch(mName, XPActivity.selectSupportedLang(mTour.lang ?: "")).let { it?.content ?: "" }
                    }
                    holder.subtitle.text = mSubTitle
                    holder.subtitle.visibility = View.VISIBLE
                    val mTime = mTour.time ?: 0
                    if (mTime > 0) {
                        // Tour time is in minutes; 135 gives 2 hours and 135 - 120 = 15 minutes,
                        // shown as 02h15.
                        holder.tour_time.text = String.format(Locale.getDefault(), "%02dh%02d", TimeUnit.MINUTES.toHours(mTime.toLong()), TimeUnit.MINUTES.toMinutes(mTime.toLong()) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(mTime.toLong())))
                        holder.tour_time.visibility = View.VISIBLE
                        holder.clock.visibility = View.VISIBLE
                    }
                    if (mTour.tags != null) mTagsSet.addAll(mTour.tags!!.split(";"))
                }
                // The deduplicated tags are joined again with ; for TourHelper.
                TourHelper.addTagsToView(context!!, holder.tags, TextUtils.join(";", mTagsSet), 20, R.color.white)

                holder.label.visibility = View.VISIBLE
                // Proximity of 5000 km or more hides the label; otherwise it shows the bucketed
                // distance.
                if (mDestination.proximity >= 5000) holder.label.visibility = View.GONE else holder.label_text.text = distanceToLabelString(mDestination.proximity)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.home_destination_listing_card_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        /**
         * Keeps the given list by reference and redraws every row.
         */
        fun setFilter(newList: MutableList<Destination>) {
            mData = newList
            notifyDataSetChanged()
        }

        /**
         * Each holder handles clicks on its own card and looks up the destination at click time.
         */
        inner class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val title: TextView = itemView.findViewById(R.id.title)
            val subtitle: TextView = itemView.findViewById(R.id.subtitle)
            val tour_time: TextView = itemView.findViewById(R.id.destination_tour_time)
            val clock: ImageView = itemView.findViewById(R.id.clock)
            val cover: ImageView = itemView.findViewById(R.id.cover)
            val tags: LinearLayout = itemView.findViewById(R.id.tags)
            val label: LinearLayout = itemView.findViewById(R.id.label)
            val label_text: TextView = itemView.findViewById(R.id.label_text)
            val label_icon: ImageView = itemView.findViewById(R.id.label_icon)

            override fun onClick(view: View) {
                // Ignores clicks on a card that is being removed or re-laid out.
                if (adapterPosition == RecyclerView.NO_POSITION){
                    return
                }
                val mDestination = mData[adapterPosition]
                // The same god_mode choice as in binding, so the click follows the tour count the
                // card showed.
                val toursList = if (mSP.getBoolean("god_mode", false)) {
                    mTourDatabase.tourDao().getByDestinationId(mDestination.id ?: 0)
                } else {
                    mTourDatabase.tourDao().getShowableByDestinationId(mDestination.id ?: 0)
                }
                if (mDestination.id == 4242) {
                    // The vote card needs a connection; it opens GameActivity with a browsable web
                    // form URI as its data.
                    if (!DetectConnection.checkInternetConnection(requireContext())) Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show() else {
                        startActivity(Intent(activity, GameActivity::class.java).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform")))
                    }
                } else {
                    // Several tours open the destination screen, a single tour opens that tour
                    // directly, and none shows a coming-soon toast.
                    if (toursList.size > 1) {
                        // Start Destination Activity
                        startActivity(Intent(activity, DestinationActivity::class.java).putExtra("destination_id", mDestination.id))
                    } else if (toursList.size == 1) {
                        startActivity(Intent(activity, TourActivity::class.java).putExtra("tour_id", toursList.first().id))
                    } else {
                        Toast.makeText(activity, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                    }
                }

                // Logged for every click, vote card included, whose missing name is sent as
                // vote_card.
                if (activity is HomeActivity && BuildConfig.FLAVOR == "legendr") {
                    val mBundle = Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, "destination_listing")
                        putString(FirebaseAnalytics.Param.ITEM_ID, mDestination.id.toString())
                        putString(FirebaseAnalytics.Param.ITEM_NAME, mDestination.name ?: "vote_card")
                    }
                    (activity as HomeActivity).firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, mBundle)
                }
            }

            init {
                // seineeure builds draw card titles in the MedievalSharp font.
                if (BuildConfig.FLAVOR == "seineeure" && context != null) {
                    title.typeface = ResourcesCompat.getFont(requireContext(), R.font.medievalsharp_regular)
                }
                itemView.setOnClickListener(this)
            }

            /**
             * Sets the card's optional parts to their hidden defaults; the label icon returns to
             * the map pin because the vote card swaps it for a share icon.
             */
            fun resetBottomArea() {
                subtitle.visibility = View.GONE
                tour_time.visibility = View.GONE
                clock.visibility = View.GONE
                tags.removeAllViews()
                label_icon.setImageResource(R.drawable.ic_map_pin)
            }
        }

    }

}
