/*
 * Builds small tinted icon views for tour tags and appends them to a LinearLayout. addTagsToView
 * splits a tag string and maps each known tag name to a drawable. createTag turns one drawable
 * into a square ImageView sized from dp, with a margin after it.
 */
package com.torrarix.legendr

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

class TourHelper {
    companion object {
        fun addTagsToView(
            context: Context, layout: LinearLayout, tags: String, size: Int, tintColor: Int
        ) {
            // Example: "hiking;ww2" adds two icons in that order. Matching is exact and
            // case-sensitive, with no trimming. Unknown names, the empty piece left by a trailing
            // ";" and " ww2" with a leading space all add nothing.
            val tagNames = tags.split(";")

            for (tag in tagNames) {
                when (tag) {
                    "antiquity" -> layout.addView(
                        createTag(context, R.drawable.ic_antiquity, size, tintColor)
                    )
                    "biking" -> layout.addView(
                        createTag(context, R.drawable.ic_biking, size, tintColor)
                    )
                    "family" -> layout.addView(
                        createTag(context, R.drawable.ic_family, size, tintColor)
                    )
                    "hiking" -> layout.addView(
                        createTag(context, R.drawable.ic_hiking, size, tintColor)
                    )
                    "nature" -> layout.addView(
                        createTag(context, R.drawable.ic_nature, size, tintColor)
                    )
                    "mobility" -> layout.addView(
                        createTag(context, R.drawable.ic_wheelchair, size, tintColor)
                    )
                    "cardboard" -> layout.addView(
                        createTag(context, R.drawable.ic_cardboard, size, tintColor)
                    )
                    "ww2" -> layout.addView(
                        createTag(context, R.drawable.ic_ww2, size, tintColor)
                    )
                    "games" -> layout.addView(
                        createTag(context, R.drawable.ic_gamepad, size, tintColor)
                    )
                    "stayhome" -> layout.addView(
                        createTag(context, R.drawable.ic_house_with_heart, size, tintColor)
                    )
                }
            }
        }

        fun createTag(context: Context, icon: Int?, size: Int, tintColor: Int): View {
            val tag = ImageView(context)
            // A null icon still yields a sized view, but with GONE visibility it takes no space in
            // the layout.
            if (icon != null) {
                tag.setImageDrawable(ContextCompat.getDrawable(context, icon))
            } else {
                tag.visibility = View.GONE
            }

            // tintColor is a color resource id. Context.getColor exists only from API 23, so older
            // devices read the color through Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tag.setColorFilter(context.getColor(tintColor))
            } else tag.setColorFilter(context.resources.getColor(tintColor))

            // Width, height and end margin all come from this truncated value. If it is 48, the
            // view is 48 by 48 px with a 16 px margin after it.
            val sizeInPx = HomeDestinationMapFragment.convertDpToPixel(context, size.toFloat()).toInt()
            tag.layoutParams = LinearLayout.LayoutParams(
                sizeInPx, sizeInPx
            ).apply {
                gravity = Gravity.START
                marginEnd = sizeInPx / 3
            }

            return tag
        }
    }
}
