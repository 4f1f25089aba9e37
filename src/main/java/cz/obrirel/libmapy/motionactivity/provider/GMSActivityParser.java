/*
 * Converts a Play services activity recognition result into the library's
 * MotionActivityRecognitionResult. Each probable activity keeps its order and becomes a motion
 * type with a confidence scaled to 0..1, and the result's time is carried over unchanged.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/** Play services' recognised activities as the library's own: each type with its confidence (0..1). */
public final class GMSActivityParser {
    private GMSActivityParser() {}

    public static MotionActivityRecognitionResult mapToMotionActivityRecognitionResult(ActivityRecognitionResult result) {
        List<MotionActivityRecognitionResult.MotionActivity> activities = new ArrayList<>();
        for (DetectedActivity activity : result.getProbableActivities()) {
            // Play services reports confidence as 0..100, so a value of 75 becomes 0.75.
            activities.add(new MotionActivityRecognitionResult.MotionActivity(type(activity.getType()),
                    activity.getConfidence() / 100.0));
        }
        // The timestamp is passed through unchanged from the recognition result.
        return new MotionActivityRecognitionResult(activities, result.getTime());
    }

    /**
     * WALKING and ON_FOOT both become WALKING, and every type not listed here falls to UNKNOWN.
     */
    private static MotionActivityRecognitionResult.MotionActivity.MotionType type(int type) {
        switch (type) {
            case DetectedActivity.STILL:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.STATIONARY;
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.WALKING;
            case DetectedActivity.RUNNING:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.RUNNING;
            case DetectedActivity.ON_BICYCLE:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.CYCLING;
            case DetectedActivity.IN_VEHICLE:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.IN_VEHICLE;
            default:
                return MotionActivityRecognitionResult.MotionActivity.MotionType.UNKNOWN;
        }
    }
}
