/*
 * Converts an array of point-of-interest structs into Poi objects carrying a name, a description
 * and a distance.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

public class Poi {

    public String name;
    public String description;
    public int distance;

    Poi(String name, String description, int distance) {
        this.name = name;
        this.description = description;
        this.distance = distance;
    }

    public static Poi[] getPoisFromStruct(AnucArray poisArray) {
        if (poisArray == null) {
            return null;
        }

        // Both a null and an empty array yield null rather than an empty array.
        Poi[] retVal = null;

        if (poisArray.getLength() > 0) {
            retVal = new Poi[poisArray.getLength()];
            for (int i = 0; i < poisArray.getLength(); i++) {
                AnucStruct struct = poisArray.getStruct(i);
                String name = struct.getString("name", null);
                String description = struct.getString("description", null);
                // The distance is read as a double and truncated toward zero, so 12.9 becomes 12;
                // a missing value gives 0.
                int distance = (int) struct.getDouble("distance", 0.0);
                retVal[i] = new Poi(name, description, distance);
            }
        }

        return retVal;
    }
}
