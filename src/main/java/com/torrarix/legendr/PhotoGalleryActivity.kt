/*
 * Shows a full-screen, swipeable gallery of media items whose ids arrive in the launching intent
 * as "mediaList", with "index" as the starting page and an optional "lang". Each page looks its id
 * up through TourDatabase's media DAO, builds a file path under the app directory and loads that
 * file with Picasso into a zoomable PhotoView. The toolbar supplies back navigation, and onDestroy
 * clears the pager's adapter.
 */
package com.torrarix.legendr

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter

import com.github.chrisbanes.photoview.PhotoView
import com.torrarix.legendr.widgets.HackyViewPager
import com.squareup.picasso.Picasso

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.ArrayList
import java.util.Locale

class PhotoGalleryActivity : AppCompatActivity() {

    val LOG by logger()
    /**
     * Ids of the media to page through; it stays empty, and the pager shows no pages, when the
     * intent carries no list.
     */
    private var mMediaList: ArrayList<Int> = ArrayList();
    /**
     * Starting page; getInt gives 0 when "index" is absent.
     */
    private var mIndex: Int = 0;
    private val mTourDatabase: TourDatabase by lazy { TourDatabase.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        LOG.info("onCreate")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)
        val extras: Bundle? = this.intent.extras
        if (extras != null) {
            mMediaList = extras.getIntegerArrayList("mediaList") ?: ArrayList()
            mIndex = extras.getInt("index")
        }

        val viewPager = findViewById<HackyViewPager?>(R.id.view_pager)
        if (viewPager != null) {
            viewPager.adapter = MediaPagerAdapter()
            viewPager.currentItem = mIndex
        }
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                setDisplayShowTitleEnabled(false)
            }
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            toolbar.setNavigationOnClickListener {
                onBackPressed()
                finish()
            }
        }
    }

    override fun onDestroy() {
        LOG.info("onDestroy")

        // The adapter is cleared before the activity is torn down.
        findViewById<HackyViewPager?>(R.id.view_pager)?.adapter = null
        super.onDestroy()
    }

    inner class MediaPagerAdapter: PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            LOG.info("instantiateItem at position " + position)

            // Uses the "lang" extra if present, otherwise the device language; fetch may return
            // null for an unknown id or language.
            val media = mTourDatabase.mediaDao().fetch(mMediaList[position], intent.getStringExtra("lang") ?: Locale.getDefault().language)
            if (media != null) {
                // The path is appDir/destination_id/filename; for example, destination_id 7 with
                // "a.jpg" gives ".../7/a.jpg".
                val path: String = MediaHelper.getAppDirectory(container.context).absolutePath + "/" + media.destination_id + "/" + media.filename
                // A missing file only raises a toast; the page is still created and Picasso is
                // still asked to load it.
                if(!check_if_file_exist(path))
                    Toast.makeText(this@PhotoGalleryActivity, "File not found. $path", Toast.LENGTH_SHORT).show()
                val photoView = PhotoView(container.context)
                Picasso.get().load(File(path)).into(photoView)
                container.addView(photoView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                return photoView
            }
            // With no media row, no view is added and the container itself is returned as this
            // page's key.
            return container
        }

        override fun getCount(): Int {
            return mMediaList.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the view that instantiateItem added for this page.
            container.removeView(obj as View?)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page's key is the view itself, so identity comparison is enough.
            return view === obj
        }
    }

    /**
     * Returns true only for a path that exists and is not a directory. The java.nio Files API is
     * used from API 26 and java.io.File before that, with the same checks on both branches.
     */
    private fun check_if_file_exist(path: String): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Files.exists(Paths.get(path))) {
                if (!Files.isDirectory(Paths.get(path))) {
                    return true
                }
            }
        } else {
            val file = File(path)
            if (file.exists()) {
                if (!file.isDirectory) {
                    return true
                }
            }
        }

        return false
    }
}
