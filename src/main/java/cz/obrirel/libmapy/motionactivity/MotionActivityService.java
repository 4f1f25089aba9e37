/*
 * Lazily creates one provider backed by Google Play services and forwards availability checks,
 * stream requests and interval changes to it. An interval set before the provider exists is only
 * stored and handed to its constructor. Once the provider exists, the interval is forwarded
 * directly.
 */
package cz.obrirel.libmapy.motionactivity;

import android.content.Context;

import cz.obrirel.libmapy.motionactivity.provider.GMSMotionActivityProvider;
import cz.obrirel.libmapy.motionactivity.provider.IMotionActivityProvider;
import cz.obrirel.libmapy.motionactivity.provider.MotionActivityRecognitionResult;

import io.reactivex.Flowable;

public class MotionActivityService implements IMotionActivityService {

	private Context mContext;
	private long mUpdateInterval = 1000;
	private IMotionActivityProvider mMotionActivityProvider;

	public MotionActivityService(Context context) {
		mContext = context;
	}

	private IMotionActivityProvider getMotionActivityProvider() {
		if (mMotionActivityProvider == null) {
			mMotionActivityProvider = new GMSMotionActivityProvider(mUpdateInterval);
		}
		return mMotionActivityProvider;
	}

	@Override
	public void setUpdateInterval(long updateInterval) {
		mUpdateInterval = updateInterval;
		if (mMotionActivityProvider != null) {
			mMotionActivityProvider.setUpdateInterval(updateInterval);
		}
	}

	public boolean isAvailable() {
		return getMotionActivityProvider().isSupported(mContext);
	}

	public Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable() {
		// The provider keeps this context for as long as its shared stream lives, so the
		// application context is passed rather than the one given to the constructor.
		return getMotionActivityProvider().obtainMotionActivityFlowable(mContext.getApplicationContext());
	}

}
