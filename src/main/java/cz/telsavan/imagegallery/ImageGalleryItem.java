/*
 * An immutable pair of thumbnail and full-image paths that can be written to a Parcel, letting the
 * gallery fragment keep its photo array in a saved-instance bundle.
 */
package cz.telsavan.imagegallery;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageGalleryItem implements Parcelable {

    public final String thumbnailPath;
    public final String path;

    public ImageGalleryItem(String thumbnailPath, String path) {
        this.thumbnailPath = thumbnailPath;
        this.path = path;
    }

    public ImageGalleryItem(Parcel source) {
        // Fields are read in the order writeToParcel writes them, thumbnail first, so changing one
        // order requires changing the other.
        this.thumbnailPath = source.readString();
        this.path = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnailPath);
        dest.writeString(path);
    }

    /**
     * The framework uses this to rebuild single items and typed arrays from a Parcel.
     */
    public static final Creator<ImageGalleryItem> CREATOR = new Creator<ImageGalleryItem>() {
        @Override
        public ImageGalleryItem createFromParcel(Parcel source) {
            return new ImageGalleryItem(source);
        }

        @Override
        public ImageGalleryItem[] newArray(int size) {
            return new ImageGalleryItem[size];
        }
    };
}
