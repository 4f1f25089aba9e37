package cz.telsavan.search;

/** A suggestion of a search view: its title is what the input shows when it is picked. */
public class Suggestion {

    private final String mTitle;

    public Suggestion(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
