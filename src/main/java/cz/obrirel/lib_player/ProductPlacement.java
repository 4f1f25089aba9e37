/*
 * Holds one product placement: a logo url and four int timing points. The constructor sets them
 * all at once, and each can later be read or replaced through its own getter and setter. Nothing
 * checks that the points are in any order or use any unit, so whoever reads them must apply those
 * rules.
 */
package cz.obrirel.lib_player;

/**
 * Product placement configuration: logo url and its timing points.
 */
public class ProductPlacement {
    private String logoUrl;
    private int start;
    private int endingStart;
    private int end;
    private int endingEnd;

    /**
     * Arguments are stored exactly as given, with no checks, so a null logoUrl stays null.
     */
    public ProductPlacement(String logoUrl, int start, int endingStart, int end, int endingEnd) {
        this.logoUrl = logoUrl;
        this.start = start;
        this.endingStart = endingStart;
        this.end = end;
        this.endingEnd = endingEnd;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEndingStart() {
        return endingStart;
    }

    public void setEndingStart(int endingStart) {
        this.endingStart = endingStart;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getEndingEnd() {
        return endingEnd;
    }

    public void setEndingEnd(int endingEnd) {
        this.endingEnd = endingEnd;
    }
}
