/*
 * Shows the user's history as a tabbed pager with an orders page and a tours page, and lets
 * pull-to-refresh copy the user's tour sessions and orders from the cloud into the local user
 * database. A refresh runs on a background thread: it builds one request from the user and device
 * ids, inserts sessions and then orders whose ids are not stored yet, and then returns to the UI
 * thread to rebuild the pager so the pages read the database again. Without a logged_user_id key
 * in preferences, the refresh stops at once and a snackbar offers to open the profile screen. The
 * activity's action bar is hidden while this screen is resumed and shown again when it stops.
 */
package com.torrarix.legendr

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.vr.cardboard.ThreadUtils
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.network.CloudServiceHelper
import java.util.logging.Logger
import org.json.JSONException
import org.json.JSONObject

class HomeHistoryFragment : Fragment() {

    val LOG: Logger by logger()

    /**
     * shared preferences variable
     */
    private val mSP: SharedPreferences by lazy {
        // Created on first access, which is inside the refresh listener, so the fragment already
        // has a context by then.
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * First read on the background refresh thread. Kotlin's default lazy is synchronized, so the
     * instance is created once even if two threads reach it together.
     */
    private val mUserDatabase: UserDatabase by lazy { UserDatabase.getInstance(requireActivity()) }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LOG.info("onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.home_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LOG.info("onViewCreated")

        requireActivity().title = getString(R.string.menu_nav_history)

        val tabLayout = view.findViewById<TabLayout>(R.id.history_tablayout)
        val viewPager = view.findViewById<ViewPager2>(R.id.history_viewpager)

        // The adapter is built on the activity, so its page fragments are tied to the activity's
        // fragment manager and lifecycle rather than to this fragment's child manager.
        viewPager.adapter = HomeHistoryViewPagerAdapter(requireActivity())

        // After attach(), the mediator calls this lambda once for each adapter item and keeps the
        // selected tab and the visible page in step. The adapter reports two items, so positions 0
        // and 1 get their label and icon here.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            run {
                when (position) {
                    0 -> {
                        tab.setText(R.string.my_orders)
                        tab.setIcon(R.drawable.ic_receipt)
                    }
                    1 -> {
                        tab.setText(R.string.my_tours)
                        tab.setIcon(R.drawable.ic_path)
                    }
                    2 -> {
                        tab.text = "Favoris"
                        tab.setIcon(R.drawable.ic_heart)
                    }
                }
            }
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is only allowed while the pager is idle
                val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
                swipeRefreshLayout?.isEnabled = (state == ViewPager2.SCROLL_STATE_IDLE)
            }
        })

        // This lookup is used without a null check, so the layout must contain swipe_layout or
        // setting the listener fails.
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)

        swipeRefreshLayout.setOnRefreshListener {
            // Only the presence of the key is checked, not its value.
            if (mSP.contains("logged_user_id")) {
                // Network and database work run off the main thread. The pager is touched only in
                // the UI-thread block that runs afterwards.
                Thread {
                    val tmpJSONObject = JSONObject("{}")

                    tmpJSONObject.put("user_id", DeviceUtils.getUserId(requireContext()))
                    tmpJSONObject.put("device_id", mSP.getString("device_id", ""))

                    // Sessions are stored before orders because each order's session_count counts
                    // the locally stored sessions for its tour, including the ones just inserted.
                    // A reply without the expected fields ends the refresh.
                    try {
                        // Example: if the third session in the reply lacks "mode", the first two
                        // are already stored and stay stored, but the rest of the sessions and all
                        // orders are skipped for this refresh.
                        refreshUserTourSessions(tmpJSONObject)
                        refreshUserOrders(tmpJSONObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    ThreadUtils.runOnUiThread {
                        // The user may have left this screen while the refresh ran.
                        val activity = activity ?: return@runOnUiThread
                        // The page index is read before the adapter is swapped and set again
                        // afterwards, so the user stays on the tab they refreshed.
                        val currentPage = viewPager.currentItem
                        viewPager.adapter?.notifyDataSetChanged()
                        viewPager.adapter = null
                        // A new FragmentStateAdapter creates fresh page fragments, so each page
                        // loads again from the rows that were just inserted.
                        viewPager.adapter = HomeHistoryViewPagerAdapter(activity)
                        viewPager.setCurrentItem(currentPage)
                        // The spinner stops only after the pages are rebuilt, and this is skipped
                        // if the activity is gone.
                        swipeRefreshLayout.isRefreshing = false
                    }
                }.start()
            } else {
                // The spinner stops at once because nothing is synced for a user who is not logged
                // in.
                swipeRefreshLayout.isRefreshing = false
                val snackbar = Snackbar.make(
                    viewPager,
                    R.string.history_sync_hint,
                    Snackbar.LENGTH_SHORT
                ).setAction(getString(R.string.menu_nav_profile)) {
                    // The profile screen replaces the activity's flContent container. The
                    // transaction is not added to the back stack, so Back does not return to this
                    // screen.
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.flContent, ProfileFragment(), "ProfileFragment")
                        ?.commit()
                }
                snackbar.view.elevation = 0f
                snackbar.show()
            }
        }
    }

    @Throws(JSONException::class)
    private fun refreshUserTourSessions(json: JSONObject) {

        // A null reply from the helper leaves the database unchanged, and the order refresh still
        // runs afterwards.
        val jsonObject = CloudServiceHelper.GetUserTourSessions(
            requireContext(),
            json
        ) ?: return

        // getJSONArray throws JSONException when the key is missing or is not an array, and that
        // exception goes to the caller's catch.
        val totalObjects = jsonObject.getJSONArray("tour_sessions").length()

        if(totalObjects <= 0) {
            return
        }

        for (i in 0 until totalObjects) {

            val tmpTourSession = jsonObject.getJSONArray("tour_sessions")
                .getJSONObject(i)

            // A session id that is already stored is never overwritten. For example, if the server
            // later changes the progression of session 12, the local row keeps its old data.
            if(mUserDatabase.tourSessionDao().getById(tmpTourSession.getInt("id")) != null) {
                continue
            }

            val tmpTourSessionEntity = TourSession()

            tmpTourSessionEntity.id = tmpTourSession.getInt("id")
            tmpTourSessionEntity.tour_id = tmpTourSession.getInt("tour_id")
            // Rows built from the server reply are marked as synced.
            tmpTourSessionEntity.sync_state = true
            tmpTourSessionEntity.putData(
                "mode",
                tmpTourSession.getString("mode")
            )
            tmpTourSessionEntity.putData(
                "start_datetime",
                tmpTourSession.getString("start_datetime")
            )
            tmpTourSessionEntity.putData(
                "current_datetime",
                tmpTourSession.getString("current_datetime")
            )
            tmpTourSessionEntity.putData(
                "stop_datetime",
                tmpTourSession.getString("stop_datetime")
            )
            tmpTourSessionEntity.putData(
                "progression",
                tmpTourSession.getInt("progression")
            )
            tmpTourSessionEntity.putData(
                "is_finished",
                tmpTourSession.getBoolean("is_finished")
            )
            tmpTourSessionEntity.putData(
                "is_developer",
                tmpTourSession.getBoolean("is_developer")
            )
            tmpTourSessionEntity.putData(
                "start_battery_level",
                tmpTourSession.getInt("start_battery_level")
            )
            tmpTourSessionEntity.putData(
                "current_battery_level",
                tmpTourSession.getInt("current_battery_level")
            )
            // get() is used rather than getInt(), so a JSON null or a value that is not an integer
            // is stored as it stands. A missing key still throws.
            tmpTourSessionEntity.putData(
                "stop_battery_level",
                tmpTourSession.get("stop_battery_level")
            )
            mUserDatabase.tourSessionDao().insert(tmpTourSessionEntity)
        }
    }

    @Throws(JSONException::class)
    private fun refreshUserOrders(json: JSONObject) {
        // If the fragment was detached while sessions were being fetched, orders are skipped.
        // Otherwise requireContext() below would throw.
        if (!isAdded) return

        val jsonObject = CloudServiceHelper.GetUserOrders(
            requireContext(),
            json
        ) ?: return

        val totalObjects = jsonObject.getJSONArray("orders").length()

        if(totalObjects <= 0) {
            return
        }

        for (i in 0 until totalObjects) {
            val tmpOrders = jsonObject.getJSONArray("orders")
                .getJSONObject(i)

            // Orders are deduplicated by id in the same way as sessions, so an order that is
            // already stored keeps its old fields.
            if(mUserDatabase.ordersDao().getById(tmpOrders.getInt("id")) != null) {
                continue
            }

            val tmpOrdersEntity = Orders()

            tmpOrdersEntity.id = tmpOrders.getInt("id")
            tmpOrdersEntity.tour_id = tmpOrders.getInt("tour_id")
            tmpOrdersEntity.datetime = tmpOrders.getString("datetime")
            tmpOrdersEntity.sync_state = true
            tmpOrdersEntity.putData(
                "user_id",
                tmpOrders.getString("user_id")
            )
            tmpOrdersEntity.putData(
                "price",
                tmpOrders.getInt("price")
            )
            tmpOrdersEntity.putData(
                "unlock_method",
                tmpOrders.getString("unlock_method")
            )
            // The count is taken when the order is inserted. For example, if tour 7 has 3 stored
            // sessions, including ones added in this refresh, the value is 3. It is not updated
            // later for an order that is already stored.
            tmpOrdersEntity.putData(
                "session_count",
                mUserDatabase.tourSessionDao().getByTourId(tmpOrders.getInt("tour_id")).size
            )
            tmpOrdersEntity.putData(
                "google_purchase_order_id",
                tmpOrders.getString("google_purchase_order_id")
            )
            tmpOrdersEntity.putData(
                "google_purchase_token",
                tmpOrders.getString("google_purchase_order_id")
            )
            tmpOrdersEntity.putData(
                "google_purchase_sku",
                tmpOrders.getString("google_purchase_order_id")
            )
            mUserDatabase.ordersDao().insert(tmpOrdersEntity)
        }
    }

    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        // The hide in onResume and this show form a pair. The safe call skips both when the
        // activity has no framework action bar.
        requireActivity().actionBar?.show()
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        requireActivity().actionBar?.hide()
    }

    /**
     * Pages are created on demand by position: 0 is the orders list, 1 is the tours list, and any
     * other position gets an empty Fragment.
     */
    class HomeHistoryViewPagerAdapter(fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            // The tab count follows this value through the mediator.
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> HomeHistoryOrdersFragment()
                1 -> HomeHistoryTourFragment()
                else -> Fragment()
            }
        }
    }
}
