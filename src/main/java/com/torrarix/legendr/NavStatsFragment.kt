/*
 * Shows a stats summary of the active tour. It animates a progress bar to the host NavActivity's
 * progression and appends one row for each statistic available: distance, experiences, start time
 * and quiz total. The figures come from NavActivity and from the latest tour and experience
 * sessions in UserDatabase. Rows are added in call order through addInformation. onResume hides
 * the framework action bar and onStop shows it again.
 */
package com.torrarix.legendr

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class NavStatsFragment : Fragment() {

	val LOG by logger()
	private val mSP: SharedPreferences by lazy {
		PreferenceManager.getDefaultSharedPreferences(context);
	}
	/**
	 * Resolved lazily on first use, which is in onViewCreated; requireActivity throws if the
	 * fragment is detached at that moment.
	 */
	private val mUserDatabase: UserDatabase by lazy {
		UserDatabase.getInstance(requireActivity())
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.nav_stats, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The nullable cast only tolerates a missing activity; a host of any other type would
		// throw ClassCastException here.
		val navActivity: NavActivity? = activity as NavActivity?
		if (!isAdded || navActivity == null) {
			LOG.warning("fragment not attached to activity. exiting.")
			return@onViewCreated
		}
		view.findViewById<View>(R.id.quit_icon).setOnClickListener {
			// Stopping goes through NavActivity's confirmation step rather than ending the tour
			// directly.
			navActivity.StopActiveTourWithConfirmation()
		}
		view.findViewById<View>(R.id.help_button).setOnClickListener {
			// Opens the help screen and finishes the host, so the tour screen is not left on the
			// back stack.
			startActivity(Intent(navActivity, TourHelpActivity::class.java))
			navActivity.finish()
		}
		val activeTour = navActivity.getActiveTour()
		val progression = navActivity.getProgression()

		val progressBar = view.findViewById<ProgressBar>(R.id.stats_progress_bar)
		// The target is progression times ten, animated over 3000 ms; for example, progression 45
		// moves the bar to 450.
		ObjectAnimator.ofInt(progressBar, "progress", (progression*10)).setDuration(3000).start()
		val progressionText = view.findViewById<TextView>(R.id.progress_text)
		// The doubled percent sign prints a literal one, so 45 is shown as "45%".
		progressionText.text = java.lang.String.format(Locale.getDefault(), "%d%%", progression)

		// With no active tour the lookup uses id 0; the result may be null, which skips both the
		// start-time and quiz rows.
		val tourSession = mUserDatabase.tourSessionDao().getLastByTourId(activeTour?.id ?: 0)
		var startTimeText = ""
		if (tourSession != null) {
			val format = "yyyy-MM-dd HH:mm:ss"
			try {
				// A missing or malformed start time throws ParseException, which is caught;
				// startTimeText stays empty and the time row is skipped below.
				val date = SimpleDateFormat(format, Locale.getDefault()).parse(tourSession.getData("start_datetime", "") as String?)
				// Only the hour and minute are kept, so a stored 14:05:00 reads as "14h05".
				startTimeText = java.lang.String.format("Vous avez commencé votre balade à %s", SimpleDateFormat("HH'h'mm", Locale.getDefault()).format(date))
			} catch (e: ParseException) {
				e.printStackTrace()
			}
		}


		// The distance row is shown only once some meters have been traveled.
		if(navActivity.getMetersTraveled() > 0){
			addInformation("Distance", navActivity.getMetersTraveled().toString() + "m parcourus",R.drawable.ic_dialog_map)
		}
		// Exactly one experience takes the singular wording; 0 or 3 take the plural.
		addInformation("Experiences", navActivity.getPassedXPList().size.toString() + if(navActivity.getPassedXPList().size == 1 ) " endroit découvert" else" endroits découverts", R.drawable.ic_hiking)

		if (startTimeText.isNotEmpty()) {
			addInformation(getString(R.string.time_management), startTimeText, R.drawable.ic_hourglass)
		}

		if (tourSession != null) {
			// Sum the correct quiz answers over every experience passed so far
			var total = 0;
			for (xpId in navActivity.getPassedXPList()){
				val xpSession = mUserDatabase.xpSessionDao().getLastByXpId(xpId)
				if (xpSession != null) {
					 // getData gives an untyped value; only Int counts are added, and missing or
					 // other-typed values are ignored.
					 val correctAnswers =	xpSession.getData("quiz_correct_answer_count");
					 if (correctAnswers is Int)
					 	total += correctAnswers;
				}
			}
			// The quiz row appears only when at least one answer was correct.
			if (total > 0) {
				addInformation("Quiz", total.toString() + " bonne(s) réponse(s)", R.drawable.ic_quiz)
			}

		}
	}

	/**
	 * Builds one stat row and appends it to the stats layout. A null or empty title or summary
	 * hides that text view, and an icon id of 0 hides the icon. The parent is passed for layout
	 * params only and is not attached during inflation, since addView does that below.
	 */
	private fun addInformation(title: String?, summary: String?, iconDrawable: Int) {
		val row = LayoutInflater.from(requireContext())
			.inflate(R.layout.stat_information_item, view?.findViewById(R.id.stat_informations_layout), false)
		if (title != null && title.isNotEmpty()) {
			row.findViewById<TextView>(R.id.title).text = title
		} else {
			row.findViewById<View>(R.id.title).visibility = View.GONE
		}
		if (summary != null && summary.isNotEmpty()) {
			row.findViewById<TextView>(R.id.summary).text = summary
		} else {
			row.findViewById<View>(R.id.summary).visibility = View.GONE
		}
		if (iconDrawable != 0) {
			row.findViewById<ImageView>(R.id.icon).setImageDrawable(
				ContextCompat.getDrawable(
					requireContext(),
					iconDrawable
				)
			)
		} else {
			row.findViewById<View>(R.id.icon).visibility = View.GONE
		}

		// Context.getColor needs API 23, so older devices keep the icon untinted; the tint is
		// applied even when the icon was hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			row.findViewById<ImageView>(R.id.icon).setColorFilter(
				requireContext().getColor(R.color.black_trans_50),
				PorterDuff.Mode.MULTIPLY
			)
		}

		// If the fragment has no view at this point, the row is dropped without error.
		view?.findViewById<LinearLayout>(R.id.stat_informations_layout)?.addView(row)

	}
	
	override fun onStop() {
		LOG.info("onStop")
		super.onStop()
		// Re-shows the bar hidden in onResume; with no activity or no bar nothing happens.
		activity?.actionBar?.show()
	}

	override fun onResume() {
		LOG.info("onResume")
		super.onResume()
		activity?.actionBar?.hide()
	}
}
