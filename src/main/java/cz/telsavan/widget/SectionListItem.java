package cz.telsavan.widget;

/** A row of a {@link SectionListAdapter}: a section header or an item of the section above it. */
public interface SectionListItem {
    boolean isSectionHeader();
}
