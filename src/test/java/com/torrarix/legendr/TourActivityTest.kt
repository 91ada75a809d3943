/*
 * Robolectric tests of TourActivity, the page of one tour, covering its display, its unlock paths,
 * the media download and the start of a guide or hunt. Each test writes tour-database rows through
 * row(), places files and codes in the BackOfficeRule server's data folder, opens the activity
 * with a tour_id extra and checks texts, started intents, orders and sessions in the user
 * database, and downloaded files. tour() lays down destination 3 and tour 30 with columns a test
 * can override, and hunt() turns it into a bought "around" tour whose experience lists media to
 * download. Asynchronous work is awaited with TestHost.waitFor, which runs the main looper until
 * the expected state appears.
 */
package com.torrarix.legendr

import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torrarix.legendr.entities.user.Orders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Writes one row into the tour database, replacing a row with the same key. */
internal fun row(table: String, vararg values: Pair<String, Any>) {
    // Int values are stored as integers and every other value as its toString, e.g. the price
    // "4.5" stays text. Because a conflict replaces the whole row, a second row() for the same id
    // drops any columns it does not repeat.
    TourDatabase.getInstance(RuntimeEnvironment.getApplication()).openHelper.writableDatabase.insert(table, SQLiteDatabase.CONFLICT_REPLACE,
        ContentValues().apply { values.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) } })
}

/**
 * Each test starts with empty user tables and a reopened tour database, as clear() leaves them.
 */
@RunWith(RobolectricTestRunner::class)
class TourActivityTest {
    @get:Rule val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val users = UserDatabase.getInstance(context)
    /**
     * A getter rather than a value: the server's port is known only after the rule has started it.
     */
    private val cdn get() = "http://127.0.0.1:${backOffice.server.port()}/data/3/"

    @Before
    fun host() = TestHost.installProviders()

    @After
    fun clear() {
        // Closing the tour database before dropping its instance means the next test's getInstance
        // opens a fresh one.
        users.clearAllTables()
        TourDatabase.getInstance(context).close()
        TourDatabase.destroyInstance()
    }

    /** Destination 3 and its tour 30 as the tour database holds them; [tour] overrides the tour's columns. */
    private fun tour(vararg tour: Pair<String, Any>) {
        // cdn_1 points at the test server, so covers and media are fetched from the data folder.
        row("destination", "id" to 3, "name_EN" to "Rouen", "show" to 1, "cdn_1" to cdn, "cover" to "town.png")
        row("translation", "id" to 300, "lang" to "en", "content" to "The old town")
        row("translation", "id" to 301, "lang" to "en", "content" to "Walk along the river.")
        row("location", "id" to 50, "address" to "1 Place du Marché", "latitude" to "49.44", "longitude" to "1.09")
        row("nav", "id" to 40, "tour_id" to 30)
        // Time 90 minutes is shown as "01h30", price "4.5" as "4.5€", and the two tags each get a
        // chip; the overrides in [tour] come after the defaults, so a repeated key such as "mode"
        // replaces them.
        row("tour", "id" to 30, "name" to 300, "description" to 301, "lang" to "en", "time" to 90, "price" to "4.5",
            "tags" to "family;hiking", "mode" to "guide", "nav_id" to 40, "location_id" to 50, "show" to 1,
            "unlock_methods" to "payment", "destination_id" to 3, *tour)
    }

    /**
     * The server answers requests under /data/3/ from this folder, which the cdn URL names.
     */
    private fun cdnFile(name: String, bytes: ByteArray) =
        File(backOffice.dataDir, "cdn/data/3/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * The width, e.g. 7 or 9, is what tells the tests which picture ended up in an ImageView.
     */
    private fun png(width: Int) = java.io.ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private fun open(id: Int = 30) =
        Robolectric.buildActivity(TourActivity::class.java, Intent(context, TourActivity::class.java).putExtra("tour_id", id)).setup().get()

    /**
     * An order row for tour 30 is what makes the tour count as bought.
     */
    private fun order(tourId: Int = 30) = users.ordersDao().insert(Orders().apply { tour_id = tourId; destination_id = 3; putData("unlock_method", "code") })

    private fun TourActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Flattens each information row into its visible title and value texts, skipping hidden ones.
     */
    private fun TourActivity.informations() = findViewById<android.view.ViewGroup>(R.id.tour_informations_layout).let { layout ->
        (0 until layout.childCount).map { layout.getChildAt(it) }.flatMap { item ->
            listOf(R.id.title, R.id.value).map { item.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
    }

    @Test
    fun tourPageShowsTheTourAndABoughtTourOffersItsStart() {
        // Cover 60 refers to a media row, so the tour's own cover replaces the destination's.
        tour("cover" to 60)
        row("media", "id" to 60, "lang" to "en", "filename" to "cover.png")
        cdnFile("cover.png", png(7))
        order()

        val tour = open()
        assertEquals("Rouen", tour.text(R.id.destination_name))
        assertEquals("The old town", tour.text(R.id.destination_tour_name))
        assertEquals("Walk along the river.", tour.text(R.id.tour_description))
        assertEquals(2, tour.findViewById<android.view.ViewGroup>(R.id.tags).childCount)
        val infos = tour.informations()
        assertTrue(infos.toString(), infos.containsAll(listOf("01h30", "4.5€", context.getString(R.string.tag_family), context.getString(R.string.tag_hiking))))
        assertEquals("1 Place du Marché", tour.text(R.id.tour_start_address))
        tour.findViewById<View>(R.id.tour_start_address_icon).performClick()
        // The start-address icon starts navigation to location 50's coordinates.
        assertEquals("google.navigation:q=49.44,1.09", shadowOf(tour).nextStartedActivity.data.toString())
        // A bought tour offers Start.
        assertEquals(context.getString(R.string.start), tour.text(R.id.button_action))

        val cover = tour.findViewById<ImageView>(R.id.tour_cover)
        // The loaded bitmap's width of 7 proves the picture came from cover.png on the CDN.
        TestHost.waitFor { (cover.drawable as? BitmapDrawable)?.bitmap?.width == 7 }
    }

    @Test
    fun paymentInTheAppRunsTheBillingLibraryAndTheTourStaysLocked() {
        tour()
        val tour = open()
        val get = tour.text(R.id.button_action)
        assertEquals(context.getString(R.string.unlock_tour), get)
        tour.findViewById<View>(R.id.button_action).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Under test no purchase completes: no order is written, the button keeps its text and the
        // activity stays open.
        assertEquals(null, users.ordersDao().getOrderByTourId(30))
        assertEquals(get, tour.text(R.id.button_action))
        assertEquals(false, tour.isFinishing)
    }

    @Test
    fun codeGoesToTheBackOfficeAndAnAcceptedOneUnlocks() {
        tour("unlock_methods" to "code")
        // The server accepts code ABCDE for tour 30 of destination 3.
        File(backOffice.dataDir, "codes.json").writeText("""{"ABCDE": [{"tour_id": 30, "destination_id": 3, "price": 0}]}""")
        val tour = open()
        fun enter(code: String, answer: String) {
            tour.findViewById<View>(R.id.button_action).performClick()
            val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as android.widget.EditText).setText(code)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Validation goes over the network, so the test waits for the toast that reports the
            // answer.
            TestHost.waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == answer }
        }
        enter("zzzzz", "Code inconnu")
        assertEquals(null, users.ordersDao().getOrderByTourId(30))
        // Lower case is accepted for ABCDE; the accepted code writes an order whose unlock_method
        // is "code".
        enter("abcde", "Code accepté")
        assertEquals("code", users.ordersDao().getOrderByTourId(30)!!.getData("unlock_method", ""))
        // A freshly opened page now offers Start.
        assertEquals(context.getString(R.string.start), open().text(R.id.button_action))
    }

    /** Tour 30 asks to be unlocked at its location; the beacon library then ranges [uuid], as a scan near that beacon would. */
    private fun rangeAtTheLocation(uuid: String): TourActivity {
        tour("unlock_methods" to "location")
        // Replacing row 50 gives the location a beacon UUID and drops its coordinates.
        row("location", "id" to 50, "address" to "1 Place du Marché", "beacon_uuid" to "2f234454cf6d4a0fadf2f4911ba9ffa6")
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The device has Bluetooth LE, and the system binds the library's scanning service when asked
        shadowOf(context.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true)
        val scanner = Robolectric.buildService(org.altbeacon.beacon.service.BeaconService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(
            android.content.ComponentName(context, org.altbeacon.beacon.service.BeaconService::class.java), scanner.onBind(Intent()))
        val tour = open()
        tour.findViewById<View>(R.id.button_action).performClick()
        // Confirms the dialog that the unlock button opens, which starts listening for beacons.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.frame_info_listening_beacon).visibility)

        val manager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(context)
        val beacon = org.altbeacon.beacon.Beacon.Builder().setId1(uuid).setId2("1").setId3("2").build()
        // Exactly one region must be under ranging at this point.
        val region = manager.rangedRegions.single()
        // Iterates over a copy, so notifiers added or removed during a callback do not disturb the
        // loop.
        manager.rangingNotifiers.toList().forEach { it.didRangeBeaconsInRegion(listOf(beacon), region) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return tour
    }

    @Test
    fun atTheLocationABeaconOfTheTourUnlocksIt() {
        // The dashed form of location 50's stored UUID matches it, and the tour is unlocked with
        // method "location".
        rangeAtTheLocation("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
        assertEquals("location", users.ordersDao().getOrderByTourId(30)!!.getData("unlock_method", ""))
    }

    @Test
    fun aBeaconOfAnotherTourUnlocksThatOneAndOpensIt() {
        // A second location and tour 31 share nav 40 and unlock by another beacon.
        row("location", "id" to 51, "beacon_uuid" to "00112233445566778899aabbccddeeff")
        row("tour", "id" to 31, "mode" to "guide", "nav_id" to 40, "location_id" to 51, "destination_id" to 3, "unlock_methods" to "location")
        val tour = rangeAtTheLocation("00112233-4455-6677-8899-aabbccddeeff")
        assertEquals("Error. Another tour has been unlocked.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, users.ordersDao().getOrderByTourId(30))
        assertEquals("location", users.ordersDao().getOrderByTourId(31)!!.getData("unlock_method", ""))
        // The activity switches to the other tour, replacing its intent's tour_id with 31.
        assertEquals(31, tour.intent.getIntExtra("tour_id", 0))
    }

    @Test
    fun coverFallsBackToTheNextCdn() {
        tour()
        // cdn_1 points at a folder with no files, so the cover must come from cdn_2.
        row("destination", "id" to 3, "name_EN" to "Rouen", "cdn_1" to cdn.replace("/3/", "/down/"), "cdn_2" to cdn, "cover" to "town.png")
        cdnFile("town.png", png(9))
        val cover = open().findViewById<ImageView>(R.id.tour_cover)
        // Picasso retries a failed load after a delay: the clock runs on
        TestHost.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); (cover.drawable as? BitmapDrawable)?.bitmap?.width == 9 }
    }

    /** Tour 30 as a bought hunt whose one experience shows the media [files]. */
    private fun hunt(vararg files: String) {
        // Mode "around" makes tour 30 a hunt with target 80 and experience 70.
        tour("mode" to "around")
        row("target", "id" to 80, "hunt_id" to 30, "xp_id" to 70)
        // Builds one image entry per file, e.g. ("a.png", "b.mp3") gives [{"type": "image",
        // "media": 71},{"type": "image", "media": 72}].
        row("xp", "id" to 70, "content" to files.indices.joinToString(",", "[", "]") { """{"type": "image", "media": ${71 + it}}""" })
        // Media ids line up with the entries: file i gets id 71 + i.
        files.forEachIndexed { i, name -> row("media", "id" to 71 + i, "lang" to "en", "filename" to name) }
        order()
    }

    @Test
    fun downloadFetchesTheMediaFromTheCdnsUnpacksZipsThenOffersTheStart() {
        hunt("a.png", "b.mp3", "game.zip")
        // Replacing destination 3 keeps cdn_1 on /3/, where no file is written, and adds cdn_2 on
        // /3b/.
        row("destination", "id" to 3, "name_EN" to "Rouen", "cdn_1" to cdn, "cdn_2" to cdn.replace("/3/", "/3b/"))
        // The files are on cdn_2 alone: those asked of cdn_1 are retried on the next CDN
        fun cdn2(name: String, bytes: ByteArray) = File(backOffice.dataDir, "cdn/data/3b/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        cdn2("a.png", png(3))
        cdn2("game.zip", java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry("index.html")); it.write("<p>game</p>".toByteArray()) }
        }.toByteArray())
        // 300000 zero bytes, checked by size after the download.
        cdn2("b.mp3", ByteArray(300_000))
        // The download writes to storage, so these permissions are granted first.
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val tour = open()
        // A bought hunt whose media are missing offers Download first.
        assertEquals(context.getString(R.string.download), tour.text(R.id.button_action))
        tour.findViewById<View>(R.id.button_action).performClick()
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.download_progress_layout).visibility)
        TestHost.waitFor { tour.text(R.id.button_action) == context.getString(R.string.start) }
        // Progress is shown as done over total.
        assertTrue(tour.text(R.id.tv_progress).matches(Regex("\\d+ / \\d+")))
        val folder = File(MediaHelper.getAppDirectory(context), "3")
        assertEquals(300_000L, File(folder, "b.mp3").length())
        // The zip is unpacked into a folder named after it, without its extension.
        assertEquals("<p>game</p>", File(folder, "game/index.html").readText())
        assertEquals(View.GONE, tour.findViewById<View>(R.id.download_progress_layout).visibility)
    }

    @Test
    fun startOpensTheGuideOrTheHuntAndTheHomeScreenResumesIt() {
        tour()
        order()
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        val guide = open()
        guide.findViewById<View>(R.id.button_action).performClick()
        // Starting a guide opens NavActivity, stores tour 30 and its nav 40 as active, records a
        // guide session, counts the session on the order and finishes the page.
        assertEquals(NavActivity::class.java.name, shadowOf(guide).nextStartedActivity.component?.className)
        assertEquals(30, prefs.getInt("active_tour_id", 0))
        assertEquals(40, prefs.getInt("current_nav_id", 0))
        assertEquals("guide", users.tourSessionDao().getLastByTourId(30)!!.getData("mode", ""))
        assertEquals(1, users.ordersDao().getOrderByTourId(30)!!.getData("session_count", 0))
        assertTrue(guide.isFinishing)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // HomeActivity resumes the active guide by starting NavActivity again.
        assertEquals(NavActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        row("tour", "id" to 31, "mode" to "around", "destination_id" to 3, "unlock_methods" to "free")
        // Replacing target 80 moves it to hunt 31, a free tour that needs no order.
        row("target", "id" to 80, "hunt_id" to 31, "xp_id" to 70)
        val hunt = open(31)
        hunt.findViewById<View>(R.id.button_action).performClick()
        assertEquals(TargetActivity::class.java.name, shadowOf(hunt).nextStartedActivity.component?.className)
        // Starting a hunt opens TargetActivity and stores "around" as the active mode.
        assertEquals("around", prefs.getString("active_tour_mode", ""))
    }

    @Test
    fun aGuideWithoutItsFirstStepIsComingSoon() {
        tour()
        // Tour 32 has an empty mode and no nav_id, so it has no first step to open.
        row("tour", "id" to 32, "mode" to "", "destination_id" to 3, "unlock_methods" to "free")
        val tour = open(32)
        assertEquals(View.GONE, tour.findViewById<View>(R.id.button_action).visibility)
        assertEquals(context.getString(R.string.coming_soon), tour.text(R.id.wait_text))
    }

    @Test
    fun storageGrantedInTheDialogStartsTheDownloadEvenWithLocationRefused() {
        hunt("a.png")
        cdnFile("a.png", png(3))
        val tour = open()
        tour.findViewById<View>(R.id.button_action).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
            .findViewById<View>(context.resources.getIdentifier("button_positive", "id", context.packageName)).performClick()
        val asked = shadowOf(tour).lastRequestedPermission
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Answers the last permission request with location denied and all the others granted; the
        // download must start anyway.
        tour.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map {
            if (it == android.Manifest.permission.ACCESS_FINE_LOCATION) android.content.pm.PackageManager.PERMISSION_DENIED else android.content.pm.PackageManager.PERMISSION_GRANTED
        }.toIntArray())
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.download_progress_layout).visibility)
        TestHost.waitFor { tour.text(R.id.button_action) == context.getString(R.string.start) }
    }

    @Test
    fun anUnreachableCdnEndsTheDownloadAfterTheAllowedErrors() {
        hunt("a.png", "b.png", "c.png")
        // Every request to this loopback address fails, so each file counts as an error.
        row("destination", "id" to 3, "name_EN" to "Rouen", "cdn_1" to "http://127.0.0.1:9/data/3/")
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val tour = open()
        tour.findViewById<View>(R.id.button_action).performClick()
        // The button comes back once the download gives up.
        TestHost.waitFor { tour.findViewById<View>(R.id.button_action).visibility == View.VISIBLE }
        assertEquals(View.GONE, tour.findViewById<View>(R.id.download_progress_layout).visibility)
        // Nothing was fetched, so the button still offers Download rather than Start.
        assertEquals(context.getString(R.string.download), tour.text(R.id.button_action))
    }

    @Test
    fun filesMissingOnEveryCdnEndTheDownloadAfterTheAllowedErrors() {
        // The server is reachable but has none of the files, so each request fails like an
        // unreachable one.
        hunt("a.png", "b.png", "c.png") // on no CDN
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val tour = open()
        tour.findViewById<View>(R.id.button_action).performClick()
        TestHost.waitFor { tour.findViewById<View>(R.id.button_action).visibility == View.VISIBLE }
        assertEquals(View.GONE, tour.findViewById<View>(R.id.download_progress_layout).visibility)
    }
}
