/*
 * Runs the experience screen under Robolectric. Before each test, XP 7 is written with one widget
 * per type in its JSON content, along with its media rows, French translations and tour 9 as the
 * active tour. Matching files are created in destination folder 3, with shadow metadata for the
 * audio and video. Each test opens the activity with an xp_id extra and finds a widget in the
 * vertical list by a child view id. It clicks that widget and follows the activity or service it
 * starts through shadowOf. The After hook clears user rows and drops the tour database instance,
 * so each test starts from this data alone.
 */
package com.torrarix.legendr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import android.webkit.WebView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.github.belvarex.BeforeAfterSlider
import com.torrarix.legendr.network.CloudService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** The experience screen as the tour screens open it: an XP in French (the device speaks English) holding each widget type. */
@RunWith(RobolectricTestRunner::class)
class XPActivityTest {
    /**
     * Supplies the server whose recorded xp_session rows the upload test reads back.
     */
    @get:Rule val backOffice = BackOfficeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Folder 3 matches the destination_id of every media row, so the activity finds the files
     * here. It is created on first use.
     */
    private val dir by lazy { File(MediaHelper.getAppDirectory(app), "3").apply { mkdirs() } }

    /**
     * Eleven widgets. Numbers under title, text, caption, question and choices are translation
     * ids, and those under media and medias are media ids. The quiz answer is 112.
     */
    private val content = """[{"type":"cover"}, {"type":"text","title":101,"text":102},
        {"type":"image","media":2,"caption":103}, {"type":"image","media":3},
        {"type":"audio","media":4,"caption":104}, {"type":"video","media":5,"caption":105},
        {"type":"quiz","question":110,"choices":[111,112],"answers":[112]}, {"type":"game","media":6},
        {"type":"image360","media":7}, {"type":"video360","media":8,"stereoMode":"top-bottom"},
        {"type":"image_compare","medias":[2,3]}]"""
    /**
     * Media id i+1 gets files[i], so cover.png is media 1, the XP's cover, and pano.mp4 is media
     * 8.
     */
    private val files = listOf("cover.png", "a.png", "b.png", "track.mp3", "clip.mp4", "game.zip", "pano.png", "pano.mp4")
    /**
     * Translation ids used by the content. 100 is the XP title.
     */
    private val texts = mapOf(100 to "Le pont", 101 to "Histoire", 102 to "Il était une fois", 103 to "La vue",
        104 to "Le conteur", 105 to "Le film", 110 to "Quelle année ?", 111 to "1900", 112 to "1889")

    @Before
    fun data() {
        TestHost.installProviders()
        val db = TourDatabase.getInstance(app).openHelper.writableDatabase
        // The XP's cover 1 and title 100 point to cover.png and Le pont, and its lang list holds
        // fr.
        db.execSQL("INSERT INTO xp (id, cover, content, title, lang) VALUES (?, ?, ?, ?, ?)", arrayOf(7, 1, content, 100, "fr,de"))
        files.forEachIndexed { i, name ->
            db.execSQL("INSERT INTO media (id, lang, filename, destination_id) VALUES (?, 'fr', ?, 3)", arrayOf(i + 1, name))
        }
        texts.forEach { (id, text) -> db.execSQL("INSERT INTO translation (id, lang, content) VALUES (?, 'fr', ?)", arrayOf(id, text)) }
        // Tour 9 has show_user_feedback on and is stored below as the active tour.
        db.execSQL("INSERT INTO tour (id, show_user_feedback) VALUES (?, ?)", arrayOf(9, 1))
        prefs.edit().putInt("active_tour_id", 9).putString("active_tour_mode", "around").putBoolean("firstrun", false).commit()

        // Real PNGs whose widths of 40, 20, 30 and 80 tell them apart. The panorama test checks
        // the 80.
        listOf("cover.png" to 40, "a.png" to 20, "b.png" to 30, "pano.png" to 80).forEach { (name, width) ->
            ImageIO.write(BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", File(dir, name))
        }
        // These files only need to exist. Length and size come from the shadow metadata below.
        listOf("track.mp3", "clip.mp4", "pano.mp4").forEach { File(dir, it).writeBytes(byteArrayOf(1)) }
        // A zip holding index.html, which the game test expects unpacked to game/index.html.
        ZipOutputStream(File(dir, "game.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("index.html")); it.write("<html></html>".toByteArray()); it.closeEntry()
        }
        val track = File(dir, "track.mp3").path
        // 83000 ms is 1:23, the length shown by the timing text and the seek bar. The shadow
        // player is given the same length.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DURATION, "83000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(File(track))), ShadowMediaPlayer.MediaInfo(83000, 0))
        val clip = File(dir, "clip.mp4").path
        // A 64 by 48 video with a frame at 1_000_000 microseconds, one second in, for the
        // thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(clip, 1_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
    }

    @After
    fun clear() {
        UserDatabase.getInstance(app).clearAllTables()
        TourDatabase.getInstance(app).close()
        TourDatabase.destroyInstance()
    }

    /**
     * setup runs the activity to resumed and visible with the given xp_id extra.
     */
    private fun open(xpId: Int = 7) = Robolectric.buildActivity(XPActivity::class.java,
        Intent(app, XPActivity::class.java).putExtra("xp_id", xpId)).setup()

    /**
     * Direct children of xp_vertical_ll, one per rendered widget, in display order.
     */
    private fun XPActivity.widgets(): List<View> {
        val list = findViewById<LinearLayout>(R.id.xp_vertical_ll)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The first widget containing a view with this id. first throws if none does.
     */
    private fun XPActivity.widget(id: Int) = widgets().first { it.findViewById<View>(id) != null }

    /**
     * Pops the next activity started from from and checks its class. It then builds that activity
     * from the same intent, so extras reach it as in the app.
     */
    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component?.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /**
     * Runs main-looper tasks due within the given seconds, advancing the clock. 0 runs only what
     * is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun opensTheWidgetsInOrderAndLeavingStoresAndUploadsTheVisit() {
        val controller = open()
        val xp = controller.get()
        // Index of the first widget holding each marker. The cover, audio, video, quiz, game,
        // panorama image and compare slider must all appear.
        val order = listOf(R.id.cover, R.id.seek, R.id.video_preview, R.id.qcm_vertical_ll, R.id.ic_game, R.id.image,
            R.id.slider).map { id -> xp.widgets().indexOfFirst { it.findViewById<View>(id) != null } }
        // -1 would mean a widget was not rendered, and the sorted check keeps the content's order.
        assertFalse(-1 in order)
        assertEquals(order.sorted(), order)

        // Leaving the screen stores one unsynced XP session for tour 9 and XP 7, then starts
        // CloudService.
        controller.pause().stop().destroy()
        val session = UserDatabase.getInstance(app).xpSessionDao().getBySyncState(false).single()
        assertEquals(9, session.tour_id)
        assertEquals(7, JSONObject(session.json_data!!).getInt("xp_id"))
        val upload = shadowOf(app).nextStartedService
        assertEquals(CloudService::class.java.name, upload.component?.className)
        // The service is run by hand, and waitFor polls until it stops itself after the upload.
        val service = Robolectric.buildService(CloudService::class.java, upload).create().startCommand(0, 1).get()
        TestHost.waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals(7, backOffice.server.records("xp_session").single().asJsonObject["xp_id"].asInt)

        // An xp_id with no row shows a toast and finishes.
        val missing = open(99).get()
        assertEquals("XP not available at the moment.", ShadowToast.getTextOfLatestToast())
        assertTrue(missing.isFinishing)
    }

    @Test
    fun coverTextAndImagesAndTheGalleryInTheExperiencesLanguage() {
        val xp = open().get()
        assertEquals("Le pont", xp.widgets()[0].findViewById<TextView>(R.id.title).text.toString())
        // The text title, the text body and the first image caption are direct TextView children,
        // in content order.
        assertEquals(listOf("Histoire", "Il était une fois", "La vue"),
            xp.widgets().filterIsInstance<TextView>().take(3).map { it.text.toString() })

        // The exact class match leaves out ImageView subclasses, so only the two image widgets
        // remain.
        val images = xp.widgets().filter { it.javaClass == ImageView::class.java }
        assertEquals(2, images.size)
        // Clicking the second image opens the gallery on page 1.
        images[1].performClick()
        val gallery = started(xp, PhotoGalleryActivity::class.java)
        val pager = gallery.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(1, pager.currentItem)
        // Back on page 0 the pager holds both pages, and waitFor retries until both decoded images
        // are set.
        pager.currentItem = 0
        idle()
        assertEquals(2, pager.childCount)
        TestHost.waitFor { idle(1); (0 until 2).all { (pager.getChildAt(it) as ImageView).drawable != null } }
    }

    @Test
    fun audioPlaysPausesSeeksAndShowsItsTimeAndResumesAfterTheVideo() {
        val xp = open().get()
        val audio = xp.widget(R.id.seek)
        val seek = audio.findViewById<SeekBar>(R.id.seek)
        val timing = audio.findViewById<TextView>(R.id.timing)
        // Timing is the position over the 83-second length as mm:ss. The seek bar max counts
        // seconds.
        assertEquals("00:00 / 01:23", timing.text.toString())
        assertEquals("Le conteur", audio.findViewById<TextView>(R.id.caption).text.toString())
        assertEquals(83, seek.max)

        audio.findViewById<View>(R.id.play).performClick()
        // After play, the shadow player emulates the real player's handling of calls made in a
        // wrong state.
        shadowOf(xp.mMediaPlayer).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        // Five seconds puts the bar at 4 or 5, depending on when the update tick lands.
        idle(5)
        assertTrue(seek.progress in 4..5)
        assertEquals("00:0${seek.progress} / 01:23", timing.text.toString())
        // A user drag to 60 seeks the player. Two more seconds give 60 to 62 and timing 01:00 to
        // 01:02.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 60, true)
        idle(2)
        assertTrue(seek.progress in 60..62)
        assertEquals("01:0${seek.progress - 60} / 01:23", timing.text.toString())
        audio.findViewById<View>(R.id.pause).performClick()
        assertFalse(xp.mMediaPlayer!!.isPlaying)
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.play).visibility)

        audio.findViewById<View>(R.id.play).performClick()
        // Opening the video pauses the audio. Pause then play resumes it.
        xp.widget(R.id.video_preview).performClick()
        assertFalse(xp.mMediaPlayer!!.isPlaying)
        audio.findViewById<View>(R.id.pause).performClick()
        audio.findViewById<View>(R.id.play).performClick()
        assertTrue(xp.mMediaPlayer!!.isPlaying)
    }

    @Test
    fun videoShowsItsThumbnailAndPlaysTheFile() {
        val xp = open().get()
        val video = xp.widget(R.id.video_preview)
        val thumbnail = video.findViewById<ImageView>(R.id.video_preview).drawable
        // The thumbnail is scaled to 180 dp high with the 64:48 ratio kept, so its width is height
        // times 4/3, within one pixel.
        val height = (180 * xp.resources.displayMetrics.density).toInt()
        assertEquals(height, thumbnail.intrinsicHeight)
        assertEquals(height * 64.0 / 48, thumbnail.intrinsicWidth.toDouble(), 1.0)
        assertEquals("Le film", video.findViewById<TextView>(R.id.video_caption_text).text.toString())

        video.performClick()
        // VideoActivity's content root is the VideoView itself, and its URI points at clip.mp4 in
        // folder 3.
        val player = started(xp, VideoActivity::class.java).window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as VideoView }
        assertEquals(Uri.fromFile(File(dir, "clip.mp4")).toString(), shadowOf(player).videoURIString)
    }

    @Test
    fun quizFindsTheRightAnswerWithItsSoundAndKeepsTheScore() {
        val controller = open()
        val quiz = controller.get().widget(R.id.qcm_vertical_ll)
        val choices = quiz.findViewById<LinearLayout>(R.id.qcm_vertical_ll)
        assertEquals(listOf("1900", "1889"), (0 until choices.childCount).map {
            choices.getChildAt(it).findViewById<TextView>(R.id.choice_text).text.toString() })

        // The wrong choice 1900 marks itself wrong and starts no service.
        choices.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, choices.getChildAt(0).findViewById<View>(R.id.choice_status_wrong).visibility)
        assertNull(shadowOf(app).nextStartedService)
        // 1889 is the answer, so it shows as correct and the congrats view appears.
        choices.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, choices.getChildAt(1).findViewById<View>(R.id.choice_status_correct).visibility)
        assertEquals(View.VISIBLE, quiz.findViewById<View>(R.id.qcm_congrats).visibility)

        // The correct answer starts BackgroundSoundService with the sound's raw id.
        val sound = shadowOf(app).nextStartedService
        assertEquals(R.raw.sound_correct_answer, sound.getIntExtra("sound_id", 0))
        // Giving the resource a 300 ms length lets the shadow player finish, so one second later
        // the service has stopped itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sound_correct_answer}"),
            ShadowMediaPlayer.MediaInfo(300, 0))
        val service = Robolectric.buildService(BackgroundSoundService::class.java, sound).create().startCommand(0, 1).get()
        idle(1)
        assertTrue(shadowOf(service).isStoppedBySelf)

        controller.pause().stop().destroy()
        // The stored session counts one correct answer and lists both choices given for the first
        // question, 111 then 112.
        val data = JSONObject(UserDatabase.getInstance(app).xpSessionDao().getBySyncState(false).single().json_data!!)
        assertEquals(1, data.getInt("quiz_correct_answer_count"))
        assertEquals("[111,112]", JSONArray(data.getString("quiz_data")).getJSONObject(0).getJSONArray("given_answers").toString())
    }

    @Test
    fun gameUnpacksItsZipAndItsPageFinishesAndVibratesThroughTheBridge() {
        val xp = open().get()
        // Start unpacks game.zip into game/ beside it before opening GameActivity.
        xp.widget(R.id.ic_game).findViewById<View>(R.id.start).performClick()
        assertTrue(File(dir, "game/index.html").exists())
        val game = started(xp, GameActivity::class.java)
        val page = game.findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith(File(dir, "game/index.html").path))

        // The page bridge is registered as Legendr. vibrate passes its milliseconds to the
        // Vibrator, and finish(true) shows a toast and closes the game.
        val bridge = shadowOf(page).getJavascriptInterface("Legendr") as GameActivity.WebAppInterface
        bridge.vibrate(120)
        assertEquals(120L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        bridge.finish(true)
        assertEquals("Bravo !", ShadowToast.getTextOfLatestToast())
        assertTrue(game.isFinishing)
    }

    @Test
    fun panoramasShowTheirMediaAndTheCardboardQuestionIsAskedOnce() {
        // With a gyroscope present, opening the screen asks the cardboard question.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val xp = open().get()
        val question = ShadowDialog.getLatestDialog()
        // The French yes button, found by its text.
        val yes = question.window!!.decorView.touchables.filterIsInstance<Button>().first { it.text.toString() == "oui" }
        yes.performClick()
        assertTrue(prefs.getBoolean("has_cardboard", false))
        // With has_cardboard stored, a second open shows no new dialog.
        open()
        assertEquals(question, ShadowDialog.getLatestDialog())

        // The image360 widget's start opens a viewer showing pano.png, 80 pixels wide.
        xp.widget(R.id.image).findViewById<View>(R.id.start).performClick()
        val panorama = started(xp, VrPanoramaActivity::class.java)
        val image = (panorama.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ImageView).drawable
        assertEquals(80, image.intrinsicWidth)

        // The last widget holding both start and caption is the video360 one. Its intent carries
        // stereoMode from the content.
        xp.widgets().last { it.findViewById<View>(R.id.start) != null && it.findViewById<View>(R.id.caption) != null }
            .findViewById<View>(R.id.start).performClick()
        val next = shadowOf(xp).peekNextStartedActivity()
        assertEquals("top-bottom", next.getStringExtra("stereoMode"))
        val video = started(xp, VrVideoActivity::class.java)
        val player = video.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as VideoView
        assertEquals(Uri.fromFile(File(dir, "pano.mp4")).toString(), shadowOf(player).videoURIString)
    }

    @Test
    fun imageCompareShowsBothImagesOnTheSlider() {
        val xp = open().get()
        val slider = xp.widget(R.id.slider).findViewById<BeforeAfterSlider>(R.id.slider)
        // The slider's ImageView children are the two compare images, media 2 and 3. waitFor polls
        // until both are loaded.
        val images = (0 until slider.childCount).map { slider.getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(2, images.size)
        TestHost.waitFor { images.all { it.drawable != null } }
        assertTrue(images.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun feedbackWidgetOpensTheRatingDialogForThisExperience() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given internet capability before the screen opens.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val xp = open().get()
        // A rating of 4 opens UserFeedbackSubFragment carrying this xp_id and the rate once the
        // looper idles.
        xp.widget(R.id.rating_bar).findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        idle()
        val dialog = xp.supportFragmentManager.findFragmentByTag("UserFeedbackSubFragment")!!
        assertEquals(7, dialog.requireArguments().getInt("xp_id"))
        assertEquals(4f, dialog.requireArguments().getFloat("rate_value"))
    }

    @Test
    fun backReturnsIntoTheRunningTour() {
        val xp = open().get()
        // Back finishes the screen and starts MainActivity, which goes through HomeActivity to
        // TargetActivity for the running tour.
        xp.findViewById<View>(R.id.back_button).performClick()
        assertTrue(xp.isFinishing)
        val main = started(xp, MainActivity::class.java)
        val home = started(main, HomeActivity::class.java)
        assertEquals(TargetActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun downloadListHoldsEveryWidgetsMediaInTheExperiencesLanguage() {
        val db = TourDatabase.getInstance(app)
        // XP 8 holds only an image compare, so its list is media 2 and 3.
        db.openHelper.writableDatabase.execSQL("INSERT INTO xp (id, content, lang) VALUES (?, ?, ?)",
            arrayOf(8, """[{"type":"image_compare","medias":[2,3]}]""", "fr"))
        // XP 7 needs every media row from 1 to 8, its cover included, in id order.
        assertEquals((1..8).toList(), XPActivity.getAllMediasForXpId(db, 7).map { it.id })
        assertEquals(listOf(2, 3), XPActivity.getAllMediasForXpId(db, 8).map { it.id })
    }
}
