/*
 * Holds one video reference read from a nested API structure and carries it between Android
 * components as a Parcelable. The static factory is the way in from parsed data, and the Parcel
 * constructor and writeToParcel form the round trip for the single URL field.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;

public class Video implements Parcelable {

    public final String splUrl;

    protected Video(String splUrl) {
        this.splUrl = splUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(splUrl);
    }

    /**
     * Reads back the one string that writeToParcel writes, so the two must stay in step if fields
     * are added.
     */
    protected Video(Parcel in) {
        this.splUrl = in.readString();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /**
     * Follows root → "_links" → "self" → "href" and returns null as soon as the root or any level
     * or the string is missing, so callers must handle a null video.
     */
    public static Video getVideoFromStruct(AnucStruct root) {
        if (root == null) {
            return null;
        }

        Video video = null;
        AnucStruct links = root.getStruct("_links", null);
        if (links != null) {
            AnucStruct self = links.getStruct("self", null);
            if (self != null) {
                String splUrl = self.getString("href", null);
                if (splUrl != null) {
                    video = new Video(splUrl);
                }
            }
        }

        return video;
    }

}
