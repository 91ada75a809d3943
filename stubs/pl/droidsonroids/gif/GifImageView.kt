// Stand-in for android-gif-drawable's GifImageView (its decoder is a native Android library that
// does not load here): a plain ImageView, which shows a GIF's first frame.
package pl.droidsonroids.gif

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
