/*
 * Shows the tours tagged "stayhome" in a RecyclerView, with tour 70 pinned at the top.
 * onViewCreated loads tours from the tour database, either all of them or only the showable ones
 * depending on the "god_mode" preference, filters them by tag and hands the list to the inner
 * adapter. The adapter fills each card from translation, destination and user session lookups that
 * run on every bind. Its view holder opens TourActivity when tapped and, for one build flavor,
 * logs a select_item analytics event. The lazy database fields call requireContext, so the
 * fragment must be attached when they are first read.
 */
package com.torrarix.legendr

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.ktx.logEvent
import com.squareup.picasso.Picasso
import com.torrarix.legendr.entities.tour.Tour

/**
 * Home page listing the stay home tours.
 */
class HomeListingStayHomeFragment : Fragment() {
    /**
     * The logger is named after this class, resolved through unwrapCompanionClass.
     */
    val LOG by logger()

    /**
     * Lazy, so requireContext runs only on first use. Reading this before the fragment is attached
     * throws.
     */
    private val mUserDatabase: UserDatabase by lazy {
        UserDatabase.getInstance(requireContext())
    }

    private val mTourDatabase: TourDatabase by lazy {
        TourDatabase.getInstance(requireContext())
    }

    /**
     * Read only for the "god_mode" flag in onViewCreated.
     */
    private val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * A new adapter is built each time the view is created. It keeps a reference to the filtered
     * list.
     */
    private var mAdapter: HomeRecyclerViewAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LOG.info("onCreateView")

        // Returning a null view means the fragment has no view, so onViewCreated will not run for
        // it.
        if (activity == null || !isAdded) {
            LOG.warning("onCreateView not attached to any activity")
            return null
        }

        // Inflate our choice fragment
        return inflater.inflate(R.layout.home_listing_stayhome, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Set up the RecyclerView listing the tours.
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)

        // Defines if tablet or phone.
        if (resources.configuration.smallestScreenWidthDp >= 600) {
            // Use Grid layout manager with multiple columns.
            recyclerView.layoutManager = GridLayoutManager(activity, 2)
        } else {
            // Use Grid layout manager with one column.
            recyclerView.layoutManager = GridLayoutManager(activity, 1)
        }

        // The column count comes from smallestScreenWidthDp. A width of 600dp or more gives two
        // columns, so a 720dp tablet lays the cards out in pairs, while a 411dp phone shows one
        // card per row.
        val tours: MutableList<Tour> = mutableListOf()


        // The flag defaults to false when it is absent, so by default only the tours that
        // getAllShowable returns are listed.
        if (mSP.getBoolean("god_mode", false)) {
            tours.addAll(mTourDatabase.tourDao().getAll())
        } else {
            tours.addAll(mTourDatabase.tourDao().getAllShowable())
        }

        // Special case for stay home, we want to display
        // selected tours with the "stayhome" tag and also
        // specific content.
        val filtered_tours: MutableList<Tour> = mutableListOf()

        // First, filter out by tag.
        for (t in tours) {
            // tags is a single string, and contains does a substring match. A value such as
            // "walk;stayhomekids" would also pass this test.
            val tags = t.tags
            if (tags != null) {
                if (tags.contains("stayhome")) {
                    // Tour 70 is skipped here so it does not appear twice when it carries the tag
                    // as well.
                    val tid = t.id

                    // Tour 70 is added separately at the top of the list.
                    if (tid != null && tid == 70) {
                        continue
                    }

                    filtered_tours.add(t)
                }
            }
        }

        // second, add specific content first when available
        val t_gallery = mTourDatabase.tourDao().getById(70)
        // Tour 70 is fetched by id whatever its tag or the god_mode flag. Whenever it exists in
        // the database, it takes position 0 and shifts every other tour down by one.
        if (t_gallery != null) {
            filtered_tours.add(0, t_gallery)
        }

        mAdapter = HomeRecyclerViewAdapter(activity, filtered_tours)
        recyclerView.adapter = mAdapter
    }


    /**
     * RecyclerView adapter to display tours.
     */
    inner class HomeRecyclerViewAdapter(context: Context?, data: MutableList<Tour>) :
            RecyclerView.Adapter<HomeRecyclerViewAdapter.ViewHolder>() {
        /**
         * Positions in onBindViewHolder and onClick index directly into this list.
         */
        private var mData: List<Tour>
        /**
         * Built from the context passed in, which is the hosting activity.
         */
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        init {
            mData = data
        }

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = mInflater.inflate(R.layout.home_destination_listing_card_item,
                    parent, false)
            return ViewHolder(view)
        }

        // binds the data to the textview in each row
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tour = mData[position]


            val name = tour.name
            if (name != null) {
                // name holds a translation id. It is looked up in the tour's language as mapped by
                // XPActivity.selectSupportedLang. If no translation is found, the title is set to
                // null.
                val translation = mTourDatabase.translationDao().fetch(
                        (tour.name ?: 0), XPActivity.selectSupportedLang(tour.lang ?: "")
                )

                holder.title.text = translation?.content
            }

            // Get destination name.
            val destination = mTourDatabase.destinationDao().getById(tour.destination_id
                    ?: 0)
            // A missing destination_id falls back to 0 for the lookup.
            if (destination != null) {
                // Update header and name.
                TourActivity.setHeaderCover(destination, holder.cover)

                holder.subtitle.text = destination.name
            } else {
                // The cover is reset to the placeholder and the subtitle is cleared, so a recycled
                // card does not keep the previous tour's destination.
                Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)
                holder.subtitle.text = null
            }

            // Tags
            var tags = tour.tags?.split(";")

            // Check if done or not.
            holder.label.visibility = View.GONE
            // The label is hidden first because holders are recycled. Any one session marked
            // finished makes it visible again.
            val sessions = mUserDatabase.tourSessionDao().getByTourId(tour.id ?: 0)
            for (s in sessions) {
                // Comparing with true treats a null or non-boolean value as not finished.
                val is_finished = s.getData("is_finished", false) == true

                if (is_finished) {
                    holder.label.visibility = View.VISIBLE
                }
            }

            // Tags
            holder.tags.removeAllViews()

            if (tags != null) {
                // removeAllViews above stops tag views from piling up on recycled cards. The split
                // tags are joined back with ";", which gives the original string.
                TourHelper.addTagsToView(context!!, holder.tags, TextUtils.join(";", tags), 20, R.color.white)
            }
        }

        // total number of rows
        override fun getItemCount(): Int {
            return mData.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val title: TextView = itemView.findViewById(R.id.title)
            val cover: ImageView = itemView.findViewById(R.id.cover)
            val label: LinearLayout = itemView.findViewById(R.id.label)
            /**
             * The label's icon and text are set once, in init. Binding only changes the label's
             * visibility.
             */
            private val label_text: TextView = itemView.findViewById(R.id.label_text)
            private val label_icon: ImageView = itemView.findViewById(R.id.label_icon)
            val subtitle: TextView = itemView.findViewById(R.id.subtitle)
            val tags: LinearLayout = itemView.findViewById(R.id.tags)

            override fun onClick(view: View?) {
                // We need to add recycle view to avoid this.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }

                val tour = mData[adapterPosition]

                // The tour id is passed to TourActivity as the "tour_id" extra.
                startActivity(Intent(activity, TourActivity::class.java)
                        .putExtra("tour_id", tour.id)
                )

                // Firebase special reporting Legendr app
                // implement analytics item_id and item_name by hand
                if (activity is HomeActivity && BuildConfig.FLAVOR == "legendr") {
                    (activity as HomeActivity).firebaseAnalytics.logEvent("select_item") {
                        // These item_list_name and item_id parameters are sent on every tap for
                        // this flavor.
                        param("item_list_name", "stayhome_listing")
                        param("item_id", tour.id.toString())

                        // item_name is left out when the tour has no name id. It falls back to
                        // "name not available" when the translation or its content is missing.
                        if (tour.name != null) {
                            param("item_name", tour.name!!.run {
                                val t = mTourDatabase.translationDao().fetch(
                                        tour.name!!, XPActivity.selectSupportedLang(tour.lang ?: "")
                                )
                                var n = "name not available"
                                if (t != null) {
                                    if (t.content != null) {
                                        n = t.content!!
                                    }
                                }
                                return@run n
                            })
                        }
                    }
                }
            }

            /**
             * Runs once per holder, so the font, text size and label content are fixed when the
             * holder is created, not on each bind.
             */
            init {
                // We might have special fonts.
                if (BuildConfig.FLAVOR == "seineeure") {
                    // context here is the fragment's context, reached through the inner classes.
                    if (context != null) {
                        title.typeface = ResourcesCompat.getFont(context!!, R.font.medievalsharp_regular)
                    }
                }

                // Smaller fonts.
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)

                // Label
                label_icon.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(),
                                R.drawable.ic_checkbox
                        )
                )

                label_text.setText(getString(R.string.tour_finished_message_title))

                // The whole card is clickable, not just the title.
                itemView.setOnClickListener(this)
            }
        }
    }
}
