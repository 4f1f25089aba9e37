package cz.obrirel.libmapy.util;

/** Render statistics of the map. */
public class DebugInfo {
    public int fps;
    public int nativeFps;
    public int drawCount;
    public int renderObjects;
    public int triangles;
    public float scale;
    public int zoom;
}
