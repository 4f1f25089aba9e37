package cz.obrirel.libmapy;

/** The GPU's part, which Robolectric doesn't run: the render surface of the map comes up at a size. */
public final class MapHost {
    private MapHost() {}

    public static void surfaceReady(MapContext context, int width, int height) {
        context.getRender().onSurfaceChanged(null, width, height);
    }
}
