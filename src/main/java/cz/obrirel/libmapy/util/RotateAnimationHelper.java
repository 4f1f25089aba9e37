/*
 * The setter and getter pass straight to the map controller, narrowing its double rotation to
 * float, so an animator can set and read the property by name.
 */
package cz.obrirel.libmapy.util;

import cz.obrirel.libmapy.controller.MapSpaceController;

/** The "rotation" property an ObjectAnimator turns the map with. */
public class RotateAnimationHelper {
    private final MapSpaceController mController;

    public RotateAnimationHelper(MapSpaceController controller) {
        mController = controller;
    }

    public void setRotation(float degrees) {
        mController.setRotation(degrees);
    }

    public float getRotation() {
        return (float) mController.getRotation();
    }
}
