package cz.telsavan.widget;

/** A list item that can be marked as selected. */
public interface Selectable {
    boolean isSelected();

    void setSelected(boolean selected);
}
