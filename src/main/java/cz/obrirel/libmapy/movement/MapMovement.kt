package cz.obrirel.libmapy.movement

import cz.obrirel.libmapy.controller.MapSpaceController
import cz.obrirel.libmapy.core.jni.datatype.Vector3d

/**
 * Simplified move/scale/tilt/rotate of the map state.
 * Acts as a wrapper for the map controller. It calculates the initial states and specialized
 * methods for touch left right east south west... etc.
 *
 */
class MapMovement(
    private val mapSpaceController: MapSpaceController,
    val viewportPivotX: Double,
    val viewportPivotY: Double,
    val tiltRange: Double
) {
    private val pivotInMercators: Vector3d?
    private val startMercators: Double
    private val startRotation: Double
    private val startTilt: Double

    //tilt range assumes a maximum tilt of 65
    private val maxTiltDistance: Double
    private val minTiltDastence: Double


    init {
        pivotInMercators =
            mapSpaceController.convertPxToMapPosition(viewportPivotX, viewportPivotY)
        startMercators = mapSpaceController.getMercatorsPerPx()
        startRotation = mapSpaceController.rotation
        startTilt = mapSpaceController.tiltAngle

        // Remaining tilt distance in each direction, scaled linearly to 65. A start tilt of 13
        // with a range of 100 gives a max of 80 and a min of -20.
        maxTiltDistance = tiltRange - startTilt / 65.0 * tiltRange
        minTiltDastence = -(startTilt / 65.0) * tiltRange


        // Cancels camera animations so the gesture proceeds from the state captured above.
        mapSpaceController.cancelCameraAnims();
    }


    fun setMPP(mpp: Float) {
        mapSpaceController.setMercatorsPerPx(mpp)
    }
    /**
     * Absolute scale factor relative to the start scale.
     */
    fun scaleMercatorsPerPixelBy(scale: Float) {
        // Absolute scaling: a scale of 2.0 always doubles the start value, not the current one.
        mapSpaceController.setMercatorsPerPx((startMercators * scale).toFloat())
    }

    /**
     * Absolute rotation relative to the start rotation.
     */
    fun rotateBy(rotationRad: Double) {
        // Absolute rotation: repeated calls with the same angle give the same rotation.
        mapSpaceController.rotation = startRotation - rotationRad
    }

    /**
     * Move the map anchored to the given screen coordinate (for example a pinch focal point).
     */
    fun moveTo(x: Double, y: Double) {
        //map world coordinates snapped under the mouse
        if (pivotInMercators != null) {
            val mapPosition = mapSpaceController.mapPosition
            if (mapPosition != null) {
                val pixelPos =
                    mapSpaceController.convertPxToMapPosition(x, y, pivotInMercators.z)
                if (pixelPos != null) { //map can be not initialized
                    // Shifts the map by the offset between the pivot's start map point and the
                    // point now under (x, y), measured at the pivot's z.
                    mapSpaceController.setMapPosition(
                        pivotInMercators.x + mapPosition.x - pixelPos.x,
                        pivotInMercators.y + mapPosition.y - pixelPos.y
                    )
                }
            }
        }
    }

    /**
     * Move the map so that the start screen quad will go through pivot.
     */
    fun moveToPivot() {
        moveTo(viewportPivotX, viewportPivotY)
    }

    /**
     * Tilts by the given distance; a full tiltRange adds the maximum tilt of 65.
     */
    fun tiltBy(tilt: Double) {
        // Relative to the current tilt, unlike scale and rotation. With a range of 200, a tilt of
        // 100 adds 32.5.
        val tiltDelta = (tilt / tiltRange) * 65.0
        mapSpaceController.tiltAngle = mapSpaceController.tiltAngle + tiltDelta
    }
}
