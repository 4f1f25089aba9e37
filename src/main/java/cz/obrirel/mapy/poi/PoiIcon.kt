/*
 * Holds a POI icon reference (type, id, uri) that can be built from a native image source and
 * passed through a Parcel.
 */
package cz.obrirel.mapy.poi

import android.os.Parcel
import android.os.Parcelable

import cz.obrirel.libmapy.core.jni.image.NImageSource

data class PoiIcon(
    val type: Int,
    val id: Long,
    val uri: String
) : Parcelable {

    /**
     * Computed once at construction: type 0 is always invalid, and so is type 3 with id 0 and a
     * blank uri.
     */
    val isValid: Boolean = type != 0 && (id != 0L || uri.isNotBlank())

    override fun describeContents(): Int = 0

    /**
     * The int, long, string order must match createFromParcel exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeLong(id)
        dest.writeString(uri)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        fun fromNativeImageSource(imageSource: NImageSource): PoiIcon {
            val type = imageSource.sourceType
            val id = imageSource.id
            val uri = imageSource.uri

            return PoiIcon(type, id, uri)
        }
    }

    class Creator : Parcelable.Creator<PoiIcon> {

        override fun createFromParcel(source: Parcel): PoiIcon {
            val type = source.readInt()
            val id = source.readLong()
            // The uri is written non-null, so `!!` fails only on a mismatched parcel.
            val uri = source.readString()!!

            return PoiIcon(type, id, uri)
        }

        override fun newArray(size: Int): Array<out PoiIcon?> {
            return arrayOfNulls(size)
        }
    }
}
