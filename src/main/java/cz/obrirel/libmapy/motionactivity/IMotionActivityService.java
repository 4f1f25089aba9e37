package cz.obrirel.libmapy.motionactivity;

import cz.obrirel.libmapy.motionactivity.provider.MotionActivityRecognitionResult;

import io.reactivex.Flowable;

public interface IMotionActivityService {

    /**
     * Check if motion activity data are available
     * @return True or false.
     */
    boolean isAvailable();

    Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable();

    /**
     * Interval between activity updates, in milliseconds; it also takes effect on a stream that is
     * already running.
     */
    void setUpdateInterval(long updateInterval);

}
