package cz.obrirel.libmapy.location;

/** How often and how precisely locations are wanted. */
public interface LocationUpdateCriterion {
    long getUpdateInterval();

    int getFastestInterval();

    /** The Play services priority (100 = high accuracy). */
    int getUpdatePriority();

    float getMinDistance();
}
