/*
 * Displays the active tour's progress and discovery count, both read from the TargetActivity host,
 * and wires the quit and help buttons back to that activity. All setup happens in onViewCreated,
 * which returns early when the fragment isn't attached to that activity. The action bar is hidden
 * while the fragment is resumed and shown again when it stops.
 */
package com.torrarix.legendr

import android.animation.ObjectAnimator
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.util.logging.Logger

class TargetStatsFragment : Fragment() {
    val LOG: Logger by logger()
    /**
     * Resolved lazily on first use, so context is read only after attachment.
     */
    private val mSP : SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.target_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as TargetActivity?
        if (!(this.isAdded && activity != null)) {
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }

        val quitActiveTourButton: View = view.findViewById(R.id.quit_icon)
        quitActiveTourButton.setOnClickListener {
            // Quitting goes through the activity's confirmation flow rather than ending the tour
            // directly.
            activity.StopActiveTourWithConfirmation()
        }
        val helpButton: View = view.findViewById(R.id.help_button)
        helpButton.setOnClickListener {
            activity.showHelp()
        }
        val progression = activity.progression
        val progressBar: ProgressBar = view.findViewById(R.id.stats_progress_bar)
        // Animates the bar from its current value to ten times the progression over 3000 ms. A
        // progression of 40 animates to 400, while the text below shows 40%.
        val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progression * 10)
        progressAnimator.duration = 3000
        progressAnimator.start()
        val progressText: TextView = view.findViewById(R.id.progress_text)
        progressText.text = String.format("%d%%", progression)

        // Counts seen targets. Exactly one uses the singular French wording; zero and larger
        // counts use the plural.
        val discoveredSoFar = activity.targets.count { it.seen }
        if (discoveredSoFar == 1) {
            view.findViewById<TextView>(R.id.target_stats_experiences_tv).text = "$discoveredSoFar endroit découvert"
        } else {
            view.findViewById<TextView>(R.id.target_stats_experiences_tv).text = "$discoveredSoFar endroits découverts"
        }
        view.findViewById<TextView>(R.id.target_stats_timing_tv).text = "Ce parcours n'est pas limité dans le temps"
    }

    override fun onStop() {
        LOG.info("onStop")
        super.onStop()
        activity?.actionBar?.show()
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        // The bar is hidden on every resume and restored in onStop, so it stays hidden only while
        // this fragment is in the foreground.
        activity?.actionBar?.hide()
    }
}
