/*
 * Holds a geometry type string and its points, starting with an empty mutable list.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.List;

public class MapGeometry {

    public String type;
    public List<Point> points;

    public MapGeometry() {
        points = new ArrayList<Point>();
    }
}
