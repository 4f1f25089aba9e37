/*
 * Pairs a resource id with an optional PoiIcon and photo URL for passing through a Parcel.
 */
package cz.obrirel.mapy.poi

import android.os.Parcel
import android.os.Parcelable

data class PoiImage(
    val iconRes: Int,
    val icon: PoiIcon?,
    val photoUrl: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(iconRes)
        // A 1 or 0 flag before the icon tells createFromParcel whether icon fields follow. The
        // icon is written inline, so reading goes straight through PoiIcon.CREATOR.
        if (icon != null) {
            dest.writeInt(1)
            icon.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(photoUrl)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<PoiImage> {

        override fun createFromParcel(source: Parcel): PoiImage {
            val iconRes = source.readInt()

            val icon = if (source.readInt() != 0) {
                PoiIcon.CREATOR.createFromParcel(source)
            } else null

            // photoUrl may be null, and readString returns that null unchanged.
            val photoUrl = source.readString()

            return PoiImage(iconRes, icon, photoUrl)
        }

        override fun newArray(size: Int): Array<out PoiImage?> {
            return arrayOfNulls(size)
        }
    }
}
