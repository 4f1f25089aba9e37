/*
 * Builds the detail view of a project from an AnucStruct: names, dates, descriptions, developer
 * and rk names and addresses, gallery items, dynamic image URLs and the project's estates.
 * getfromStruct takes top-level fields from the struct and nested ones from its _embedded part,
 * and collects each estate's detail URL into urls. The object travels as a Parcelable, with the
 * Parcel constructor reading fields in the order writeToParcel writes them.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.sreality.net.AnucDefine;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.sreality.widget.CustomImageGalleryItem;

import java.util.ArrayList;
import java.util.List;

public class ProjectDetail implements Parcelable {
    public String projectName;
    public String developerName;
    public String developerAddress;
    public String rkName;
    public String rkAddress;
    public String dateMove;
    public String dateSale;
    public String dateConstructionComplete;
    public String description;
    public String localityDescription;
    public String shareLink;
    public String fullAddress;
    public String[] dynamicUpImageUrls;
    public String[] dynamicDownImageUrls;
    public boolean isTop = false;
    public CustomImageGalleryItem[] imageGalleryItems;
    public List<String> urls = new ArrayList<>();
    public List<BaseObject> realties;

    public AnucStruct building;
    public AnucStruct construction;

    protected ProjectDetail() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; isTop, building and
     * construction are not in the parcel, so after unparceling isTop is false and both structs are
     * null.
     */
    protected ProjectDetail(Parcel in) {
        dynamicDownImageUrls = in.createStringArray();
        dynamicUpImageUrls = in.createStringArray();
        description = in.readString();
        localityDescription = in.readString();
        urls = in.createStringArrayList();
        shareLink = in.readString();
        developerName = in.readString();
        developerAddress = in.readString();
        rkName = in.readString();
        rkAddress = in.readString();
        imageGalleryItems = in.createTypedArray(CustomImageGalleryItem.CREATOR);
        dateSale = in.readString();
        dateConstructionComplete = in.readString();
        dateMove = in.readString();
        fullAddress = in.readString();
        projectName = in.readString();
        realties = in.createTypedArrayList(Realty.CREATOR);
    }

    public static final Creator<ProjectDetail> CREATOR = new Creator<ProjectDetail>() {
        @Override
        public ProjectDetail createFromParcel(Parcel in) {
            return new ProjectDetail(in);
        }

        @Override
        public ProjectDetail[] newArray(int size) {
            return new ProjectDetail[size];
        }
    };

    /**
     * Returns null for a null struct, for a struct without _embedded, and when any of the first
     * three images lacks its struct or _links part; every detail it does return has isTop set to
     * true.
     */
    public static ProjectDetail getfromStruct(AnucStruct struct) {
        if(struct == null) {
            return null;
        }

        AnucStruct embedded = struct.getStruct("_embedded", null);

        if(embedded == null) {
            return null;
        }

        AnucStruct links = struct.getStruct("_links", null);
        ProjectDetail pd = new ProjectDetail();

        AnucStruct frontUrl = links.getStruct("frontend_url", null);
        if(frontUrl != null) {
            // The href is appended to AnucDefine.HOST; without frontend_url, shareLink stays null.
            pd.shareLink = AnucDefine.HOST + frontUrl.getString("href", null);
        }

        pd.projectName = struct.getString("project_name", null);
        pd.dateMove = struct.getString("project_date_move", null);
        pd.fullAddress = struct.getString("full_address", null);
        pd.dateConstructionComplete = struct.getString("project_date_construct_completion", null);
        pd.dateSale = struct.getString("project_date_sale", null);

        AnucArray projectImages = embedded.getArray("images", null);

        if (projectImages != null) {
            // Gallery items are built from every image. Example: with 5 images the gallery has 5
            // items and both dynamic arrays have length 3; with 2 images the arrays have length 2.
            pd.imageGalleryItems = RealtyDetail.generateImageItem(projectImages);

            // at most the first three images get dynamic urls
            int count = projectImages.getLength() > 3 ? 3 : projectImages.getLength();

            pd.dynamicUpImageUrls = new String[count];
            pd.dynamicDownImageUrls = new String[count];
            for (int i = 0; i < count; i++) {
                AnucStruct obj = projectImages.getStruct(i);

                if(obj == null) {
                    return null;
                }

                AnucStruct linkStruct = obj.getStruct("_links", null);

                if(linkStruct == null) {
                    return null;
                }

                AnucStruct hrefUp = linkStruct.getStruct("dynamicUp", null);

                // A missing dynamicUp or dynamicDown link leaves that slot null without stopping
                // the parse.
                if (hrefUp != null) {
                    pd.dynamicUpImageUrls[i] = hrefUp.getString("href", null);
                }

                AnucStruct hrefDown = linkStruct.getStruct("dynamicDown", null);

                if (hrefDown != null) {
                    pd.dynamicDownImageUrls[i] = hrefDown.getString("href", null);
                }
            }
        }

        pd.description = struct.getString("project_description", null);
        pd.localityDescription = struct.getString("project_locality_description", null);
        pd.isTop = true;

        AnucStruct developer = embedded.getStruct("developer", null);
        AnucStruct rk = embedded.getStruct("rk", null);

        if (developer != null) {
            pd.developerName = developer.getString("name", null);
            pd.developerAddress = developer.getString("address", null);
        }

        if (rk != null) {
            pd.rkName = rk.getString("name", null);
            pd.rkAddress = rk.getString("address", null);
        }

        pd.building = struct.getStruct("building", null);
        pd.construction = struct.getStruct("construction", null);

        // urls then gets one entry per estate, in list order, including null detail URLs.
        pd.realties = Realty.createFromAnucStruct(embedded.getStruct("estates", null));

        if (pd.realties != null) {
            for (BaseObject realty : pd.realties) {
                pd.urls.add(realty.getDetailUrl());
            }
        }

        return pd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads; the flags are passed on to the gallery
     * items.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(dynamicDownImageUrls);
        dest.writeStringArray(dynamicUpImageUrls);
        dest.writeString(description);
        dest.writeString(localityDescription);
        dest.writeStringList(urls);
        dest.writeString(shareLink);
        dest.writeString(developerName);
        dest.writeString(developerAddress);
        dest.writeString(rkName);
        dest.writeString(rkAddress);
        dest.writeTypedArray(imageGalleryItems, flags);
        dest.writeString(dateSale);
        dest.writeString(dateConstructionComplete);
        dest.writeString(dateMove);
        dest.writeString(fullAddress);
        dest.writeString(projectName);
        dest.writeTypedList(realties);
    }
}
