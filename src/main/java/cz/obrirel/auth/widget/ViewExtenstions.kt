/*
 * Adds ImageView and TextView helpers: loadImageUrl loads a URL through the shared Coil loader as
 * a circle-cropped image with a drawable fallback, and the others set a drawable or a bold
 * typeface.
 */
package cz.obrirel.auth.widget

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

fun ImageView.loadImageUrl(
    url: String?,
    @DrawableRes placeholder: Int
) {
    // A null or empty URL skips loading, and a placeholder of 0 then leaves the current image
    // unchanged.
    if (url?.isNotEmpty() == true) {
        val request = ImageRequest.Builder(context)
            .placeholder(placeholder)
            .error(placeholder)
            .data(url)
            .transformations(CircleCropTransformation())
            .target(this)
            .build()

        CoilImageLoader.getImageLoader(context).enqueue(request)
    } else if (placeholder != 0) {
        setImageResource(placeholder)
    }
}

fun ImageView.setSrcRes(res: Int) {
    this.setImageResource(res)
}

fun TextView.setBold(bold: Boolean) {
    this.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}
