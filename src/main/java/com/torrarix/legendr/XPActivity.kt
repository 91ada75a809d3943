/*
 * Builds a scrollable page for one experience record taken from the tour database. onCreate parses
 * the record's JSON content array and, in array order, dispatches each entry on its "type" to a
 * handler. Each handler inflates or builds a view and appends it to the vertical linear layout.
 * Handlers turn ids into text and files through the shared fetch helpers, using the language
 * picked by selectSupportedLang. They also share one MediaPlayer, the gallery id list and the quiz
 * answer list, which click listeners later read and change. onDestroy turns the elapsed time and
 * the quiz answers into a session row and starts the sync service, and the companion object
 * collects every media a record refers to.
 */
package com.torrarix.legendr

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import coil.Coil
import coil.request.ImageRequest

import com.github.belvarex.BeforeAfterSlider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.torrarix.legendr.entities.tour.Media
import com.torrarix.legendr.entities.tour.Xp
import com.torrarix.legendr.entities.user.XPSession
import com.torrarix.legendr.network.CloudService
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import dev.shreyaspatil.MaterialDialog.MaterialDialog

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 * State in this class is filled while the handlers run inside onCreate, then read by click
 * listeners and by onDestroy. None of it is saved in the instance state, so a recreated activity
 * builds every widget again and gets a fresh mStartTime and fresh lists.
 */
class XPActivity : FragmentActivity() {

    val LOG: Logger by logger()

    /**
     * Both databases are resolved lazily from the application context; the first access is
     * onCreate's xpDao lookup.
     */
    private val mTourDatabase: TourDatabase by lazy {
        TourDatabase.getInstance(applicationContext)
    }
    private val mUserDatabase: UserDatabase by lazy {
        UserDatabase.getInstance(applicationContext)
    }
    /**
     * Default preferences read here: active_tour_id, has_cardboard, alertsound, developer_mode and
     * device_id.
     */
    private val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

    /**
     * Holds the device language only until onCreate replaces it with selectSupportedLang's choice,
     * which happens before any widget handler runs; every translation and media lookup in this
     * class passes it.
     */
    private var mLanguageCode: String = Locale.getDefault().language
    /**
     * Ends with "/" because every file path below is built as this directory + destination_id +
     * "/" + filename.
     */
    private val mDataDirectory: String by lazy {
        MediaHelper.getAppDirectory(applicationContext).absolutePath + "/"
    }

    /**
     * Set once in onCreate; when the lookup yields null the activity finishes at once, and
     * onDestroy then skips writing a session because of its let on this field.
     */
    private var mXP: Xp? = null

    /**
     * Set only by the 360 image and 360 video handlers, and only after their file was found on
     * disk; it is read once, after all widgets are built, to decide on the cardboard prompt.
     */
    private var mCardboardNeeded = false

    /**
     * Media ids of image widgets whose file exists, in the order those widgets were added. Each
     * image's click listener sends the whole list together with its own position, so the gallery
     * can page through every image on the screen.
     */
    private val mImageMediaList = ArrayList<Int>()

    private val mImageMediaCaptionList = ArrayList<Int>()

    /**
     * Id of the media currently loaded into mMediaPlayer, or 0 when none is loaded. The play
     * handler compares it with its own media id to decide whether to reload the data source or
     * just resume.
     */
    private var mMediaIdPlaying = 0

    /**
     * Shared by all audio widgets. The 360 and video launchers pause it before leaving.
     */
    var mMediaPlayer: MediaPlayer? = null

    /**
     * One entry per quiz widget that declares "answers". Choice taps append to the entry's
     * given_answers, and onDestroy serialises only the entries with at least one given answer.
     */
    private val mQuizAnswers = ArrayList<QuizAnswer>()

    /**
     * Captured when the instance is constructed; it drives the 60 second window for the animated
     * overlay and the total_seconds_spent value in onDestroy.
     */
    private val mStartTime = System.currentTimeMillis()

    /**
     * Private flag, read through isTouchEnabled() and set back to true through enableTouch(); no
     * code in this class ever sets it to false.
     */
    private var isTouchEnabled: Boolean = true

    fun isTouchEnabled(): Boolean {
        return this.isTouchEnabled
    }

    fun enableTouch() {
        isTouchEnabled = true
    }

    /**
     * Order matters here. The language is chosen before the widget loop, mCardboardNeeded is read
     * only after the loop, and the feedback widget and the flavour's next button are appended
     * last, so they end up below the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate")
        super.onCreate(savedInstanceState)
        // The slide-in transition runs only on a fresh start, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        setContentView(R.layout.activity_xp)

        // A missing "xp_id" extra makes this look up id 0.
        mXP = mTourDatabase.xpDao().getById(intent.getIntExtra("xp_id", 0))
        if (mXP == null) {
            LOG.info("current XP is null.")
            Toast.makeText(this,
                "XP not available at the moment.",
                Toast.LENGTH_SHORT).show()
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity. The return keeps the rest of onCreate from touching a null record.
            finishAffinity()
            return
        }

        // Only in this flavour: a custom background and an animated overlay in the bottom-end
        // corner. The overlay fades in at start, fades out when the list is touched or tapped, and
        // fades back in 2.5 s after the finger lifts, but only during the first 60 s.
        if (BuildConfig.FLAVOR == "seineeure") {
            findViewById<View>(R.id.activity_xp).setBackgroundResource(
                R.drawable.custom_background
            )

            val gifImageView = GifImageView(this)
            gifImageView.setImageResource(R.drawable.gervald)
            gifImageView.alpha = 0f
            gifImageView.animate()
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(1000)
                .start()

            // The overlay takes two thirds of the system display in each direction. For example,
            // 1080x2160 px gives 720x1440 px. The bottom margin is -(120 / density) px, so -40 px
            // at density 3.
            val density = Resources.getSystem().displayMetrics.density
            val lp = FrameLayout.LayoutParams(
                (Resources.getSystem().displayMetrics.widthPixels / 1.5).toInt(),
                (Resources.getSystem().displayMetrics.heightPixels / 1.5).toInt()
            )
            lp.gravity = Gravity.BOTTOM or Gravity.END
            lp.bottomMargin = -(120f / density).toInt()

            gifImageView.scaleType = ImageView.ScaleType.FIT_END

            gifImageView.layoutParams = lp
            // A tap fades the overlay out over 300 ms; the listener object passed to the animator
            // receives the fade's callbacks.
            gifImageView.setOnClickListener {
                gifImageView.animate()
                    .alpha(0f)
                    .setStartDelay(0)
                    .setDuration(300)
                    .setListener(GifAnimationListener(this, gifImageView))
                    .start()
            }

            // Created on the thread running onCreate, so the delayed reveal is posted back to the
            // UI thread.
            val mainThreadHandler = Handler()
            // The check uses whole seconds from integer division. If the finger lifts at 58 s, the
            // reveal runs at 60.5 s, elapsed is 60 and the overlay stays hidden; from then on it
            // never comes back.
            val gervaldReveal = Runnable {
                val elapsedSecond = (System.currentTimeMillis() - mStartTime) / 1000
                if (elapsedSecond < 60) {
                    gifImageView.visibility = View.VISIBLE
                    gifImageView.animate()
                        .alpha(1f)
                        .setStartDelay(0)
                        .setDuration(1000)
                        .start()
                }
            }

            // A finger down fades the overlay. A finger up clears anything pending on the handler
            // and schedules one reveal 2500 ms later, so only the last lift counts. Other actions
            // call performClick. Returning false leaves the touch to the scroll view, so scrolling
            // still works.
            findViewById<View>(R.id.xp_vertical_sv).setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        gifImageView.animate()
                            .alpha(0f)
                            .setStartDelay(0)
                            .setDuration(300)
                            .setListener(GifAnimationListener(this, gifImageView))
                            .start()
                    }
                    MotionEvent.ACTION_UP -> {
                        mainThreadHandler.removeCallbacks(gervaldReveal)
                        mainThreadHandler.removeCallbacksAndMessages(null)
                        mainThreadHandler.postDelayed(gervaldReveal, 2500)
                    }
                    else -> {
                        v.performClick()
                    }
                }
                false
            }
            // The overlay is added to the root FrameLayout after the scroll view, so it is drawn
            // on top of the content.
            findViewById<FrameLayout>(R.id.activity_xp).addView(gifImageView)
        }

        // The button is looked up as nullable, and every use below goes through ?. so a layout
        // without it still works.
        val backButton = findViewById<FloatingActionButton?>(R.id.back_button)
        backButton?.setOnClickListener {
            onBackPressed()
        }

        backButton?.alpha = 0f
        backButton?.visibility = View.VISIBLE

        // ViewPropertyAnimator runs this fade by itself after the 2 s delay, even without an
        // explicit start().
        backButton?.animate()
            ?.setStartDelay(2000)
            ?.alpha(1f)
            ?.setDuration(1000)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backButton?.tooltipText = getString(R.string.tips_press_back_for_navigating)
        }

        val scrollView = findViewById<View?>(R.id.xp_vertical_sv)
        // When the list can no longer scroll down, meaning the bottom is reached, the button turns
        // edge-on around Y in 250 ms. At that point its tint switches to colorPrimary, and then it
        // turns back in 250 ms. This fires on every scroll event that arrives while at the bottom.
        scrollView?.viewTreeObserver?.addOnScrollChangedListener {
            if (!scrollView.canScrollVertically(1)) {
                backButton?.animate()
                    ?.rotationY(90f)
                    ?.setStartDelay(0)
                    ?.setInterpolator(LinearInterpolator())
                    ?.setDuration(250)
                    ?.withEndAction {
                        ContextCompat.getColorStateList(this, R.color.colorPrimary)
                            ?.let {
                                backButton.backgroundTintList = it
                            }
                        backButton.animate()
                            .rotationY(0f)
                            .setStartDelay(0)
                            .setInterpolator(LinearInterpolator())
                            .setDuration(250)
                            .start()
                    }
                    ?.start()

            }
        }

        // mXP.lang is a comma-separated list of codes; an absent value passes "", which makes
        // selectSupportedLang return the device language.
        mLanguageCode = selectSupportedLang(mXP?.lang ?: "")

        // A JSONException in any entry, such as a missing "type", ends the loop: widgets before it
        // stay on screen and the rest are skipped. Handlers catch their own optional lookups, so
        // mostly structural errors reach this point.
        try {
            val jsonContent = mXP?.content
            if (jsonContent != null) {
                val widgets = JSONArray(jsonContent)

                val widgetCount = widgets.length()
                if (widgetCount > 0) {
                    for (i in 0 until widgetCount) {
                        val widget = widgets.getJSONObject(i)
                        // "qcm" and "quiz" share one handler; unknown types are shown only in
                        // developer mode, as raw JSON.
                        when (widget.getString("type")) {
                            "cover" -> handleCoverWidget(widget)
                            "text" -> handleTextWidget(widget)
                            "image" -> handleImageWidget(widget)
                            "audio" -> handleAudioWidget(widget)
                            "video" -> handleVideoWidget(widget)
                            "qcm", "quiz" -> handleQuizWidget(widget)
                            "game" -> handleGameWidget(widget)
                            "image360" -> handleImage360Widget(widget)
                            "video360" -> handleVideo360Widget(widget)
                            "image_compare" -> handleImageCompareWidget(widget)
                            else -> handleUnknownWidget(widget)
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val activeTour = mTourDatabase.tourDao().getById(mSP.getInt("active_tour_id", 0))

        // Feedback is offered only on a fresh start, when an active tour id is stored and that
        // tour's show_user_feedback is exactly 1; a null value or any other value skips it.
        if (savedInstanceState == null) {
            if (activeTour != null) {
                if (activeTour.show_user_feedback != null) {
                    if (activeTour.show_user_feedback == 1) {
                        handleFeedbackWidget()
                    }
                }
            }
        }

        // The prompt needs three things: at least one 360 widget with its file on disk, a
        // gyroscope reported by the device, and no stored has_cardboard answer. Since either
        // answer writes that key, the prompt appears at most until the user answers once.
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val hasGyroscope = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        if (mCardboardNeeded && hasGyroscope) {
            if (!mSP.contains("has_cardboard")) {
                cardboardPreferencePopup()
            }
        }

        // Only in this flavour: a full-width button at the end of the list that does the same as
        // back.
        if (BuildConfig.FLAVOR == "seineeure") {
            val nextButton = Button(this)
            nextButton.text = "Passer à l’étape suivante"
            val lp = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            nextButton.setPadding(16, 16, 16, 16)
            nextButton.setTextColor(Color.WHITE)
            nextButton.textSize = 24f
            nextButton.layoutParams = lp
            nextButton.setOnClickListener {
                onBackPressed()
            }
            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(nextButton)
        }
    }

    /**
     * The cover fills exactly one window height, so it is the whole first screen. The arrow
     * scrolls by that same height to reach the next widget. The widget JSON itself is not read;
     * title and image come from the record.
     */
    private fun handleCoverWidget(widget: JSONObject) {
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val windowHeight = size.y

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_cover,
                findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        (view.layoutParams as LinearLayout.LayoutParams).let {
            it.height = windowHeight
            it.setMargins(0, 0, 0, verticalMargin)
            view.layoutParams = it
            view.requestLayout()
        }

        view.findViewById<TextView>(R.id.title).let { titleTextView ->
            val titleId = mXP?.title
            if (titleId != null) {
                // The record's title is a translation id; a missing translation leaves the title
                // empty rather than null.
                titleTextView.text = mTourDatabase.translationDao().fetch(titleId.toInt(), mLanguageCode)?.content ?: ""
            }
        }

        view.findViewById<ImageView?>(R.id.arrow_down)?.setOnClickListener {
            findViewById<ScrollView>(R.id.xp_vertical_sv).smoothScrollTo(0, windowHeight)
        }

        // The image is loaded only when the cover media row exists and its file is on disk;
        // otherwise the view keeps whatever the layout shows.
        if (mXP?.cover != null) {
            view.findViewById<ImageView?>(R.id.cover)?.let { coverImageView ->
                val media = mTourDatabase.mediaDao().fetch(mXP?.cover!!, mLanguageCode)
                if (media != null) {
                    val filePath = mDataDirectory + media.destination_id + "/" + media.filename
                    val file = File(filePath)
                    if (file.exists()) {
                        val context = coverImageView.context
                        val imageLoader = Coil.imageLoader(context)
                        val request = ImageRequest.Builder(context)
                            .data(file)
                            .target(coverImageView)
                            .build()
                        imageLoader.enqueue(request)
                    }
                }
            }
        }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * Title and text are translation ids, and each block is added only when its text resolves to
     * something non-empty. The title is 24 sp bold. The body is 16 sp with 1.28 line spacing and
     * twice the vertical margin below it.
     */
    private fun handleTextWidget(widget: JSONObject) {
        val verticalMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        val horizontalDimen = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

        val title = fetchTranslationTextFromWidget(widget, "title")
        if (title != null && title.isNotEmpty()) {
            val titleTextView = TextView(this)
            titleTextView.text = title
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            titleTextView.setTypeface(titleTextView.typeface, Typeface.BOLD)

            val textViewLayout = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            textViewLayout.setMargins(horizontalDimen, 0, horizontalDimen, 0)
            titleTextView.layoutParams = textViewLayout

            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(titleTextView)
        }

        val text = fetchTranslationTextFromWidget(widget, "text")
        if (text != null && text.isNotEmpty()) {
            val textView = TextView(this)
            textView.text = text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            textView.setLineSpacing(0f, 1.28f)
            textView.setTextColor(Color.BLACK)

            val textViewLayout = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            textViewLayout.setMargins(horizontalDimen, 0, horizontalDimen, verticalMargin * 2)
            textView.layoutParams = textViewLayout

            // Turns the link patterns Linkify detects in the body, such as web addresses, emails
            // and phone numbers, into clickable links.
            Linkify.addLinks(textView, Linkify.ALL)

            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(textView)
        }
    }

    /**
     * Returns without adding anything when the media row or its file is missing, and only then
     * skips setting mCardboardNeeded. The start button pauses shared audio and hands the file path
     * to the panorama activity.
     */
    private fun handleImage360Widget(widget: JSONObject) {
        val media = fetchMediaFromWidget(widget) ?: return

        val filePath = mDataDirectory + media.destination_id + "/" + media.filename
        val file = File(filePath)
        if (!file.exists()) {
            return
        }

        mCardboardNeeded = true

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_image360, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        val imageView = view.findViewById<ImageView?>(R.id.image)
        if (imageView != null) {
            val context = imageView.context
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(file)
                .target(imageView)
                .build()
            imageLoader.enqueue(request)
        }

        view.findViewById<View>(R.id.start).setOnClickListener {
            if (mMediaPlayer?.isPlaying == true) {
                mMediaPlayer?.pause()
            }
            // Launch the Cardboard Activity
            val intent = Intent(this, VrPanoramaActivity::class.java)
            // Uri.parse on a bare path gives a URI with no scheme whose path is the file path.
            intent.setDataAndType(Uri.parse(file.path), "image/*")
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)

        val caption = fetchTranslationTextFromWidget(widget, "caption")
        if (caption != null && caption.isNotEmpty()) {
            val textView = TextView(this)
            textView.text = caption
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC)
            textView.gravity = Gravity.CENTER
            textView.setPadding(0, 0, 0, 32)
            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(textView)
        }
    }

    /**
     * The image view is added before loading starts, so the widget order stays fixed even though
     * Picasso finishes later. The caption and the 32 px spacer are added even when the file is
     * missing.
     */
    private fun handleImageWidget(widget: JSONObject) {
        val media = fetchMediaFromWidget(widget) ?: return
        val mediaKey = media.id

        val caption = fetchTranslationTextFromWidget(widget, "caption")
        val horizontalDimen = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

        val imagePath = mDataDirectory + media.destination_id + "/" + media.filename
        val imageFile = File(imagePath)
        if (imageFile.exists()) {
            val imageView = ImageView(this)
            val imageViewLayout = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            imageViewLayout.setMargins(0, 0, 0, 0)
            imageView.layoutParams = imageViewLayout
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageView.adjustViewBounds = true

            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(imageView)

            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val maxWidth = size.x

            // resize(maxWidth, 0) scales to the screen width and lets the height follow the aspect
            // ratio. Only after a successful load are the side margins applied, so the placeholder
            // spans the full width.
            Picasso.get().load(imageFile)
                .placeholder(R.drawable.destination_placeholder)
                .resize(maxWidth, 0)
                .centerInside()
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        imageViewLayout.setMargins(horizontalDimen, 0, horizontalDimen, 0)
                        imageView.layoutParams = imageViewLayout
                    }

                    override fun onError(e: Exception) {}
                })

            mImageMediaList.add(mediaKey)
            // The position is fixed now, but the list is read when clicked, after all widgets
            // exist. With three image widgets, tapping the second sends all three ids and index 1.
            val mediaPosition = mImageMediaList.size - 1

            imageView.setOnClickListener {
                val intent = Intent(this, PhotoGalleryActivity::class.java)
                intent.putIntegerArrayListExtra("mediaList", mImageMediaList)
                intent.putExtra("index", mediaPosition)
                intent.putExtra("lang", mLanguageCode)
                startActivity(intent)
            }

        } else {
            LOG.warning("handleImageWidget image ${media.filename} does not exists on disk")
        }

        if (caption != null && caption.isNotEmpty()) {
            val textView = TextView(this)
            textView.text = caption
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC)
            textView.gravity = Gravity.CENTER
            textView.setPadding(horizontalDimen, 0, horizontalDimen, 32)
            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(textView)
        }

        val space = Space(this)
        space.minimumHeight = 32
        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(space)
    }

    /**
     * Needs two resolved medias: the first becomes the after image and the second the before
     * image, and any extra ones are ignored. Ids of 0 and missing rows are already dropped, so the
     * count is of resolved rows. File existence is not checked here.
     */
    private fun handleImageCompareWidget(widget: JSONObject) {
        LOG.info("handleImageCompareWidget")

        val medias = fetchMediasFromWidget(widget)

        if (medias.isEmpty() || medias.size < 2)
            return

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_image_compare, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        val slider = view.findViewById<BeforeAfterSlider?>(R.id.slider)
        if (slider != null) {
            // The slider takes images as file: URI strings built from the same directory layout as
            // the other widgets.
            val after = File(mDataDirectory + medias[0].destination_id + "/" + medias[0].filename)
                .toURI().toString()

            slider.setAfterImage(after)

            val before = File(mDataDirectory + medias[1].destination_id + "/" + medias[1].filename)
                .toURI().toString()

            slider.setBeforeImage(before)
        }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * The question, each choice and each answer are translation ids. Choices keep their JSON order
     * unless "shuffle" is true. A choice whose translation is missing is skipped. Without
     * "answers" nothing is recorded, and every tap marks the choice wrong.
     */
    private fun handleQuizWidget(widget: JSONObject) {
        val horizontalDimen = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

        val questionText = fetchTranslationTextFromWidget(widget, "question")
        if (questionText == null || questionText.isEmpty())
            return

        // Reached only after the same getInt succeeded inside fetchTranslationTextFromWidget, so
        // it does not throw here.
        val questionId = widget.getInt("question")

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.xp_widget_qcm,
            findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        view.findViewById<TextView>(R.id.question).text = questionText

        try {
            val givenChoices = ArrayList<Int>()
            if (widget.has("choices")) {
                val choicesArray = widget.getJSONArray("choices")
                val count = choicesArray.length()
                for (i in 0 until count) {
                    givenChoices.add(choicesArray.getInt(i))
                }
            }

            if (widget.has("shuffle") && widget.getBoolean("shuffle"))
                givenChoices.shuffle()

            val answerList = ArrayList<Int>()
            if (widget.has("answers")) {
                val answers = widget.getJSONArray("answers")
                val answerCount = answers.length()
                for (i in 0 until answerCount) {
                    answerList.add(answers.getInt(i))
                }

                mQuizAnswers.add(QuizAnswer(
                    question = questionId,
                    given_answers = ArrayList<Int>(),
                    correct_answers = answerList
                ))
            }

            for (translationid in givenChoices) {
                val widgetItemTranslation = mTourDatabase.translationDao()
                    .fetch(translationid, mLanguageCode)

                if (widgetItemTranslation != null) {
                    // Example: with choices [11, 12, 13] and answers [12], only choice 12 gets the
                    // correct mark, the congratulation view and the sound. The sound plays when
                    // alertsound is on, and it defaults to true.
                    val isCorrectAnswer = answerList.contains(translationid)

                    val widgetItem = inflater.inflate(R.layout.xp_widget_qcm_choice,
                        view.findViewById<ViewGroup>(R.id.qcm_vertical_ll),
                        false)

                    widgetItem.findViewById<TextView>(R.id.choice_text).let { choiceTextView ->
                        choiceTextView.text = widgetItemTranslation.content
                    }

                    widgetItem.setOnClickListener {
                        DeviceUtils.vibrate(this, 50)
                        if (isCorrectAnswer) {
                            if (mSP.getBoolean("alertsound", true)) {
                                try {
                                    val intent = Intent(this, BackgroundSoundService::class.java)
                                    intent.putExtra("sound_id", R.raw.sound_correct_answer)
                                    startService(intent)
                                } catch (e: IllegalStateException) {}
                            }
                            view.findViewById<View>(R.id.qcm_congrats).visibility = View.VISIBLE
                            widgetItem.findViewById<View>(R.id.choice_status_unchecked).visibility = View.GONE
                            widgetItem.findViewById<View>(R.id.choice_status_correct).visibility = View.VISIBLE
                        } else {
                            widgetItem.findViewById<View>(R.id.choice_status_unchecked).visibility = View.GONE
                            widgetItem.findViewById<View>(R.id.choice_status_wrong).visibility = View.VISIBLE
                        }

                        // Every tap appends the id of the fetched translation row, repeats
                        // included, to the first entry whose question matches.
                        mQuizAnswers.firstOrNull { it.question == questionId }?.given_answers?.add(widgetItemTranslation.id)
                    }

                    val widgetItemLayout = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    widgetItemLayout.setMargins(horizontalDimen, 8, horizontalDimen, 8)

                    widgetItem.layoutParams = widgetItemLayout
                    view.findViewById<ViewGroup>(R.id.qcm_vertical_ll).addView(widgetItem)
                }
            }

            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * "autoplay" is optional: getBoolean throws when it is absent, and the flag then stays false.
     * The widget is dropped when the media row or the file is missing.
     */
    private fun handleAudioWidget(widget: JSONObject) {
        var captionTextView: TextView? = null
        val caption = fetchTranslationTextFromWidget(widget, "caption")

        var autoplay = false
        try {
            autoplay = widget.getBoolean("autoplay")
        } catch (e: JSONException) { /* Soft fail */ }

        val media = fetchMediaFromWidget(widget) ?: return
        val mediaKey = media.id

        val filePath = mDataDirectory + media.destination_id + "/" + media.filename
        val audioFile = File(filePath)
        if (!audioFile.exists()) {
            return
        }

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(audioFile.path)
        // Duration is in milliseconds; missing metadata gives 0, so the timer shows 00:00 and the
        // seek bar has a maximum of 0.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
        retriever.release()
        //Duration in millisecond

        val durationHuman = String.format(Locale.getDefault(),
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_audio, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        val play = view.findViewById<ImageView>(R.id.play)
        val pause = view.findViewById<ImageView>(R.id.pause)
        val timing = view.findViewById<TextView>(R.id.timing)
        val seek = view.findViewById<SeekBar>(R.id.seek)
        captionTextView = view.findViewById(R.id.caption)
        if (caption != null  && caption.isNotEmpty()) {
            captionTextView.text = caption
            captionTextView.visibility = View.VISIBLE
        }

        timing.text = String.format("00:00 / %s", durationHuman)
        seek.progress = 0
        seek.max = (duration / 1000).toInt()

        play.visibility = View.VISIBLE
        pause.visibility = View.GONE

        // If any widget's track is playing, that player is stopped and released before a new one
        // is created. A paused track with the same id resumes without reloading. A different id
        // resets and loads this file. On a load error the play button comes back and nothing
        // starts.
        play.setOnClickListener {
            play.visibility = View.GONE
            pause.visibility = View.VISIBLE

            if (mMediaPlayer?.isPlaying == true) {
                mMediaPlayer?.stop()
                mMediaPlayer?.reset()
                mMediaPlayer?.release()

                mMediaPlayer = null
            }

            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayer().apply {
                    setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
            }
            if (mMediaIdPlaying != mediaKey) {
                try {
                    mMediaPlayer?.reset()
                    mMediaPlayer?.setDataSource(this, Uri.fromFile(audioFile))
                    mMediaPlayer?.prepare()
                    mMediaIdPlaying = mediaKey
                } catch (e: IOException) {
                    e.printStackTrace()
                    play.visibility = View.VISIBLE
                    pause.visibility = View.GONE
                    return@setOnClickListener
                }
            }

            mMediaPlayer?.start()

            // Refresh the seek bar and the timing text every second while a player exists
            runOnUiThread(AudioProgressUpdater(this, seek, timing, durationHuman))

            seek.setOnSeekBarChangeListener(AudioSeekListener(this))

            // Completion resets this widget's display, releases the shared player and sets the
            // loaded id back to 0, so the next play loads the file again.
            mMediaPlayer?.setOnCompletionListener {
                timing.text = String.format("00:00 / %s", durationHuman)
                seek.progress = 0
                seek.max = (duration / 1000).toInt()

                play.visibility = View.VISIBLE
                pause.visibility = View.GONE

                mMediaPlayer?.stop()
                mMediaPlayer?.reset()
                mMediaPlayer?.release()

                mMediaPlayer = null

                mMediaIdPlaying = 0
            }
        }

        // Pausing keeps both the player and mMediaIdPlaying, so pressing play on this widget again
        // resumes from the same position.
        pause.setOnClickListener {
            play.visibility = View.VISIBLE
            pause.visibility = View.GONE
            if (mMediaPlayer?.isPlaying == true) {
                mMediaPlayer?.pause()
            }

        }

        // Runs the play handler during onCreate. With several autoplay widgets, each one stops and
        // releases the one before it, so the last one keeps playing.
        if (autoplay) {
            play.performClick()
        }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * The whole widget is skipped when no thumbnail can be made from the file. A tap pauses shared
     * audio and opens the video activity with a file: URI.
     */
    private fun handleVideoWidget(widget: JSONObject) {
        LOG.info("handleVideoWidget")
        val media = fetchMediaFromWidget(widget) ?: return

        val filePath = mDataDirectory + media.destination_id + "/" + media.filename
        val videoFile = File(filePath)
        if (!videoFile.exists()) {
            return
        }
        val caption = fetchTranslationTextFromWidget(widget, "caption")

        val bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.path, MediaStore.Images.Thumbnails.MINI_KIND)
        if (bitmap != null) {
            val thumbnailHeightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                180f,
                resources.displayMetrics
            )
            // Keeps the aspect ratio at a height of 180 dp. For example, at density 3 the height
            // is 540 px, and a 512x384 bitmap becomes 512 / (384 / 540) = 720 px wide.
            val thumbnailWidthPx = bitmap.width / (bitmap.height / thumbnailHeightPx)
            val scaled = Bitmap.createScaledBitmap(bitmap, thumbnailWidthPx.toInt(), thumbnailHeightPx.toInt(), true)

            val view = LayoutInflater.from(this)
                .inflate(R.layout.xp_widget_video, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)
            val videoPreview = view.findViewById<ImageView>(R.id.video_preview)
            videoPreview.setImageBitmap(scaled)
            view.setOnClickListener {
                if (mMediaPlayer?.isPlaying == true) {
                    mMediaPlayer?.pause()
                }
                val intent = Intent(this, VideoActivity::class.java)
                intent.setDataAndType(Uri.fromFile(videoFile), "video/*")
                startActivity(intent)
            }
            if (caption != null && caption.isNotEmpty()) {
                view.findViewById<TextView>(R.id.video_caption_text).text = caption
            } else {
                view.findViewById<View>(R.id.video_caption_icon).visibility = View.GONE
                view.findViewById<View>(R.id.video_caption_text).visibility = View.GONE
            }
            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
        }
    }

    /**
     * The filename is either a web address, recognised by "http", or a zip file stored next to the
     * other media. The file check above runs in both cases.
     */
    private fun handleGameWidget(widget: JSONObject) {
        LOG.info("handleGameWidget")
        val media = fetchMediaFromWidget(widget) ?: return

        val file = File(mDataDirectory + media.destination_id + "/" + media.filename)
        if (!file.exists()) {
            return
        }

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_game, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        view.findViewById<ImageView>(R.id.ic_game).animateInfiniteRotation()

        view.findViewById<View>(R.id.start).setOnClickListener {
            if (media.filename?.contains("http") == true) {
                val intent = Intent(this, GameActivity::class.java)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                startActivity(intent.setData(Uri.parse(media.filename ?: "")))
            } else {
                // For example, "quest.zip" under destination 4 unpacks into ".../4/quest". It is
                // unpacked only while ".../4/quest/index.html" is missing, so later launches reuse
                // the folder.
                val gameDir = File(
                    "${mDataDirectory}${media.destination_id}/${media.filename?.replace(".zip", "")}"
                )
                val gameFile = File("${gameDir.absolutePath}/index.html")
                if (!gameFile.exists()) {
                    file.unzip(gameDir)
                }

                val intent = Intent(this, GameActivity::class.java)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                startActivity(intent.setDataAndType(Uri.fromFile(gameFile), "text/html"))
            }

            // The warning appears after the game activity has already been started, so an offline
            // user still enters it.
            if (media.filename?.contains("http") == true && !DetectConnection.checkInternetConnection(this)) {
                Toast.makeText(
                    this,
                    "Cette expérience nécessite une connection internet active.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * "stereoMode" defaults to "monoscopic" and is passed on to the VR video activity. Like the
     * 360 image, a missing row or file adds nothing and leaves mCardboardNeeded unset.
     */
    private fun handleVideo360Widget(widget: JSONObject) {
        val media = fetchMediaFromWidget(widget) ?: return

        val filePath = mDataDirectory + media.destination_id + "/" + media.filename
        val videoFile = File(filePath)
        if (!videoFile.exists()) {
            return
        }

        mCardboardNeeded = true

        val stereoMode = if (widget.has("stereoMode")) {
            widget.getString("stereoMode")
        } else "monoscopic"

        val view = LayoutInflater.from(this)
            .inflate(R.layout.xp_widget_video360, findViewById<ViewGroup>(R.id.xp_vertical_ll), false)

        val caption = fetchTranslationTextFromWidget(widget, "caption")
        if (caption != null && caption.isNotEmpty()) {
            val captionTextView = view.findViewById<TextView?>(R.id.caption)
            captionTextView?.visibility = View.VISIBLE
            captionTextView?.text = caption
        }

        view.findViewById<View>(R.id.start)
            .setOnClickListener {
                if (mMediaPlayer?.isPlaying == true) {
                    mMediaPlayer?.pause()
                }
                DeviceUtils.vibrate(this, 50)
                // Launch the Cardboard Activity
                val intent = Intent(this, VrVideoActivity::class.java)
                intent.setDataAndType(Uri.parse(videoFile.path), "video/*")
                intent.putExtra("stereoMode", stereoMode)
                startActivity(intent)
            }

        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * Shown only in developer mode, pretty-printed with an indent of 4. If printing throws, the
     * placeholder text is shown instead.
     */
    private fun handleUnknownWidget(widget: JSONObject) {
        if (mSP.getBoolean("developer_mode", false)) {
            val textView = TextView(this)

            var xpText = "widget is null or empty"
            try {
                xpText = widget.toString(4)
            } catch (e: JSONException) {
            }
            textView.text = xpText

            findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(textView)
        }
    }

    /**
     * Skipped in developer mode and when there is no connection. A rating change opens the dialog
     * with the record id and the chosen value. Tapping the invite text opens the same dialog
     * without "rate_value".
     */
    private fun handleFeedbackWidget() {
        if (mSP.getBoolean("developer_mode", false)) {
            return
        }

        if (!DetectConnection.checkInternetConnection(this)) {
            return
        }

        val view = LayoutInflater.from(this)
            .inflate(R.layout.user_feedback_widget,
                findViewById<ViewGroup>(R.id.xp_vertical_ll), false)
        val ratingBar = view.findViewById<RatingBar?>(R.id.rating_bar)
        ratingBar?.setOnRatingBarChangeListener { _, value: Float, fromUser: Boolean ->
            LOG.info("v : $value b : $fromUser")
            val ratingModal = UserFeedbackSubFragment()

            val arguments = Bundle()
            arguments.putInt("xp_id", mXP?.id ?: 0)
            arguments.putFloat("rate_value", value)
            ratingModal.arguments = arguments

            ratingModal.show(supportFragmentManager, "UserFeedbackSubFragment")
        }
        view.findViewById<TextView?>(R.id.rating_invite)?.setOnClickListener {
            val ratingModal = UserFeedbackSubFragment()
            val arguments = Bundle()
            arguments.putInt("xp_id", mXP?.id ?: 0)
            ratingModal.arguments = arguments
            ratingModal.show(supportFragmentManager, "UserFeedbackSubFragment")
        }
        findViewById<LinearLayout>(R.id.xp_vertical_ll).addView(view)
    }

    /**
     * Both buttons store has_cardboard before closing. Cancelling by touching outside or pressing
     * back stores nothing, so the prompt returns on the next screen that meets the conditions in
     * onCreate.
     */
    private fun cardboardPreferencePopup() {
        val cardboardDialog = MaterialDialog.Builder(this)
            .setAnimation(R.raw.cardboard_anim)
            .setTitle(getString(R.string.virtual_reality_available))
            .setMessage(getString(R.string.has_cardboard_pref_msg))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.yes)) { dialogInterface, _ ->
                mSP.edit().putBoolean("has_cardboard", true).apply()
                dialogInterface.dismiss()
            }
            .setNegativeButton(getString(R.string.no)) { dialogInterface, _ ->
                mSP.edit().putBoolean("has_cardboard", false).apply()
                dialogInterface.dismiss()
            }
            .build()

        // Gives the animation a negative bottom padding of 70 dp, converted to pixels.
        cardboardDialog.animationView.setPadding(
            0,
            0,
            0,
            -HomeDestinationMapFragment.convertDpToPixel(this, 70f).toInt()
        )
        cardboardDialog.animationView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        cardboardDialog.show()
    }

    /**
     * Runs on every destroy, including recreation, so each rotation records a session with the
     * time spent so far. A session is written only when the record loaded. The player is released
     * either way, and the base class is called last.
     */
    override fun onDestroy() {
        LOG.info("onDestroy")

        mXP?.let { xpNotNull ->
            val xpSess = XPSession()

            xpSess.xp_id = xpNotNull.id
            xpSess.putData("xp_id", xpNotNull.id ?: 0)

            // The tour fields are set only when the preference key exists. tour_session_id comes
            // from the last tour session stored for that tour, if there is one.
            if (mSP.contains("active_tour_id")) {
                val tourId = mSP.getInt("active_tour_id", 0)
                xpSess.tour_id = tourId
                xpSess.putData("tour_id", tourId)

                val tourSession = mUserDatabase.tourSessionDao().getLastByTourId(tourId)
                if (tourSession != null)
                    xpSess.tour_session_id = tourSession.id
            }
            xpSess.putData("user_id", DeviceUtils.getUserId(this))
            xpSess.putData("device_id", mSP.getString("device_id", "")!!)
            // Whole seconds from integer division: 95400 ms gives 95.
            xpSess.putData("total_seconds_spent", ((System.currentTimeMillis() - mStartTime) / 1000).toInt())
            xpSess.putData("datetime", DeviceUtils.getCurrentDatetime())
            xpSess.putData("is_developer", mSP.getBoolean("developer_mode", false))

            // Only quizzes the user tapped at least once are sent; when there are none, both
            // quiz_data and quiz_correct_answer_count are left out.
            val completedQuiz = mQuizAnswers.filter {
                it.given_answers.isNotEmpty()
            }

            if (completedQuiz.isNotEmpty()) {
                val quizDataJson = Gson().toJson(completedQuiz)
                LOG.info("gson whole structure filtered : $quizDataJson")

                xpSess.putData("quiz_data", quizDataJson)

                //Count correct
                val correctAnswers = completedQuiz.filter {
                    it.given_answers.containsAll(it.correct_answers)
                }
                xpSess.putData("quiz_correct_answer_count", correctAnswers.size)
            }

            xpSess.sync_state = false

            mUserDatabase.xpSessionDao().insert(xpSess)
            // Start the cloud sync service
            try {
                // startService throws IllegalStateException when the app may not start services
                // from its current state; the session row is already stored by then.
                startService(Intent(this, CloudService::class.java))
            } catch (e: IllegalStateException) { e.printStackTrace() }
        }

        if (mMediaPlayer?.isPlaying == true) {
            mMediaPlayer?.stop()
        }
        mMediaPlayer?.release()
        mMediaPlayer = null

        super.onDestroy()
    }

    /**
     * given_answers is appended to in place by the choice listeners; Gson writes the three fields
     * under these property names.
     */
    class QuizAnswer(
        val question: Int,
        val given_answers: ArrayList<Int>,
        val correct_answers: List<Int>
    ) {

        override fun toString(): String {
            return "[question: $question, given_answer: $given_answers, correct_answers: $correct_answers]"
        }
    }

    /**
     * Returns null when "media" is absent, not an integer, or 0; otherwise it returns whatever the
     * media lookup gives for that id and mLanguageCode.
     */
    private fun fetchMediaFromWidget(widget: JSONObject): Media? {
        if (widget.has("media")) {
            try {
                val mediaKey = widget.getInt("media")
                if (mediaKey != 0) {
                    return mTourDatabase.mediaDao().fetch(mediaKey, mLanguageCode)
                }
            } catch (e: JSONException) { /* Soft fail */ }
        }
        return null
    }

    /**
     * A single non-integer entry discards the whole array. Ids of 0 and rows that are not found
     * are dropped, so the result keeps JSON order but may be shorter than the array, and
     * duplicates stay.
     */
    private fun fetchMediasFromWidget(widget: JSONObject): List<Media> {
        val mediaIds = ArrayList<Int>()
        if (widget.has("medias")) {
            try {
                val mediasNode = widget.getJSONArray("medias")
                val mediasCount = mediasNode.length()
                for (i in 0 until mediasCount) {
                    mediaIds.add(mediasNode.getInt(i))
                }
            } catch (e: JSONException) { /* Soft fail */
                return emptyList()
            }
        }

        if (mediaIds.isEmpty()) {
            return emptyList()
        }

        val mediasList = ArrayList<Media>()
        mediaIds.forEach {
            if (it != 0) {
                val media = mTourDatabase.mediaDao().fetch(it, mLanguageCode)
                if (media != null) {
                    mediasList.add(media)
                }
            }
        }

        return mediasList
    }

    /**
     * Returns null when the key is absent, not an integer, 0, or has no translation row; callers
     * treat null and empty text alike.
     */
    private fun fetchTranslationTextFromWidget(widget: JSONObject, key: String): String? {
        var value: String? = null
        if (widget.has(key)) {
            try {
                val translationId = widget.getInt(key)
                if (translationId != 0) {
                    val translation = mTourDatabase.translationDao()
                        .fetch(translationId, mLanguageCode)
                    if (translation != null) {
                        value = translation.content
                    }
                }
            } catch (e: JSONException) { /* Soft fail */ }
        }
        return value
    }

    /**
     * Does not call the base class: it always opens MainActivity and then finishes. The back
     * button, the flavour's next button and onNavigateUp all come through here.
     */
    override fun onBackPressed() {
        LOG.info("onBackPressed")

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The slide-right exit transition is used only while a non-zero active tour id is stored.
     */
    override fun finish() {
        LOG.info("finish")

        if (mSP.getInt("active_tour_id", 0) != 0) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
        super.finish()
    }

    companion object {

        /**
         * Exact comparison with no trimming. Device "fr" with "en,fr" gives "fr". Device "de" with
         * "fr,en" gives "en". Device "de" with "fr,it" gives the first entry, "fr". An empty list
         * gives the device language.
         */
        fun selectSupportedLang(supportedLanguages: String): String {
            val deviceLang = Locale.getDefault().language

            if (supportedLanguages.isEmpty()) {
                return deviceLang
            } else {
                val supportedLangArray = supportedLanguages.split(",".toRegex()).toTypedArray()
                var englishFound = false
                for (entryLang in supportedLangArray) {
                    if (entryLang == deviceLang) {
                        return deviceLang
                    }
                    if (entryLang == "en") {
                        englishFound = true
                    }
                }
                return if (!englishFound) {
                    supportedLangArray[0]
                } else {
                    "en"
                }
            }
        }

        /**
         * Collects the cover, the "media" id of each media-bearing widget and the compare widget's
         * "medias". The LinkedHashSet drops duplicates and keeps first-seen order.
         */
        fun getAllMediasForXpId(db: TourDatabase, xpId: Int): List<Media> {
            // Returns an empty list when the record is not found. Each id is resolved with the
            // language picked from the record's own lang, and ids with no row are dropped.
            val mediaIds = LinkedHashSet<Int>()
            val xp = db.xpDao().getById(xpId)
            if (xp != null) {
                xp.cover?.let { mediaIds.add(it) }
                try {
                    val content = xp.content
                    if (content != null) {
                        val widgets = JSONArray(content)

                        val widgetCount = widgets.length()
                        if (widgetCount > 0) {
                            var subWidget: JSONObject
                            for (i in 0 until widgetCount) {
                                subWidget = widgets.getJSONObject(i)
                                val widgetType = subWidget.getString("type")
                                when (widgetType) {
                                    "game", "audio", "image", "image360", "video", "video360" -> {
                                        if (subWidget.has("media")) {
                                            try {
                                                mediaIds.add(subWidget.getInt("media"))
                                            } catch (e: JSONException) {
                                                DeviceUtils.LOG.warning("Error loading media id with a widget (type: $widgetType) from xp ${xp.id}")
                                            }
                                        }
                                    }
                                    "image_compare" -> subWidget.optJSONArray("medias")?.let { medias ->
                                        for (j in 0 until medias.length()) mediaIds.add(medias.getInt(j))
                                    }
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    DeviceUtils.LOG.warning("There is a JSON error with content from xp ${xp.id}")
                }
            }

            val allMedias = ArrayList<Media>()

            for (mediaId in mediaIds) {
                val media = db.mediaDao().fetch(mediaId, selectSupportedLang(xp?.lang ?: ""))
                if (media != null) {
                    allMedias.add(media)
                }
            }

            return allMedias
        }

    }
}
