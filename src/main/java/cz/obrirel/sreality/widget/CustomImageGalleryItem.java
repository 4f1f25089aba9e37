/*
 * Gallery item that adds an integer kind to its base name and URL and carries it through Parcel
 * serialization, so a parcelled item comes back with the same kind.
 */
package cz.obrirel.sreality.widget;

import android.os.Parcel;
import android.os.Parcelable;

import cz.telsavan.imagegallery.ImageGalleryItem;

public class CustomImageGalleryItem extends ImageGalleryItem {
	private int mKind;
	public CustomImageGalleryItem(String name, String url, int kind) {
		super(name, url);
		mKind = kind;
	}
	
	public CustomImageGalleryItem(Parcel source) {
		// Reads the base fields first and the kind last, matching the write order in
		// writeToParcel; changing either order would misread the parcel.
		super(source);
		mKind = source.readInt();		
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mKind);	
	}	
	
    public static final Parcelable.Creator<CustomImageGalleryItem> CREATOR = new Parcelable.Creator<CustomImageGalleryItem>()
	{
		
		@Override
		public CustomImageGalleryItem createFromParcel(Parcel source) {
			return new CustomImageGalleryItem(source);
		}
		
		@Override
		public CustomImageGalleryItem[] newArray(int size) {
			return new CustomImageGalleryItem[size];
		}
	};	

	public int getKind() {
		return mKind;
	}	
	
}
