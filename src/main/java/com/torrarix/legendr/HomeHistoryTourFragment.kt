/*
 * Shows the user's tour session history as a list of cards, newest first, with an empty-state
 * panel when there are none. On view creation all sessions are read from the user database, sorted
 * and handed to the inner adapter; onResume re-reads the same list so changes appear when the user
 * comes back. Binding a card looks up the session's tour, destination, cover media and translated
 * title in the tour database and builds a French summary of start date, duration, progression and
 * developer flag. Tapping a card that has a tour opens SummaryActivity with the session id, and in
 * developer mode a long press deletes the session and calls onResume to refresh the list.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.torrarix.legendr.entities.user.TourSession
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class HomeHistoryTourFragment : Fragment() {

    private val LOG by logger()

    /**
     * The databases and preferences are resolved lazily because requireActivity and context are
     * only usable once the fragment is attached.
     */
    private val mUserDatabase : UserDatabase by lazy { UserDatabase.getInstance(requireActivity()) }
    private val mTourDatabase : TourDatabase by lazy { TourDatabase.getInstance(requireActivity()) }
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    private var mAdapter: HomeHistoryRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_history_listing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the adapter
        with (view.findViewById<RecyclerView>(R.id.recycler_view)) {
            layoutManager = LinearLayoutManager(activity)
            // Sorting compares the raw start_datetime strings, so newest-first holds only while
            // every value uses the same fixed-width date-time layout; sessions without a start
            // time sort as empty strings and end up last.
            mAdapter = HomeHistoryRecyclerViewAdapter(activity, mUserDatabase.tourSessionDao().getAll().sortedByDescending { it.getData("start_datetime", "").toString() })
            adapter = mAdapter
        }

        /* Empty view */
        view.findViewById<LinearLayout>(R.id.home_history_empty)?.apply {
            // The empty panel is shown only when the adapter has zero rows; a missing panel in the
            // layout is skipped by the safe call.
            visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        }
        view.findViewById<ImageView>(R.id.home_history_empty_icon)?.apply {
            setImageDrawable(resources.getDrawable(R.drawable.ic_path, null))
        }
        view.findViewById<TextView>(R.id.home_history_empty_hint)?.apply {
            text = "Retrouvez ici l'historique de vos parcours."
        }
    }

    override fun onResume() {
        super.onResume()

        /* Refresh home list */
        mAdapter?.mData = mUserDatabase.tourSessionDao().getAll().sortedByDescending { it.getData("start_datetime", "").toString() }
        mAdapter?.notifyDataSetChanged()

        /* Update empty view */
        view?.findViewById<LinearLayout>(R.id.home_history_empty)?.apply {
            visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        }
    }



    /**
     * mData is a var so onResume and the long-press delete path can replace the whole list in
     * place without creating a new adapter.
     */
    inner class HomeHistoryRecyclerViewAdapter(context: Context?, var mData: List<TourSession>)
        : RecyclerView.Adapter<HomeHistoryRecyclerViewAdapter.ViewHolder>() {

        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.tour_card_item, parent, false)
            return ViewHolder(view)
        }

        // binds the session data to the card in each row
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tourSession = mData[position]

            // Recycled holders keep the previous row's text and cover, so they are reset first. A
            // session without a tour stops here and shows "N/A".
            holder.title.text = "N/A"
            holder.additional.text = "N/A"
            Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)

            if (tourSession.tour_id == null) return

            /* Additional */
            val isFinished = tourSession.getData("is_finished", false) as Boolean
            val isDeveloper = tourSession.getData("is_developer", false) as Boolean

            // The first format parses stored timestamps and the second builds the displayed day;
            // both are created on every bind.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateFormat2 = SimpleDateFormat("dd/MM/yyyy", Locale.US)

            val startDatetimeString = tourSession.getData("start_datetime", "").toString()
            var startDatetime : Date? = null
            val stopDatetimeString = tourSession.getData("stop_datetime", "").toString()
            var stopDatetime : Date? = null
            var dateString = ""

            /* Prepare date strings */

            if (startDatetimeString != "") {
                // A stored value with a T separator and a +offset, such as a time written as
                // T14:05:00+02:00, becomes 14:05:00 after the space swap and truncation, which
                // matches the parse pattern; the offset is dropped rather than applied.
                startDatetime = dateFormat.parse(startDatetimeString.replace("T", " ").let {
                    if (it.indexOf("+") == -1) {
                        it
                    } else {
                        it.removeRange(it.indexOf("+"), it.length)
                    }
                })
                if (startDatetime != null) {
                    dateString = "Commencé le ${dateFormat2.format(startDatetime)}, "
                    // Any of three cases ends the sentence as not finished: the finished flag is
                    // false, the stop time is empty, or it holds the literal text null.
                    if (!isFinished || stopDatetimeString == "" || stopDatetimeString == "null") {
                        dateString += "et non terminé. "
                    } else {
                        stopDatetime = dateFormat.parse(stopDatetimeString.replace("T", " ").let {
                            if (it.indexOf("+") == -1) {
                                it
                            } else {
                                it.removeRange(it.indexOf("+"), it.length)
                            }
                        })
                        if (stopDatetime != null) {
                            // Integer division truncates to whole minutes: a start of 10:00:00 and
                            // a stop of 10:45:30 differ by 2730000 ms, which gives 45 minutes; abs
                            // keeps the count positive if the stop sorts before the start.
                            dateString += "terminé en ${abs((startDatetime.time - stopDatetime.time))/1000/60} minutes. "
                        }
                    }
                }
            }
            /* End prepare */

            holder.additional.text = dateString + "Progression : ${tourSession.getData("progression", 0)}%" +
                if (isDeveloper) {
                    "\nRéalisé en mode développeur."
                } else ""

            // The double-bang cannot fail here because the return above leaves the method when
            // tour_id is null.
            val tour = mTourDatabase.tourDao().getById(tourSession.tour_id!!)

            if (tour != null) {

                // The tour's language is mapped to a supported one and then used for both the
                // cover media and the title translation lookups.
                val lang = XPActivity.selectSupportedLang(tour.lang ?: "")

                /* Destination */
                var destinationString = "N/A"
                // A tour with no destination_id is looked up as id 0; if no destination comes
                // back, the title prefix stays N/A and no cover is loaded.
                val destination = mTourDatabase.destinationDao().getById(tour.destination_id ?: 0)

                if (destination != null) {
                    destinationString = destination.name ?: "N/A"
                }
                /* End destination */

                /* Cover */
                if (tour.cover != null && destination != null) {
                    // A tour with a cover id but no media row in this language keeps the
                    // placeholder and does not fall back to the destination cover.
                    val media = mTourDatabase.mediaDao().fetch(tour.cover!!, lang)

                    if (media != null) {
                        Picasso.get()
                            .load(destination.cdn_1+media.filename)
                            .placeholder(R.drawable.destination_placeholder)
                            .into(holder.cover)
                    }
                } else if (destination != null && destination.cover != null) {
                    // This fallback to the destination's own cover runs only when the tour has no
                    // cover id at all.
                    Picasso.get()
                        .load(destination.cdn_1+destination.cover)
                        .placeholder(R.drawable.destination_placeholder)
                        .into(holder.cover)
                }
                /* End cover */

                /* Title */
                var title : String? = null
                if (tour.name != null) {
                    // If the name has no translation in the chosen language, the title falls back
                    // to the tour id in the form #id.
                    title = mTourDatabase.translationDao().fetch(tour.name!!, lang)?.content ?: "#${tour.id}"
                } else {
                    title = "#${tour.id}"
                }

                // The card title reads destination, a colon, then tour title, for example N/A :
                // #12 when neither lookup succeeds.
                holder.title.text = String.format(Locale.getDefault(),"%s : %s", destinationString, title)

            }
        }

        // total number of rows
        override fun getItemCount(): Int {
            return mData.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
            val title: TextView = itemView.findViewById(R.id.title)
            val additional: TextView = itemView.findViewById(R.id.additional)
            val cover: ImageView = itemView.findViewById(R.id.cover)

            /**
             * The shared card layout also serves other listings, so the clock, time and price
             * blocks are hidden here and the additional line is forced visible.
             */
            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)

                additional.visibility = View.VISIBLE

                /* Hide other information blocks */
                itemView.findViewById<View>(R.id.tag_clock)?.apply {
                    visibility = View.GONE
                }
                itemView.findViewById<View>(R.id.tour_time)?.apply {
                    visibility = View.GONE
                }
                itemView.findViewById<View>(R.id.tour_price)?.apply {
                    visibility = View.GONE
                }
                /* End hide */
            }

            override fun onClick(view: View) {
                // adapterPosition indexes the current mData, so the click resolves to whichever
                // session this holder is bound to at that moment.
                val tourSession = mData[adapterPosition]

                // Sessions without a tour ignore taps, matching the N/A card they show.
                if (tourSession.tour_id != null) {
                    startActivity(
                        Intent(
                            activity,
                            SummaryActivity::class.java
                        ).putExtra("tour_session_id", tourSession.id)
                    )
                }
            }

            override fun onLongClick(view: View): Boolean {
                // Deletion is only allowed when the developer_mode preference is on; otherwise the
                // long press is not handled.
                if (mSP.getBoolean("developer_mode", false)) {
                    mUserDatabase.tourSessionDao().delete(mData[adapterPosition])

                    Snackbar.make(view, "Session removed", Snackbar.LENGTH_SHORT).show()

                    // Calling the fragment's onResume directly reloads the list from the database
                    // and updates the empty panel after the delete.
                    this@HomeHistoryTourFragment.onResume()

                    // Returning true consumes the long press so no click follows it.
                    return true
                }

                return false
            }
        }

    }

}
