package cz.obrirel.libmapy.motionactivity.provider;

import android.content.Context;

import io.reactivex.Flowable;

public interface IMotionActivityProvider {

    /**
     * Check if motion activity data are available
     * @return True or false.
     */
    boolean isSupported(Context context);

    void setUpdateInterval(long updateIntervalMs);

    /**
     * Returns the stream of recognition results; the context is kept and used to register
     * receivers.
     */
    Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context context);

}
