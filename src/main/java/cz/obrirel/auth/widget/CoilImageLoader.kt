/*
 * Builds a Coil image loader that can decode SVG images; each call builds a new loader and stores
 * it in the field, replacing the previous one.
 */
package cz.obrirel.auth.widget

import android.content.Context
import coil.ImageLoader
import coil.decode.SvgDecoder

object CoilImageLoader {
    private var imageLoader: ImageLoader? = null

    fun getImageLoader(context: Context): ImageLoader {
        imageLoader = ImageLoader.Builder(context)
            .components {
                add(
                    SvgDecoder.Factory()
                )
            }
            .build()

        return imageLoader!!
    }
}
