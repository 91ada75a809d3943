/*
 * Shows the active tour's history screen: a progress bar that can't be dragged, a quit icon, a
 * help button and a card list of the XP ids the user has passed. onViewCreated reads the
 * progression and the id list from the hosting NavActivity and gives the ids to
 * HistoryRecyclerViewAdapter. For each row the adapter looks up the XP record, its title
 * translation and its cover media in the tour database, then loads the cover from local storage
 * with Picasso. Tapping the bar shows the tour overview in a balloon, and tapping a row opens
 * XPActivity for that id. The action bar is hidden while the fragment is resumed and shown again
 * on stop.
 */
package com.torrarix.legendr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torrarix.legendr.XPActivity.Companion.selectSupportedLang
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect
import com.squareup.picasso.Picasso

import java.io.File

class NavHistoryFragment : Fragment(){

    val LOG by logger()

    /**
     * Built in onViewCreated from the list of passed XP ids.
     */
    private var mAdapter: HistoryRecyclerViewAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.nav_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast gives null when the fragment has no activity, but it throws ClassCastException
        // if the host is some other activity type.
        val navActivity = activity as NavActivity?

        if (!isAdded || navActivity == null) {
            // Everything below uses navActivity, so the fragment stops here and the inflated
            // layout gets no listeners or list.
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }

        requireActivity().title = getString(R.string.menu_nav_history)

        // Quit Tour
        val quit = view.findViewById<View>(R.id.quit_icon)
        quit.setOnClickListener { navActivity.StopActiveTourWithConfirmation() }

        // Tour Help
        val helpButton = view.findViewById<View>(R.id.help_button)
        // Help is started and the nav activity is finished, so leaving help does not come back to
        // this screen.
        helpButton.setOnClickListener { v: View? ->
            startActivity(Intent(navActivity, TourHelpActivity::class.java))
            navActivity.finish()
        }

        val progressBar = view.findViewById<SeekBar>(R.id.seekbar)
        // findViewById returns null when the layout has no seek bar, and then all bar setup is
        // skipped.
        if (progressBar != null) {
            // Setup static completion bar
            progressBar.progress = navActivity.getProgression()
            // Returning true consumes every touch, so the thumb can't be moved. Only ACTION_UP
            // becomes a click, so the click listener fires once per tap.
            progressBar.setOnTouchListener { v: View, event: MotionEvent ->

                when (event.action) {
                    MotionEvent.ACTION_UP -> v.performClick()
                }

                true
            }

            // Needs an active tour with a name and a language, because the !! operators throw
            // otherwise. The overview text is looked up under the tour name in the supported
            // language.
            progressBar.setOnClickListener { v: View ->
                val overview = navActivity.getTourDatabase().translationDao().fetch(
                    navActivity.getActiveTour()?.name!!,
                    selectSupportedLang(navActivity.getActiveTour()?.lang!!)
                )

                val balloon =  Balloon.Builder(navActivity).apply {
                    setAlpha(1.0f)
                    setPadding(16)
                    // A progression of 40 gives "<h1>40%</h1>" followed by the overview text, or
                    // "N/A" when no translation row exists.
                    setText("<h1>"+navActivity.getProgression()+"%</h1>"+(overview?.content?: "N/A"))
                    setTextSize(18f)
                    setTextIsHtml(true)
                    setTextColorResource(R.color.black)
                    setIsVisibleArrow(true)
                    setArrowSize(16)
                    setArrowOrientation(ArrowOrientation.TOP)
                    setArrowTopPadding(5)
                    setArrowColorResource(R.color.white)
                    setElevation(8)
                    setBalloonAnimation(BalloonAnimation.OVERSHOOT)
                    setBackgroundColorResource(R.color.white)
                    setOverlayColorResource(R.color.black_trans_80)
                    setOverlayShape(BalloonOverlayRoundRect(100f, 100f))
                    setOverlayPadding(5f)
                    setIsVisibleOverlay(true)
                    setDismissWhenClicked(true)
                    // With the fragment as lifecycle owner, the balloon is dismissed along with
                    // the fragment and not left over a dead view.
                    setLifecycleOwner(this@NavHistoryFragment)
                }.build()

                balloon.showAlignBottom(progressBar)
                // The balloon closes itself after 2000 ms, or earlier if it is tapped.
                balloon.dismissWithDelay(2000)
            }
        }

        // Fetch XP
        val passedXPList = navActivity.getPassedXPList()

        // History listing
        val recyclerView = view.findViewById<RecyclerView>(R.id.nav_history_xp_listing)
        recyclerView.layoutManager = LinearLayoutManager(navActivity)
        recyclerView.layoutAnimation = AnimationUtils.loadLayoutAnimation(navActivity, R.anim.layout_animation_from_bottom)
        // Row position is the index into the passed id list, in the order NavActivity returns it.
        mAdapter = HistoryRecyclerViewAdapter(navActivity, passedXPList)
        recyclerView.adapter = mAdapter
    }

    override fun onStop() {
        LOG.info("onStop")

        super.onStop()

        activity?.actionBar?.show()
    }

    override fun onResume() {
        LOG.info("onResume")

        super.onResume()

        // Hidden here and shown again in onStop, so the action bar stays hidden only while this
        // fragment is in the foreground.
        activity?.actionBar?.hide()
    }

    /**
     * Inner class, so it can reach the fragment's activity, isAdded and startActivity. It shows
     * one card per XP id.
     */
    inner class HistoryRecyclerViewAdapter(context: Context, data: List<Int>) : RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder>() {
        private val mData: List<Int>
        private val mInflater: LayoutInflater

        // inflates the row layout from xml when needed
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mInflater.inflate(R.layout.xp_card_item, parent, false)
            return ViewHolder(view)
        }

        // binds the XP title and cover to each row
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binding can happen after the fragment is detached. In that case the row keeps
            // whatever it showed last.
            val navActivity = activity as NavActivity?
            if (!isAdded || navActivity == null) {
                return
            }
            // A recycled holder's cover goes back to the placeholder, and its pending load is dropped.
            Picasso.get().load(null as String?).placeholder(R.drawable.destination_placeholder).into(holder.cover)
            // Fetch XP
            val xp = navActivity.getTourDatabase().xpDao().getById(mData[position])
            if (xp != null) {
                // A null language is passed on as an empty string, and selectSupportedLang decides
                // which language is used.
                val supportedLang = selectSupportedLang(xp.lang ?: "")
                // xp.title holds a translation key, with 0 used when it is null. If no translation
                // row is found, the title text is not set.
                val translation = navActivity.getTourDatabase().translationDao().fetch(xp.title?: 0, supportedLang)
                translation?.let { holder.title.text = it.content }

                if (xp.cover != null) {
                    val cover = navActivity.getTourDatabase().mediaDao().fetch(xp.cover?: 0, supportedLang)
                    if (cover != null) {
                        // The cover path is <app dir>/<destination_id>/<filename>. For example,
                        // destination 7 with "a.webp" gives <app dir>/7/a.webp. If the file is
                        // missing, the placeholder stays.
                        val mediaPath = MediaHelper.getAppDirectory(activity!!).absolutePath + "/" + cover.destination_id + "/"
                        val file = File(mediaPath + cover.filename)
                        if (file.exists()) {
                            Picasso.get().load(file).into(holder.cover)
                        }
                    }
                }
            }
        }

        // total number of rows
        override fun getItemCount(): Int {
            return mData.size
        }

        // stores and recycles views as they are scrolled off screen
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            val cover: ImageView
            val title: TextView

            /**
             * Runs once per holder, not on each bind, so this styling carries over when the row is
             * recycled.
             */
            init {
                itemView.setOnClickListener(this)
                cover = itemView.findViewById(R.id.cover)
                title = itemView.findViewById(R.id.title)

                // Add specific coloring
                val labelBGColor = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.gray_dark
                )
                if (labelBGColor != null) {
                    itemView.findViewById<LinearLayout>(R.id.label).backgroundTintList = labelBGColor
                }

                // Add icon
                itemView.findViewById<ImageView>(R.id.label_icon).setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_history
                    )
                )

                // Add some height
                val card = itemView.findViewById<CardView>(R.id.cardview_item)
                if (card != null) {
                    val lp = card.layoutParams
                    // The card is fixed at 200 dp, converted to pixels for the screen density.
                    lp.height = HomeDestinationMapFragment.convertDpToPixel(context, 200F).toInt()
                    card.layoutParams = lp
                }

                // Custom title font for the seineeure variant
                if (BuildConfig.FLAVOR == "seineeure" && context != null) {
                    title.typeface = ResourcesCompat.getFont(requireContext(), R.font.medievalsharp_regular)
                }
            }

            override fun onClick(view: View) {
                // NO_POSITION is returned while the holder is being removed or
                // rebound. Indexing mData with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }
                // The XP id at the clicked position is passed to XPActivity as the "xp_id" extra.
                startActivity(Intent(activity, XPActivity::class.java).putExtra("xp_id", mData[adapterPosition]));
            }
        }

        // data is passed into the constructor
        init {
            // The inflater comes from the context passed in, which is the nav activity.
            mInflater = LayoutInflater.from(context)
            mData = data
        }
    }
}
