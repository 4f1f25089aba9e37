package cz.telsavan.widget;

/** A view that draws only the part of itself inside the given rectangle (its own coordinates). */
public interface ClipableView {
    void setClipRect(int left, int top, int right, int bottom);
}
