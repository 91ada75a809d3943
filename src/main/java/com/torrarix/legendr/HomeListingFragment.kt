/*
 * Hosts a swipeable pager of home pages under a tab strip and hides the activity's framework
 * action bar while resumed, showing it again on stop. The pager adapter creates one fragment per
 * position, and a TabLayoutMediator labels each tab with text and an icon chosen by the same
 * position index.
 */
package com.torrarix.legendr

import android.app.ActionBar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.logging.Logger

/**
 * Home activity fragment.
 */
class HomeListingFragment : Fragment() {

    val LOG: Logger by logger()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // FragmentStateAdapter built from the activity keeps the page fragments in the activity's
        // fragment manager and lifecycle, not this fragment's.
        HomeListingViewPagerAdapter(requireActivity()).also { adapter ->

            val tabLayout = view.findViewById<TabLayout>(R.id.home_tablayout)

            view.findViewById<ViewPager2>(R.id.home_viewpager).apply {
                this.adapter = adapter

            }.also {
                // The mediator creates one tab per adapter item and keeps tab selection and pager
                // position in sync only after attach() is called.
                TabLayoutMediator(tabLayout, it) { tab, position ->
                    when (position) {
                        0 -> {
                            tab.text = getString(R.string.on_site_label)
                            tab.setIcon(R.drawable.ic_map_pin)
                        }
                        1 -> {
                            tab.text = getString(R.string.stay_home_label)
                            tab.setIcon(R.drawable.ic_house_with_heart)
                        }
                        2 -> {
                            tab.text = getString(android.R.string.search_go)
                            tab.setIcon(R.drawable.ic_search)
                        }
                    }
                }.attach()
            }


        }
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        // Remove actionbar
        requireActivity().actionBar?.hide()
    }

    /**
     * Showing the action bar in onStop undoes the hide done in onResume when this fragment leaves
     * the screen.
     */
    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        // Set actionbar back
        requireActivity().actionBar?.show()
    }

    class HomeListingViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            // The pager shows as many pages, and the mediator creates as many tabs, as this count.
            return 2
        }

        /**
         * Any position without a listed page gets an empty plain Fragment.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> HomeDestinationListingFragment()
                1 -> HomeListingStayHomeFragment()
                2 -> HomeListingSearchFragment()
                else -> Fragment()
            }
        }

    }
}
