/*
 * Builds the detail of one listing from a parsed response tree and carries it between Android
 * components as a Parcelable. getDetailFromStruct reads the top-level struct and its _embedded
 * part and fills the public fields. It hands nested parts to generateImageItem, DetailItem, Poi,
 * Seller and Video, and it returns null as soon as a required part is missing. writeToParcel and
 * the Parcel constructor write and read the same fields in the same order, using a length of -1 to
 * mark a null list. Fields that parsing never sets, such as the iterator URLs and mapLocationUrl,
 * stay null unless they are assigned from outside.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.sreality.net.AnucDefine;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.filter.DetailItem;
import cz.obrirel.sreality.widget.CustomImageGalleryItem;

import java.util.ArrayList;
import java.util.List;

public class RealtyDetail implements Parcelable {

    /**
     * Href templates for at most the first three images, matched by index with the response's
     * images array; an entry stays null when that image has no link of that kind.
     */
    public String[] dynamicUpImageUrls;
    public String[] dynamicDownImageUrls;
    /**
     * Starts as two null slots; parsing never fills it, but the array is still parcelled as it is.
     */
    public String[] smallImages = new String[2];
    public String price;
    public String unit;
    /**
     * Display text built from price and unit; getDetailFromStruct shows how the two are joined.
     */
    public String priceValue;
    public String name;
    public String id;
    public String kategory;
    public String shareLink;
    public String favouriteLink;
    public String address;
    public String description;
    public String subject;
    public String note;
    public Seller seller;
    public Video video;
    public Poi[] pois;
    public String mapLocationUrl;
    public AnuLocation mapLocation;
    public boolean isFavourite;
    public boolean isTop;
    public boolean isTopToday;
    public String type;
    /**
     * Zoom taken from the response's map struct, 14 when the map has no zoom.
     */
    public long mapZoom;

    public CustomImageGalleryItem[] imageGalleryItems;

    public String noteUrl;
    public String nextIteratorUrl;
    public String prevIteratorUrl;

    /**
     * Parameter rows; parsing also scans them once to build subject.
     */
    public DetailItem[] items;

    /**
     * Null unless the response has a map whose geometry is an array, or the single-object fallback
     * runs; it is parcelled with -1 for null.
     */
    public List<MapGeometry> mapGeometries;

    /**
     * Used only by the parser; every other field keeps its declared default until parsing fills
     * it.
     */
    protected RealtyDetail() {

        mapGeometries = null;
        isFavourite = false;

    }

    /**
     * Returns null when detailStruct, its _embedded struct or its images array is absent, or when
     * any of the first three images (or fewer) or its _links is missing. Every other part is
     * optional and leaves its fields null or at their defaults.
     */
    public static RealtyDetail getDetailFromStruct(AnucStruct detailStruct) {

        if (detailStruct == null) {
            return null;
        }

        RealtyDetail realtyDetail = new RealtyDetail();
        final AnucStruct embeded = detailStruct.getStruct("_embedded", null);
        if (embeded == null) {
            return null;
        }
        // odkaz pro sdílení a id inzerátu
        AnucStruct _links = detailStruct.getStruct("_links", null);
        AnucStruct frontend_url = _links != null ? _links.getStruct("frontend_url", null) : null;
        if (frontend_url != null) {
            String frontEnd = frontend_url.getString("href", null);
            realtyDetail.shareLink = AnucDefine.HOST + frontEnd;
        }
        AnucStruct self = _links != null ? _links.getStruct("self", null) : null;
        if (self != null) {
            String selfLink = self.getString("href", null);
            // The id is the last path segment of the self href, so a href ending in /123 gives
            // "123". If the href is null, split throws, the catch swallows it and id stays null.
            try {
                String[] arraId = selfLink.split("/");
                if (arraId.length > 0) {
                    realtyDetail.id = arraId[arraId.length - 1];
                }
            }catch (Exception e){
                // nikdy nemělo dojít k pádu
            }
        }

        AnucStruct noteStruct = embeded.getStruct("note", null);
        if (noteStruct != null) {
            // The note text is kept only when has_note is true; otherwise note is null even if the
            // struct carries text.
            realtyDetail.note = noteStruct.getBoolean("has_note", false) ? noteStruct.getString("note", null) : null;
            AnucStruct notelinks = noteStruct.getStruct("_links", null);
            if (notelinks != null) {
                AnucStruct noteself = notelinks.getStruct("self", null);
                if (noteself != null) {
                    realtyDetail.noteUrl = noteself.getString("href", null);
                }
            }
        }

        // favouriteLink comes from the favourite struct's own self link, which is separate from
        // the listing's self link.
        AnucStruct favourite = embeded.getStruct("favourite", null);
        if (favourite != null) {
            realtyDetail.isFavourite = favourite.getBoolean("is_favourite", false);
            AnucStruct favouriteself = favourite.getStruct("_links", null);
            if (favouriteself != null) {
                AnucStruct noteself = favouriteself.getStruct("self", null);
                if (noteself != null) {
                    realtyDetail.favouriteLink = noteself.getString("href", null);
                }
            }
        }

        AnucStruct seo = detailStruct.getStruct("seo", null);
        if (seo != null) {
            realtyDetail.kategory = seo.getString("category_sub_cb", null);
        }

        // A missing images array aborts the whole parse with null, unlike most other parts.
        AnucArray images = embeded.getArray("images", null);
        if (images == null) {
            return null;
        }

        // The gallery covers every image, while the dynamic URL arrays below cover only the first
        // three.
        realtyDetail.imageGalleryItems = generateImageItem(images);

        // Caps the count at three: 5 images give 3, 2 give 2, and 0 gives empty arrays.
        int pocet = images.getLength() > 3 ? 3 : images.getLength();

        realtyDetail.dynamicUpImageUrls = new String[pocet];
        realtyDetail.dynamicDownImageUrls = new String[pocet];

        for (int i = 0; i < pocet; i++) {
            AnucStruct image = images.getStruct(i);
            // A null image or missing _links among the first three discards the whole detail, not
            // just that image.
            if (image == null) {
                return null;
            }
            AnucStruct imagelinks = image.getStruct("_links", null);
            if (imagelinks == null) {
                return null;
            }

            AnucStruct rizeLinks = imagelinks.getStruct("dynamicDown", null);
            if (rizeLinks != null) {
                realtyDetail.dynamicDownImageUrls[i] = rizeLinks.getString("href", null);
            }
            rizeLinks = imagelinks.getStruct("dynamicUp", null);
            if (rizeLinks != null) {
                realtyDetail.dynamicUpImageUrls[i] = rizeLinks.getString("href", null);
            }
        }

        final AnucStruct priceStruct = detailStruct.getStruct("price_czk", null);
        if (null != priceStruct) {
            realtyDetail.price = priceStruct.getString("value", null);
            realtyDetail.unit = priceStruct.getString("unit", null);
            // Price "100" with no unit gives "100 Kč " with its trailing space kept, a unit alone
            // gives just the unit, and neither gives an empty string. priceValue stays null when
            // price_czk is missing.
            realtyDetail.priceValue = "";
            if (realtyDetail.price != null) {
                realtyDetail.priceValue = realtyDetail.price + " Kč ";
            }
            if (realtyDetail.unit != null) {
                realtyDetail.priceValue += realtyDetail.unit;
            }
        }
        final AnucStruct nameStruct = detailStruct.getStruct("name", null);
        if (null != nameStruct) {
            realtyDetail.name = nameStruct.getString("value", null);
        }
        final AnucStruct localityStruct = detailStruct.getStruct("locality", null);
        if (null != localityStruct) {
            realtyDetail.address = localityStruct.getString("value", null);
        }

        final AnucStruct textStruct = detailStruct.getStruct("text", null);
        if (null != textStruct) {
            realtyDetail.description = textStruct.getString("value", null);
        }

        // Both flags default to false when the keys are absent.
        realtyDetail.isTop = detailStruct.getBoolean("is_topped", false);
        realtyDetail.isTopToday = detailStruct.getBoolean("is_topped_today", false);

        final AnucArray itemsArray = detailStruct.getArray("items", null);
        // An empty items array leaves items null rather than a zero-length array.
        if ((null != itemsArray) && (itemsArray.getLength() > 0)) {
            realtyDetail.items = new DetailItem[itemsArray.getLength()];
            boolean hasNoid = true;

            for (int i = 0; i < itemsArray.getLength(); i++) {
                realtyDetail.items[i] = DetailItem.createFromStruct(itemsArray.getStruct(i));

                // hasNoid makes only the first item named "ID zakázky" set subject, written as the
                // name, " : ", then the value.
                if (hasNoid && "ID zakázky".equals(realtyDetail.items[i].getName())) {
                    realtyDetail.subject = realtyDetail.items[i].getName() + " : " + realtyDetail.items[i].getValue();
                    hasNoid = false;
                }

            }
        }

        realtyDetail.pois = Poi.getPoisFromStruct(detailStruct.getArray("poi", null));
        {
            // The seller under _embedded takes precedence. The top-level contact is read only when
            // that seller is absent, and without either one seller stays null.
            final AnucStruct sellerStruct = embeded.getStruct("seller", null);
            if (null != sellerStruct) {
                realtyDetail.seller = Seller.getSellerFromStruct(sellerStruct);
            } else {
                AnucStruct contactStruct = detailStruct.getStruct("contact", null);
                if (contactStruct != null) {
                    realtyDetail.seller = Seller.getSellerFromContactStruct(contactStruct);
                }
            }
        }
        {
            final AnucStruct videoStruct = embeded.getStruct("video_spl", null);
            if (null != videoStruct) {
                realtyDetail.video = Video.getVideoFromStruct(videoStruct);
            }
        }

        {
            final AnucStruct mapStruct = detailStruct.getStruct("map", null);
            if (null != mapStruct) {

                // Missing coordinates default to 0 and a missing zoom to 14.
                double lat = mapStruct.getDouble("lat", 0);
                double lon = mapStruct.getDouble("lon", 0);
                realtyDetail.mapZoom = mapStruct.getLong("zoom", 14);
                realtyDetail.mapLocation = AnuLocation.createLocationFromWGS(lat, lon, 0);
                realtyDetail.type = mapStruct.getString("type", null);
                AnucStruct geometry;
                AnucArray geometries = null;

                // The try lets a geometry that is not an array fall through to the single-object
                // path in the catch.
                try {
                    geometries = mapStruct.getArray("geometry", null);
                    if (null != geometries) {
                        realtyDetail.mapGeometries = new ArrayList<>();

                        for (int i = 0; i < geometries.getLength(); i++) {
                            // A MapGeometry is added for every array slot, even a null struct, so
                            // list positions follow the response.
                            MapGeometry g = new MapGeometry();

                            geometry = geometries.getStruct(i);
                            if (null != geometry) {
                                AnucArray geometryData = geometry.getArray("data", null);
                                for (int j = 0; geometryData != null && j < geometryData.getLength(); j++) {
                                    AnucArray point = geometryData.getArray(j, null);
                                    if (null != point) {
                                        // Each point is a pair, read as x from index 0 and y from
                                        // index 1.
                                        g.points.add(new Point(point.getDouble(0), point.getDouble(1)));
                                    }
                                }

                                g.type = geometry.getString("type", null);
                            }
                            realtyDetail.mapGeometries.add(g);
                        }
                    }
                } catch (Exception e) {
                    // geometrie může přijít i jako jediný objekt místo pole
                    geometry = mapStruct.getStruct("geometry", null);
                    // The fallback replaces any partly filled list and always yields exactly one
                    // geometry, which is empty when geometry is not a struct either.
                    realtyDetail.mapGeometries = new ArrayList<>();

                    MapGeometry g = new MapGeometry();

                    if (null != geometry) {
                        AnucArray geometryData = geometry.getArray("data", null);
                        for (int j = 0; geometryData != null && j < geometryData.getLength(); j++) {
                            AnucArray point = geometryData.getArray(j, null);
                            if (null != point) {
                                g.points.add(new Point(point.getDouble(0), point.getDouble(1)));
                            }
                        }

                        g.type = geometry.getString("type", null);
                    }
                    realtyDetail.mapGeometries.add(g);

                }
            }
        }
        return realtyDetail;

    }

    /**
     * Returns an array as long as imageArray, with null slots for images that lack a struct,
     * _links, a dynamicDown href or a self href, so callers must expect nulls. imageArray must be
     * non-null; the parser calls this only after its null check.
     */
    public static CustomImageGalleryItem[] generateImageItem(AnucArray imageArray) {
        CustomImageGalleryItem[] source = new CustomImageGalleryItem[imageArray.getLength()];

        int type;
        for (int i = 0; i < imageArray.getLength(); i++) {
            AnucStruct image = imageArray.getStruct(i);

            if (image != null) {
                // kind defaults to 0 and is passed to the gallery item as its type.
                type = image.getInt("kind", 0);

                AnucStruct linkStruct = image.getStruct("_links", null);
                if (null != linkStruct) {
                    String sizeForDownload = null;
                    String sizeForZoom = null;
                    AnucStruct downloadLink = linkStruct.getStruct("dynamicDown", null);
                    if (downloadLink != null) {
                        String downloadHref = downloadLink.getString("href", null);
                        if (downloadHref != null) {
                            // Fills the size template with 200,200 for the thumbnail, so an href
                            // containing {width},{height} ends up containing 200,200. The self
                            // href is used unchanged for zoom.
                            sizeForDownload = downloadHref.replace("{width},{height}", "200,200");
                        }
                    }
                    AnucStruct zoomLink = linkStruct.getStruct("self", null);
                    if (zoomLink != null) {
                        sizeForZoom = zoomLink.getString("href", null);
                    }

                    if ((null != sizeForDownload) && (null != sizeForZoom)) {
                        source[i] = new CustomImageGalleryItem(sizeForDownload, sizeForZoom, type);
                    }
                }
            }
        }
        return source;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The field order here must match the Parcel constructor exactly; a new field has to go in
        // at the same position in both.
        dest.writeString(favouriteLink);
        dest.writeString(note);
        dest.writeStringArray(dynamicDownImageUrls);
        dest.writeStringArray(dynamicUpImageUrls);
        dest.writeStringArray(smallImages);
        dest.writeString(price);
        dest.writeString(unit);
        dest.writeString(priceValue);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(kategory);
        dest.writeString(shareLink);
        dest.writeString(subject);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeParcelable(seller, flags);
        dest.writeParcelable(video, flags);
        dest.writeString(mapLocationUrl);
        dest.writeParcelable(mapLocation, flags);
        dest.writeString(type);
        dest.writeLong(mapZoom);
        dest.writeTypedArray(imageGalleryItems, flags);
        dest.writeString(noteUrl);
        dest.writeString(nextIteratorUrl);
        dest.writeString(prevIteratorUrl);
        dest.writeTypedArray(items, flags);
        // Packs three flags into one array; the reader allocates a length-3 array, and
        // Parcel.readBooleanArray needs the lengths to match.
        dest.writeBooleanArray(new boolean[]{isFavourite, isTop, isTopToday});
        // -1 marks null pois so the reader can restore null rather than an empty array; each poi
        // then writes its name, description and distance.
        dest.writeInt(pois == null ? -1 : pois.length);
        for (int i = 0; pois != null && i < pois.length; i++) {
            dest.writeString(pois[i].name);
            dest.writeString(pois[i].description);
            dest.writeInt(pois[i].distance);
        }
        // Uses the same -1 convention; each geometry writes its type, its point count, then x and
        // y for each point.
        dest.writeInt(mapGeometries == null ? -1 : mapGeometries.size());
        for (int i = 0; mapGeometries != null && i < mapGeometries.size(); i++) {
            MapGeometry geometry = mapGeometries.get(i);
            dest.writeString(geometry.type);
            dest.writeInt(geometry.points.size());
            for (Point point : geometry.points) {
                dest.writeDouble(point.getX());
                dest.writeDouble(point.getY());
            }
        }

    }

    public static final Parcelable.Creator<RealtyDetail> CREATOR = new Parcelable.Creator<RealtyDetail>() {
        public RealtyDetail createFromParcel(Parcel in) {
            return new RealtyDetail(in);
        }

        public RealtyDetail[] newArray(int size) {
            return new RealtyDetail[size];
        }
    };

    /**
     * Mirrors writeToParcel; the reads must stay in the order the fields were written.
     */
    protected RealtyDetail(Parcel in) {
        favouriteLink = in.readString();
        note = in.readString();
        dynamicDownImageUrls = in.createStringArray();
        dynamicUpImageUrls = in.createStringArray();
        smallImages = in.createStringArray();
        price = in.readString();
        unit = in.readString();
        priceValue = in.readString();
        name = in.readString();
        id = in.readString();
        kategory = in.readString();
        shareLink = in.readString();
        subject = in.readString();
        address = in.readString();
        description = in.readString();
        seller = in.readParcelable(Seller.class.getClassLoader());
        video = in.readParcelable(Video.class.getClassLoader());
        mapLocationUrl = in.readString();
        mapLocation = in.readParcelable(AnuLocation.class.getClassLoader());
        type = in.readString();
        mapZoom = in.readLong();
        imageGalleryItems = in.createTypedArray(CustomImageGalleryItem.CREATOR);
        noteUrl = in.readString();
        nextIteratorUrl = in.readString();
        prevIteratorUrl = in.readString();
        items = in.createTypedArray(DetailItem.CREATOR);
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        isFavourite = flags[0];
        isTop = flags[1];
        isTopToday = flags[2];
        int count = in.readInt();
        pois = count < 0 ? null : new Poi[count];
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so name, description and distance are read
            // in the order they were written.
            pois[i] = new Poi(in.readString(), in.readString(), in.readInt());
        }
        count = in.readInt();
        mapGeometries = count < 0 ? null : new ArrayList<MapGeometry>();
        for (int i = 0; i < count; i++) {
            MapGeometry g = new MapGeometry();
            g.type = in.readString();
            // Counts down from the stored point count, so 0 leaves the geometry empty;
            // left-to-right argument evaluation reads x before y.
            for (int j = in.readInt(); j > 0; j--) {
                g.points.add(new Point(in.readDouble(), in.readDouble()));
            }
            mapGeometries.add(g);
        }

    }

}
