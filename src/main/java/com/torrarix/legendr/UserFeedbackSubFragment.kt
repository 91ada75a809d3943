/*
 * Shows a dialog where the user rates either the whole app or one experience, optionally with a
 * comment, and then sends the feedback or, for a high app rating, opens the Play in-app review
 * flow. The arguments supply xp_id, where 0 or a missing value means the app, and a starting
 * rating. Every change to the rating bar or to the comment text re-runs updateUI, which sets the
 * title and hint and decides whether the comment box, submit button and review button are shown.
 * Submit checks the rating and comment length before passing everything to
 * CloudServiceHelper.Feedback and dismissing.
 */
package com.torrarix.legendr

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.torrarix.legendr.network.CloudServiceHelper

import java.util.logging.Logger

class UserFeedbackSubFragment : DialogFragment() {

    val LOG: Logger by logger()

    /**
     * Lazy, so the context is read at first use (inside the submit handler), when the fragment is
     * attached.
     */
    private val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onStart runs later and replaces this background with null.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(
            R.layout.user_feedback_dialog,
            container,
            false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LOG.info("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        val commentEditText: EditText = view.findViewById(R.id.comment)
        val ratingBar: RatingBar = view.findViewById(R.id.rating_bar)

        val args = arguments
        // experience id. if its 0 than it means that this feedback is for the app itself and not an experience
        val xp_id = args?.getInt("xp_id")
        view.findViewById<Button>(R.id.rate_cancel_button)?.apply {
            setOnClickListener {
                dismiss()
            }
        }
        // Preset rating; a missing key or missing arguments both give 0, the "not rated yet"
        // state.
        ratingBar.rating = (args?.getFloat("rate_value") ?: 0.0f)
        // Applied once before any listener is attached, so the first layout already matches the
        // preset rating.
        updateUI(view, xp_id ?: 0)

        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, _, _ ->
            updateUI(view, xp_id ?: 0)
        }
        view.findViewById<Button>(R.id.rate_submit_button).setOnClickListener {
            context?.also {
                if (ratingBar.rating == 0.0f) {
                    Toast.makeText(activity, R.string.user_feedback_rating_hint, Toast.LENGTH_SHORT).show()
                } else if (ratingBar.rating < 4 && commentEditText.text.length < 3) {
                    Toast.makeText(activity, R.string.user_feedback_enter_comment_hint, Toast.LENGTH_SHORT).show()
                    commentEditText.requestFocus()
                    // Delayed 200 ms on the EditText's own queue so the keyboard request comes
                    // after the focus change has taken effect.
                    commentEditText.postDelayed({
                        val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT)
                    }, 200)
                } else {
                    // The device id comes from default preferences and is an empty string when
                    // never stored.
                    CloudServiceHelper.Feedback(
                        context,
                        mSP.getString("device_id", ""),
                        DeviceUtils.getUserId(requireContext()),
                        xp_id ?: 0,
                        commentEditText.text.toString(),
                        ratingBar.rating
                    )
                    dismiss()
                }
            }
        }

        commentEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Re-running updateUI here keeps the submit button tint in step with the comment
            // length.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                LOG.info("onTextChanged : " + s)
                updateUI(view, xp_id ?: 0)
            }
        })
    }

    /**
     * start a flow that asks the user for a rating of the game or app.
     */
    private fun askForReview() {
        LOG.info("askForReview")
        val manager = ReviewManagerFactory.create(requireContext())
        // Two steps: request a ReviewInfo first, then launch the flow with it. Either path ends by
        // dismissing this dialog.
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                LOG.info("askForReview : request is successful")
                // We got the ReviewInfo object
                val reviewInfo: ReviewInfo = task.result
                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Toast.makeText(activity, R.string.thanks_rating, Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            } else {
                // There was some problem, log or handle the error code.
                LOG.warning("askForReview : error code " + task.exception)
                dismiss()
            }
        }
    }

    /**
     * update the UI based on the rating and the comment of the user feedback.
     *
     * @param xp_id this feedback is for. if 0 then its for the whole app
     */
    private fun updateUI(view: View, xp_id: Int) {

        // Reads the rating from the view rather than taking it as a parameter, so callers only
        // pass the view and xp_id.
        val rating = view.findViewById<RatingBar>(R.id.rating_bar)?.rating ?: 0.0f

        view.findViewById<TextView>(R.id.rate_title)?.apply {
            text = if (rating == 0f) { if (xp_id == 0) getString(R.string.user_feedback_app_invite_rating) else getString(R.string.user_feedback_xp_invite_rating) }
            else if (rating < 4) { getString(R.string.user_feedback_help_us_improve) }
            else { getString(R.string.thanks_good_rating) }
        }

        // comment is enabled when rating is > 0 and its not a good app rating
        view.findViewById<EditText>(R.id.comment)?.apply {
            // Example: app feedback rated 4 hides the comment box, while an experience rated 4
            // shows it.
            visibility = if (rating == 0f || (xp_id == 0 && rating > 3)) View.GONE else View.VISIBLE
        }

        view.findViewById<Button>(R.id.rate_submit_button)?.apply {
            visibility = if (rating == 0f || (xp_id == 0 && rating > 3)) View.GONE else View.VISIBLE
            val commentEditText: EditText = view.findViewById(R.id.comment)
            // For example, an experience rated 3 with a 2-character comment gets a gray submit
            // button, and the button turns colorPrimary once the comment reaches 3 characters. App
            // feedback never has its tint changed here.
            val voidComment: Boolean = commentEditText.text.length < 3 && rating < 4
            if (xp_id != 0) {
                setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), if (voidComment) R.color.gray else R.color.colorPrimary)))
            }
        }

        view.findViewById<TextView>(R.id.rate_hint)?.apply {
            text = getString(if (rating == 0.0f) R.string.user_feedback_rating_hint else R.string.user_feedback_app_review)
            // Visible at rating 0, where it prompts for a rating, and for app ratings above 3,
            // where it uses the review text. Otherwise hidden.
            visibility = if ((rating > 3 && xp_id == 0) || rating == 0.0f) View.VISIBLE  else View.GONE
        }
        view.findViewById<Button>(R.id.rate_review_button)?.apply {
            // Shown only for app feedback rated above 3. The click listener is set again on every
            // updateUI call, each time replacing the previous one.
            visibility = if (xp_id != 0 || rating <= 3) View.GONE else View.VISIBLE
            setOnClickListener {
                askForReview()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog window full width, with its height fitted to the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(null)
    }
}
