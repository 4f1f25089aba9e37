/*
 * Holds one recognition update: the candidate activities, each a motion type with a confidence,
 * plus the time of recognition. The list is stored and returned as given without copying, so later
 * changes made through either reference show through.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import java.util.List;

public class MotionActivityRecognitionResult {

    private List<MotionActivity> mActivities;
    private long mRecognitionTimestamp;

    public MotionActivityRecognitionResult(List<MotionActivity> activities, long timestamp) {
        mActivities = activities;
        mRecognitionTimestamp = timestamp;
    }

    public List<MotionActivity> getActivities() {
        return mActivities;
    }

    public long getRecognitionTimestamp() {
        return mRecognitionTimestamp;
    }

    /**
     * A single candidate activity. Several can appear in one result, each with its own confidence.
     */
    public static class MotionActivity {

        public enum MotionType {
            UNKNOWN,
            STATIONARY,
            WALKING,
            RUNNING,
            CYCLING,
            IN_VEHICLE
        }

        private MotionType mType;
        private double mConfidence;

        public MotionActivity(MotionType type, double confidence) {
            mType = type;
            mConfidence = confidence;
        }

        public MotionType getType() {
            return mType;
        }

        public double getConfidence() {
            return mConfidence;
        }

    }

}
