/*
 * Shows tours as clustered pins on a Google map, or a retry panel when the device is offline.
 * onViewCreated gets the map asynchronously, styles and centres it, then calls setupClusterer
 * before addMarkers, because addMarkers feeds the cluster manager that setupClusterer creates.
 * addMarkers reads tours from TourDatabase, filters them by flavor and destination visibility, and
 * resolves each tour's location and translated name into a MarkerItem whose icon depends on its
 * tags. CustomIconRenderer draws each item with that icon, title and snippet, and tapping an info
 * window opens TourActivity for that tour.
 */
package com.torrarix.legendr

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.torrarix.legendr.entities.tour.Location

import java.util.logging.Logger

class HomeDestinationMapFragment : Fragment() {
    val LOG: Logger by logger()
    /**
     * Lazy, so preferences are first read in addMarkers, while the fragment is attached;
     * requireActivity throws if it is first touched while detached.
     */
    private val mSP: SharedPreferences by lazy {PreferenceManager.getDefaultSharedPreferences(requireActivity())}
    private var mMapFragment: SupportMapFragment? = null
    /**
     * Stays null until the map is ready; addMarkers adds items through a safe call, so no pins are
     * added while this is null.
     */
    private var mClusterManager: ClusterManager<MarkerItem>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_destination_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LOG.info("onViewCreated")

        requireActivity().title = getString(R.string.menu_nav_map)

        mMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?

        if ( activity == null ) return

        // Offline: the retry link replaces this fragment in flContent with a fresh instance, so
        // onViewCreated runs again and rechecks connectivity.
        if (!DetectConnection.checkInternetConnection(requireActivity())) {
            view.findViewById<View>(R.id.no_internet_ll).visibility = View.VISIBLE
            view.findViewById<View>(R.id.no_internet_tv).setOnClickListener {
                parentFragmentManager.beginTransaction()
                        .detach(this@HomeDestinationMapFragment)
                        .replace(R.id.flContent, HomeDestinationMapFragment(), "HomeDestinationMapFragment")
                        .commit()
            }
        } else if ( mMapFragment != null ) {
            view.findViewById<View>(R.id.map_ll).visibility = View.VISIBLE

            mMapFragment?.getMapAsync { googleMap ->
                // The map may be ready after the user has left this screen.
                if (!isAdded) return@getMapAsync
                // Only the "seineeure" flavor gets a custom style; setMapStyle returns false on a
                // parse error, and a missing resource throws NotFoundException.
                if ( BuildConfig.FLAVOR == "seineeure" ) {
                    try {
                        // Customise the styling of the base map using a JSON object defined in a raw resource file.
                        val success = googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(
                                        context, R.raw.map_style))

                        if (!success) {
                            LOG.warning("Style parsing failed.")
                        }
                    } catch (e: Resources.NotFoundException) {
                        LOG.warning("Can't find style. Error: $e")
                    }
                }

                googleMap.uiSettings.isRotateGesturesEnabled = false
                googleMap.uiSettings.isMapToolbarEnabled = false
                // Every map opens at the same fixed centre at zoom 5, whatever tours are loaded.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(46.5, 2.5), 5f))
                // The my-location layer is enabled only if fine location is already granted, since
                // enabling it without that permission throws a SecurityException; no permission is
                // requested here.
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.isMyLocationEnabled = true
                }
                setupClusterer(googleMap)
                addMarkers()
            }
        }

        // Runs whether or not the device is online, and shows an indefinite snackbar anchored on
        // the map layout.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) != ConnectionResult.SUCCESS ) {
            val snackbar = Snackbar.make(view.findViewById<View>(R.id.map_ll), "Google Services are missing.\nWe're currently working on an alternative for your device. Thanks for helping us improving our app !", Snackbar.LENGTH_INDEFINITE)
            snackbar.view.elevation = 0f
            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            if (textView != null) {
                // Lets the multi-line message wrap to up to five lines instead of being cut short.
                textView.maxLines = 5
                textView.isSingleLine = false
            }
            snackbar.show()
        }
    }

    private fun addMarkers() {
        // Resource id 0 skips the inner icon, giving a plain pin.
        val bitmapDefault = bitmapDescriptorFromVector(context, 0)
        val bitmapCardboard = bitmapDescriptorFromVector(context, R.drawable.ic_cardboard)
        val bitmapFamily = bitmapDescriptorFromVector(context, R.drawable.ic_family)
        val bitmapGames = bitmapDescriptorFromVector(context, R.drawable.ic_gamepad)

        val tdb = TourDatabase.getInstance(requireContext())

        // With the "god_mode" preference on, every tour is listed; otherwise only the ones the DAO
        // returns as showable.
        var availableTours = if ( mSP.getBoolean("god_mode",false) )
            tdb.tourDao().getAll()
        else tdb.tourDao().getAllShowable()

        for ( tour in availableTours ) {
            // The "gdl" flavor keeps only destination 17 and "seineeure" only destination 39;
            // other flavors keep every destination.
            if ( BuildConfig.FLAVOR == "gdl" && tour.destination_id != 17 )
                continue
            if ( BuildConfig.FLAVOR == "seineeure" && tour.destination_id != 39 )
                continue
            val destination = tdb.destinationDao().getById(tour.destination_id ?: 0)
            // Tours whose destination is missing or has show equal to 0 get no pin.
            if (destination == null || destination.show == 0)
                continue
            // A null or 0 location_id, or a location lacking either coordinate, means the tour
            // gets no pin.
            if (tour.location_id != null && tour.location_id != 0) {
                val location: Location? = tdb.locationDao().getById(tour.location_id ?: 0)
                if (location?.longitude != null && location.latitude != null) {
                    // tour.name holds a translation key; the title is empty when there is no key
                    // or no translation for the selected language.
                    val tour_name :String = if (tour.name != null) {
                        val translation = tdb.translationDao().fetch(
                                tour.name ?: 0, XPActivity.selectSupportedLang(tour.lang ?: ""))
                        if (translation != null)
                            (translation.content ?: "")
                        else ""
                    } else ""
                    val markerItem = MarkerItem(
                            location.latitude!!.toFloat().toDouble(), location.longitude!!.toFloat().toDouble(),
                            tour_name,
                            destination.name ?: ""
                    )
                    markerItem.setTourId(tour.id ?: 0)
                    // The first match in this order wins: a tour tagged both "family" and "games"
                    // gets the family icon.
                    when {
                        tour.tags?.contains("cardboard") == true -> {
                            markerItem.icon = bitmapCardboard
                        }
                        tour.tags?.contains("family") == true -> {
                            markerItem.icon = bitmapFamily
                        }
                        tour.tags?.contains("games") == true -> {
                            markerItem.icon = bitmapGames
                        }
                        else -> {
                            markerItem.icon = bitmapDefault
                        }
                    }
                    mClusterManager?.addItem(markerItem)
                }
            }

        }
        // Closes the database once all tours are read.
        tdb.close()
    }

    private fun setupClusterer(map: GoogleMap) {
        LOG.info("setupClusterer")
        if (context == null) return
        mClusterManager = ClusterManager(context, map)
        // The manager reclusters when the camera stops and receives marker clicks, so it can
        // handle cluster and item taps.
        map.setOnCameraIdleListener(mClusterManager)
        map.setOnMarkerClickListener(mClusterManager)
        mClusterManager?.setRenderer(CustomIconRenderer(context, map, mClusterManager))
        // Passes the tour id as the "tour_id" extra; it is 0 when the tour had a null id.
        mClusterManager?.setOnClusterItemInfoWindowClickListener { myItem ->
            val intent = Intent(activity, TourActivity::class.java)
            intent.putExtra("tour_id", myItem.tourId)
            startActivity(intent)
        }
    }


    /**
     * Draws single pins with each item's own icon instead of the default marker.
     */
    class CustomIconRenderer(context: Context?, map: GoogleMap?, clusterManager: ClusterManager<MarkerItem>?) : DefaultClusterRenderer<MarkerItem>(context, map, clusterManager) {
        init {
            // Fewer than five nearby items are drawn as separate pins rather than as one cluster.
            minClusterSize = 5
        }

        override fun onBeforeClusterItemRendered(item: MarkerItem, markerOptions: MarkerOptions) {
            markerOptions.icon(item.icon)
            markerOptions.snippet(item.snippet)
            markerOptions.title(item.title)
            // The options are set before calling super, and the base implementation runs after
            // them.
            super.onBeforeClusterItemRendered(item, markerOptions)
        }
    }

    class MarkerItem(lat: Double, lng: Double, title: String, snippet: String) : ClusterItem {
        private val mPosition: LatLng = LatLng(lat, lng)
        private val mTitle: String = title
        private val mSnippet: String = snippet
        var icon: BitmapDescriptor? = null
        /**
         * Only setTourId writes this; it stays null until addMarkers calls it.
         */
        var tourId: Int? = null
            private set

        fun setTourId(id: Int) {
            tourId = id
        }

        override fun getPosition(): LatLng {
            return mPosition
        }

        override fun getTitle(): String {
            return mTitle
        }

        override fun getSnippet(): String {
            return mSnippet
        }
    }

    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        // Restores the action bar that onResume hid.
        requireActivity().actionBar?.show()
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        requireActivity().actionBar?.hide()
    }

    companion object {
        /**
         * Scales by densityDpi / 160, so 30 dp at 480 dpi gives 90 px.
         */
        fun convertDpToPixel(context: Context?, dp: Float): Float {
            val resources = context!!.resources
            val metrics = resources.displayMetrics
            return dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
        }

        /**
         * Builds a pin bitmap with an optional black icon drawn inside it.
         */
        fun bitmapDescriptorFromVector(context: Context?, vectorResId: Int): BitmapDescriptor? {
            // Returns null if the pin drawable cannot be loaded; callers then get a marker with a
            // null icon.
            val background = ContextCompat.getDrawable(context!!, R.drawable.ic_map_pin) ?: return null
            var mappin_px: Int
            var mappin_py: Float
            // The pin is 30 by 42 dp, e.g. 90 by 126 px at 480 dpi.
            mappin_px = convertDpToPixel(context, 30f).toInt()
            mappin_py = convertDpToPixel(context, 42f).toInt().toFloat()
            background.setBounds(0, 0, mappin_px, mappin_py.toInt())

            var vectorDrawable: Drawable? = null
            if (vectorResId != 0) {
                vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
            }
            if (vectorDrawable != null) {
                // The padding is in pixels, not dp; for a 90 px pin the icon spans x from 14 to
                // 76, and its bottom edge is 14 plus 62 times the width to height ratio of the
                // icon.
                val padding = 14
                vectorDrawable.setBounds(padding, padding,
                        padding + (mappin_px - 2f * padding).toInt(),
                        (padding + (mappin_px - 2f * padding) * (vectorDrawable.intrinsicWidth.toFloat() / vectorDrawable.intrinsicHeight)).toInt())
                vectorDrawable.setTint(Color.BLACK)
            }

            // The pin is drawn first and the icon over it, on a transparent ARGB_8888 bitmap of
            // the pin's size.
            val bitmap = Bitmap.createBitmap(mappin_px, mappin_py.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            background.draw(canvas)
            vectorDrawable?.draw(canvas)

            return BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }
}
