/*
 * Shows the active tour's targets as markers on a map. Tapping a marker's info window either
 * starts navigation to the place or opens the target's experience. Everything comes from the
 * TargetActivity host: the database handle, the active tour, the user's current location and the
 * target list. So onViewCreated does nothing unless the fragment is attached to that activity. If
 * Play services, a connection or the child map fragment is missing, a retry panel takes the map's
 * place. Otherwise all map setup runs inside the getMapAsync callback, in this order: style,
 * camera, markers, then the info-window listener.
 */
package com.torrarix.legendr

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.torrarix.legendr.entities.tour.Location

import java.util.logging.Logger

class TargetMapFragment : Fragment() {
    val LOG: Logger by logger()

    /**
     * Taken from the host activity in onViewCreated, and only when still null. Every lookup below
     * reaches its DAOs through safe calls, so a null database yields no tour location and no
     * markers.
     */
    private var mTourDatabase: TourDatabase? = null
    /**
     * Location of the active tour, used to centre the camera when the user's location is the dummy
     * placeholder.
     */
    private var mTourLocation: Location? = null
    /**
     * Child map fragment found in the inflated layout. It is null when the layout holds none,
     * which sends the view down the retry path.
     */
    private var mMapFragment: SupportMapFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.target_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast to a nullable type gives null when detached, but a host of any other activity
        // type throws ClassCastException here.
        val activity = activity as TargetActivity?
        if (!(this.isAdded && activity != null)) {
            LOG.info("fragment not attached to activity. exiting.")
            return
        }

        if (mTourDatabase == null) {
            mTourDatabase = activity.mTourDatabase
        }

        if (activity.activeTour != null) {
            if (activity.activeTour?.location_id != null) {
                // The two nested checks above are what the !! operators rely on. A lookup that
                // finds nothing leaves mTourLocation null.
                mTourLocation = mTourDatabase?.locationDao()?.getById(activity.activeTour!!.location_id!!)
            }
        }

        requireActivity().setTitle(getString(R.string.menu_nav_map))
        mMapFragment =  childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        val isPlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
        val hasInternet = DetectConnection.checkInternetConnection(activity)
        if (!(isPlayAvailable && hasInternet && mMapFragment != null)) {
            view.findViewById<View>(R.id.no_internet_ll).visibility = View.VISIBLE
            // Retry detaches the current map child and puts a new instance of this fragment into
            // flContent. All the checks above then run again on the new view.
            view.findViewById<View>(R.id.no_internet_tv).setOnClickListener {
                // Empty this fragment.
                if (mMapFragment != null) {
                    childFragmentManager.beginTransaction().detach(mMapFragment!!).commit()
                }
                // And reload this fragment, fresh, now that the user has internet. (hope)
                this@TargetMapFragment.activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.flContent, TargetMapFragment(), "TargetMapFragment")?.commit()
            }
        } else {
            view.findViewById<View>(R.id.map).visibility = View.VISIBLE
            // The camera, markers and listener below are applied only once the map object is
            // ready, from this callback.
            mMapFragment?.getMapAsync { googleMap ->
                @Suppress("ConstantConditionIf")
                if (BuildConfig.FLAVOR == "seineeure") {
                    try {
                        if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_style))) {
                            LOG.warning("Style parsing failed.")
                        }
                    } catch (e: Resources.NotFoundException) {
                        LOG.warning("Can't find style. Error: $e")
                    }
                }
                googleMap.uiSettings.isRotateGesturesEnabled = false
                /* Move the camera onto user's current location. */
                val location = activity.currentUserLocation
                // Any provider other than dummy centres the camera on the user at zoom 10. Once
                // tiles have loaded, it eases to zoom 12 over 2000 ms.
                if (location?.provider != "dummy") {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location?.latitude!!, location.longitude), 10f))
                    googleMap.setOnMapLoadedCallback {
                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12f), 2000, null)
                    }
                    // The my-location layer is turned on only when fine location permission is
                    // already granted. No permission request is made here.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.isMyLocationEnabled = true
                    }
                } else {
                    // Without a real user position, the tour's own location gets the same
                    // 10-then-12 zoom. If it lacks either coordinate, the camera falls back to a
                    // wide view at zoom 5.
                    if (mTourLocation?.latitude != null && mTourLocation?.longitude != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mTourLocation!!.latitude!!.toFloat().toDouble(), mTourLocation!!.longitude!!.toFloat().toDouble()), 10f))
                        googleMap.setOnMapLoadedCallback {
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12f), 2000, null)
                        }
                    } else {
                        // Center camera approximatively over France, fingers crossed.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(46.5, 2.5), 5f))
                    }
                }

                // Both icons are built once, before the loop, and shared by all markers. Seen
                // targets get the system view drawable; the rest get the descriptor made from 0.
                val locationIcon = HomeDestinationMapFragment.bitmapDescriptorFromVector(context, 0)
                val checkmarkLocationIcon = HomeDestinationMapFragment.bitmapDescriptorFromVector(context, android.R.drawable.ic_menu_view)
                for (target in activity.targets) {
                    if (target.location_id == null) {
                        continue    // Nothing to show, that's fine.
                    }
                    val locationDao = mTourDatabase?.locationDao()
                    // Targets are skipped without notice when their location is missing or lacks
                    // either coordinate. When the database is null, all of them are skipped.
                    val location = if (mTourDatabase != null && locationDao != null) { locationDao.getById(target.location_id!!) } else { null }
                    if (location?.longitude != null && location.latitude != null) {
                        // The title starts as the target id, for example #7. It is replaced by the
                        // experience title, translated into the language chosen by
                        // XPActivity.selectSupportedLang, when a translation row is found. A row
                        // with null content gives an empty title.
                        var markerTitle = "#${target.id}"
                        if (target.xp_id != null) {
                            val xp = mTourDatabase!!.xpDao().getById(target.xp_id!!)
                            if (xp?.title != null) {
                                mTourDatabase?.translationDao()?.fetch(xp.title!!, XPActivity.selectSupportedLang(xp.lang ?: ""))?.let {
                                    markerTitle = it.content ?: ""
                                }
                            }
                        }
                        val icon = if (target.seen) checkmarkLocationIcon else locationIcon
                        val markerOptions = MarkerOptions()
                            .title(markerTitle)
                            .icon(icon)
                            .position(LatLng(location.latitude!!.toFloat().toDouble(), location.longitude!!.toFloat().toDouble()))
                        val createdMarker = googleMap.addMarker(markerOptions)
                        // The target id stored as the tag is how the info-window listener maps a
                        // marker back to its target.
                        createdMarker?.tag = target.id
                    }
                }
                googleMap.setOnInfoWindowClickListener { marker ->
                    val markerTag = marker?.tag as Int
                    val clickedTarget = activity.targets.findLast { target ->
                        target.id == markerTag
                    } ?: return@setOnInfoWindowClickListener
                    // Locked targets, and targets without an experience, open navigation to their
                    // place. Unlocked targets with an experience open XPActivity with that
                    // experience id.
                    if (clickedTarget.locked || clickedTarget.xp_id == null) {
                        // If the marker refers to a location, bring the user to Google Maps.
                        var destinationLocation: Location? = null
                        if (clickedTarget.location_id != null) {
                            destinationLocation = mTourDatabase?.locationDao()?.getById(clickedTarget.location_id!!)
                        }
                        if (destinationLocation == null) {
                            Toast.makeText(activity, "Error getting location", Toast.LENGTH_SHORT).show()
                            return@setOnInfoWindowClickListener
                        }
                        var query = ""
                        // Coordinates take precedence over the address, giving a query such as
                        // 1.5,2.5. With neither, a toast is shown and nothing is launched.
                        if (destinationLocation.latitude != null && destinationLocation.longitude != null) {
                            query = "${destinationLocation.latitude},${destinationLocation.longitude}"
                        } else if (destinationLocation.address != null) {
                            query = destinationLocation.address!!
                        } else {
                            Toast.makeText(activity, "Une erreur est survenue.", Toast.LENGTH_SHORT).show()
                            return@setOnInfoWindowClickListener
                        }
                        val navigationIntent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$query"))
                        // If no app handles the navigation URI, the same query is opened as a web
                        // maps URL.
                        try {
                            startActivity(navigationIntent)
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$query")))
                        }
                    }
                    else {
                        startActivity(
                            Intent(this@TargetMapFragment.activity, XPActivity::class.java)
                                    .putExtra("xp_id", clickedTarget.xp_id))
                    }
                }
            }
        }
    }
}
