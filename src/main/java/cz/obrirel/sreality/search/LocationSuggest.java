package cz.obrirel.sreality.search;

import cz.obrirel.anuc.AnucStruct;
import cz.telsavan.search.Suggestion;

/** A place suggested for a phrase: its two rows and the server's data of it (type, id, gps). */
public class LocationSuggest extends Suggestion {

    private final String mSubtitle;
    private final AnucStruct mStruct;

    public LocationSuggest(String title, String subtitle, Object icon, AnucStruct userData) {
        super(title);
        mSubtitle = subtitle;
        mStruct = userData;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public AnucStruct getStruct() {
        return mStruct;
    }
}
