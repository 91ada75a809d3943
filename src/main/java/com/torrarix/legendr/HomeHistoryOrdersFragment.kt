/*
 * Shows the user's stored orders as a list of cards, each joined through the tour database to its
 * tour, destination, translated tour name and cover image. One adapter is built in onViewCreated
 * from the orders DAO. onResume swaps in a fresh list, rebinds every row and recomputes the
 * empty-state panel. Rows read mData on every bind and click, so replacing the list and notifying
 * must happen together. A long press in developer mode deletes the order, then calls onResume to
 * reload the list.
 */
package com.torrarix.legendr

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
import com.torrarix.legendr.entities.user.Orders
import com.squareup.picasso.Picasso
import java.util.Locale

class HomeHistoryOrdersFragment : Fragment() {
    /**
     * Lazy because requireContext() throws until the fragment is attached; the first access
     * happens in onViewCreated.
     */
    private val mTourDatabase: TourDatabase by lazy { TourDatabase.getInstance(requireContext()) }
    private val mUserDatabase: UserDatabase by lazy { UserDatabase.getInstance(requireContext()) }
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }
    /**
     * Null until onViewCreated; the safe calls in onResume make a resume without a built adapter
     * do nothing.
     */
    private var mAdapter: HomeHistoryRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.home_history_listing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The query runs on the calling thread, and the list keeps the order the DAO returns.
        mAdapter = HomeHistoryRecyclerViewAdapter(activity, mUserDatabase.ordersDao().getAll())
        recyclerView.adapter = mAdapter

        // Show/hide empty state
        val emptyLayout = view.findViewById<LinearLayout>(R.id.home_history_empty)
        // itemCount is mData.size, so the hint panel shows only when there are no orders.
        emptyLayout?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.home_history_empty_icon)?.setImageDrawable(
            resources.getDrawable(R.drawable.ic_receipt, null)
        )
        view.findViewById<TextView>(R.id.home_history_empty_hint)?.text =
            "Retrouvez ici l'historique de vos commandes."
    }

    override fun onResume() {
        super.onResume()
        // The whole list is replaced, and notifyDataSetChanged rebinds all rows because no
        // per-item change is computed.
        mAdapter?.mData = mUserDatabase.ordersDao().getAll()
        mAdapter?.notifyDataSetChanged()
        view?.findViewById<LinearLayout>(R.id.home_history_empty)
            ?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Inner so rows can reach the fragment's databases, preferences and startActivity.
     */
    inner class HomeHistoryRecyclerViewAdapter(context: Context?, data: List<Orders>) : RecyclerView.Adapter<HomeHistoryRecyclerViewAdapter.ViewHolder>() {
        /**
         * Public var so onResume can assign a new list; notifyDataSetChanged must follow each
         * assignment.
         */
        var mData = data
        private val mInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.tour_card_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val order = mData[position]
            // Holders are recycled, so both texts and the cover are reset first; otherwise an order
            // that returns early below would keep the previous row's text and picture.
            holder.title.text = "N/A"
            holder.additional.text = "N/A"
            // Loading a null path cancels any pending request for this view and shows the
            // placeholder.
            Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)

            // Orders with no tour, or tour id 0, keep the N/A texts and the placeholder.
            if (order.tour_id == null || order.tour_id!! == 0) {
                return
            }

            val tour = mTourDatabase.tourDao().getById(order.tour_id ?: 0)
            if (tour != null) {
                // The supported language, from an empty string when the tour has none, keys both
                // the translation and media lookups below.
                val lang = XPActivity.selectSupportedLang(tour.lang ?: "")

                var destName = "N/A"
                val destination = mTourDatabase.destinationDao().getById(tour.destination_id ?: 0)
                if (destination != null && destination.name != null) {
                    destName = destination.name!!
                }

                val tourName = if (tour.name != null) {
                    // tour.name is a translation key; without a translation in lang, the name
                    // falls back to '#' plus the tour id, so tour 42 shows "#42".
                    mTourDatabase.translationDao().fetch(tour.name ?: 0, lang)?.content ?: "#${order.tour_id}"
                } else {
                    "#${order.tour_id}"
                }

                val sessionCount = order.getData("session_count", 0) as Int

                // The tour's own cover also needs the destination, whose cdn_1 prefixes the file
                // name; if that media row is missing, the placeholder stays and the destination
                // cover is not tried.
                if (tour.cover != null && destination != null) {
                    val media = mTourDatabase.mediaDao().fetch(tour.cover ?: 0, lang)
                    if (media != null) {
                        Picasso.get().load(destination.cdn_1 + media.filename)
                            .placeholder(R.drawable.destination_placeholder)
                            .into(holder.cover)
                    }
                } else if (destination?.cover != null) {
                    Picasso.get().load(destination.cdn_1 + destination.cover)
                        .placeholder(R.drawable.destination_placeholder)
                        .into(holder.cover)
                }

                holder.title.text = String.format(Locale.getDefault(), "%s : %s", destName, tourName)
                // The order object itself is rewritten: 'T' becomes a space and everything from
                // the first '+' is cut, so a later bind of the same object changes nothing;
                // offsets written with '-' or 'Z' stay.
                order.datetime = order.datetime?.replace("T", " ")
                if (order.datetime?.indexOf("+") != -1) order.datetime = order.datetime?.removeRange(order.datetime!!.indexOf("+"), order.datetime!!.length)
                // Uses are shown as the stored count over an infinity sign.
                holder.additional.text = String.format(Locale.getDefault(), "\uD83E\uDDFE Commande #%d\nPayée le %s\nUtilisations : %d/%s", order.id, order.datetime, sessionCount, "\u221E")
            }
        }

        override fun getItemCount() = mData.size

        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
            val title: TextView = itemView.findViewById(R.id.title)
            val additional: TextView = itemView.findViewById(R.id.additional)
            val cover: ImageView = itemView.findViewById(R.id.cover)

            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
                // Order rows reuse the tour card layout, so its clock, time and price fields are
                // hidden.
                additional.visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.tag_clock)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.tour_time)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.tour_price)?.visibility = View.GONE
            }

            override fun onClick(view: View) {
                val order = mData[adapterPosition]
                if (order.tour_id == null || order.tour_id!! == 0) return
                // The tour id is passed as the "tour_id" extra.
                startActivity(Intent(activity, TourActivity::class.java).putExtra("tour_id", order.tour_id))
            }

            override fun onLongClick(view: View): Boolean {
                if (mSP.getBoolean("developer_mode", false)) {
                    mUserDatabase.ordersDao().delete(mData[adapterPosition])
                    Snackbar.make(view, "Order deleted", Snackbar.LENGTH_SHORT).show()
                    // Calling onResume directly reloads the list and the empty panel; returning
                    // true consumes the press, while false outside developer mode leaves it
                    // unhandled.
                    this@HomeHistoryOrdersFragment.onResume()
                    return true
                }
                return false
            }
        }
    }
}
