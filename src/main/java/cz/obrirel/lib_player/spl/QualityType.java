/*
 * Lists video qualities by nominal height, with OTHER and AUTO both at height 0. It converts
 * between labels such as "720p", pixel heights and localized UI labels, and steps the ladder up or
 * down for fallback searches.
 */
package cz.obrirel.lib_player.spl;

import android.content.Context;

import cz.obrirel.lib_player.R;

import java.util.Comparator;

public enum QualityType implements Comparable<QualityType> {
    P144, P240, P360, P480, P576, P720, P1080, OTHER, AUTO;

    /**
     * Subtraction cannot overflow because heights range only from 0 to 1080. Equal heights compare
     * as 0, so a TreeSet keeps only the first of OTHER and AUTO.
     */
    public static final Comparator<QualityType> QT_COMPARATOR = new Comparator<QualityType>() {
        @Override
        public int compare(QualityType o1, QualityType o2) {
            return o1.getDefaultHeight() - o2.getDefaultHeight();
        }
    };

    public int getDefaultHeight() {
        switch (this) {

            case P144:
                return 144;
            case P240:
                return 240;
            case P360:
                return 360;
            case P480:
                return 480;
            case P576:
                return 576;
            case P720:
                return 720;
            case P1080:
                return 1080;
            default:
                return 0;
        }
    }

    /**
     * A null or unknown label, including "Auto", maps to OTHER.
     */
    public static QualityType getQualityType(String str) {
        if (str == null) {
            return OTHER;
        }
        switch (str) {
            case "144p":
                return P144;
            case "240p":
                return P240;
            case "360p":
                return P360;
            case "480p":
                return P480;
            case "576p":
                return P576;
            case "720p":
                return P720;
            case "1080p":
                return P1080;
            default:
                return OTHER;
        }
    }

    /**
     * Starts at P360 and only moves up, so any height below 480, including 0 or a negative value,
     * returns P360. For example, 700 gives P576 and 2160 gives P1080.
     */
    public static QualityType getQualityFromHeight(int height) {
        QualityType theBest = P360;
        for (QualityType qualityType : values()) {
            if (qualityType != OTHER && qualityType != AUTO) {
                if (height >= qualityType.getDefaultHeight() && qualityType.getDefaultHeight() > theBest.getDefaultHeight()) {
                    theBest = qualityType;
                }
            }
        }
        return theBest;
    }

    /**
     * P1080, OTHER and AUTO return null, and that null is what ends the upward search in Hls.
     */
    public QualityType getNextBetterQuality() {
        switch (this) {
            case P1080:
                return null;
            case P144:
                return P240;
            case P240:
                return P360;
            case P360:
                return P480;
            case P480:
                return P576;
            case P576:
                return P720;
            case P720:
                return P1080;
            default:
                return null;
        }
    }

    /**
     * P144, OTHER and AUTO return null.
     */
    public QualityType getPreviousWorseQuality() {
        switch (this) {
            case P240:
                return P144;
            case P360:
                return P240;
            case P480:
                return P360;
            case P576:
                return P480;
            case P720:
                return P576;
            case P1080:
                return P720;
            default:
                return null;
        }
    }

    /**
     * P144, P240 and P576 have no label resource and return an empty string.
     */
    public String getLabelString(Context context) {
        switch (this) {
            case P1080:
                return context.getString(R.string.cz_obrirel_lib_player_quality_fullHD);
            case P360:
                return context.getString(R.string.cz_obrirel_lib_player_quality_low);
            case P480:
                return context.getString(R.string.cz_obrirel_lib_player_quality_middle);
            case P720:
                return context.getString(R.string.cz_obrirel_lib_player_quality_high);
            case OTHER:
                return context.getString(R.string.cz_obrirel_lib_player_quality_other);
            case AUTO:
                return context.getString(R.string.cz_obrirel_lib_player_quality_auto);
            default:
                return "";
        }

    }

    /**
     * P720 gives "720p", while OTHER gives "0p" because its default height is 0.
     */
    public String getPString() {
        if (this == QualityType.AUTO) {
            return "Auto";
        }
        return getDefaultHeight() + "p";
    }
}
