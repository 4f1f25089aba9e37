/*
 * Holds an issued token's fields and flattens them into an Android Parcel, rebuilding them through
 * a Creator that reads the same values back in the order they were written.
 */
package cz.obrirel.auth.token

import android.os.Parcel
import android.os.Parcelable

data class Token(
    val accessToken: String,
    val expirationTime: Long,
    val tokenType: String,
    val refreshToken: String,
    val userId: Int,
    val accountName: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel; reordering either side
        // corrupts the rebuilt token.
        out.writeString(accessToken)
        out.writeLong(expirationTime)
        out.writeString(tokenType)
        out.writeString(refreshToken)
        out.writeInt(userId)
        out.writeString(accountName)
    }

    class Creator : Parcelable.Creator<Token> {
        override fun createFromParcel(parcel: Parcel): Token{
            // Each string was written from a non-null property, so the !! assertions hold for
            // parcels produced by writeToParcel.
            return Token(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Token?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android needs in order to find the
         * creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Token> = Creator()
    }
}
