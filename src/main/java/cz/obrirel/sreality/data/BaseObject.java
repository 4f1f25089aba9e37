/*
 * Common base for list and map items: each carries an optional location and must supply a hash id
 * and a detail URL. The static factory routes a response struct to the parser matching its type.
 */
package cz.obrirel.sreality.data;

import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseObject implements Parcelable {
    public AnuLocation mLocation;

    public abstract long getHashId();

    public abstract String getDetailUrl();

    public AnuLocation getLocation() {
        return mLocation;
    }

    /**
     * A null type yields an empty list; "bannerseller" and "projects" pick their own parsers, and
     * every other type, including unknown ones, goes to Realty.
     */
    public static List<BaseObject> createFromAnucStruct(String type, AnucStruct anucStruct) {
        if (type == null) {
                return new ArrayList<>();
        } else {

            if (type.equals("bannerseller")) {
                return BannerSeller.createFromAnucStruct(anucStruct);
            } else {
                if (type.equals("projects")) {
                    return Project.createFromAnucStruct(anucStruct);
                } else {

                    return Realty.createFromAnucStruct(anucStruct);
                }
            }
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getIterator() {
        return null;
    }
}
