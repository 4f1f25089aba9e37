package cz.obrirel.libmapy;

/** Whether the render surface exists, and its size in pixels. */
public class MapViewportState {
    public final boolean initialized;
    public final int width;
    public final int height;

    public MapViewportState(boolean initialized, int width, int height) {
        this.initialized = initialized;
        this.width = width;
        this.height = height;
    }
}
