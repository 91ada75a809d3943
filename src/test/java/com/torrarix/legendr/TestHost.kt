package com.torrarix.legendr

import android.graphics.Bitmap
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backoffice.BackOfficeServer
import com.squareup.picasso.PicassoProvider
import com.torrarix.legendr.network.BackOffice
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's part for the tests: the libraries' content providers, and the main looper run until a condition holds. */
object TestHost {
    fun installProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A card of [list] that showed a picture, bound again to the row at [position], as scrolling recycles it: its cover. */
    @Suppress("UNCHECKED_CAST")
    fun reboundCover(list: RecyclerView, position: Int): ImageView {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        val cover = holder.itemView.findViewById<ImageView>(R.id.cover)
        cover.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        adapter.bindViewHolder(holder, position)
        return cover
    }
}

/** The back-office stand-in on a free loopback port, with its data folder, for one test. */
class BackOfficeRule : ExternalResource() {
    private val folder = TemporaryFolder()
    lateinit var server: BackOfficeServer
    val dataDir: File get() = folder.root
    private var previous: String? = null

    override fun before() {
        folder.create()
        server = BackOfficeServer(folder.root).apply { start(0) }
        previous = System.getProperty(BackOffice.PROPERTY)
        System.setProperty(BackOffice.PROPERTY, "http://127.0.0.1:${server.port()}")
    }

    override fun after() {
        server.stop()
        if (previous != null) System.setProperty(BackOffice.PROPERTY, previous!!) else System.clearProperty(BackOffice.PROPERTY)
        folder.delete()
    }
}
