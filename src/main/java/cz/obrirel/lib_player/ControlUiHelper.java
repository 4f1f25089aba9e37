package cz.obrirel.lib_player;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Sbirka metod pro vizualni efekty pro ovladaci panely.
 */
class ControlUiHelper {
	/**
	 * ObjectAnimator resolves these by name to View setters (setScaleX, setScaleY,
	 * setTranslationY), so they must match exactly.
	 */
	private static final String PROPERTY_SCALE_X = "scaleX";
	private static final String PROPERTY_SCALE_Y = "scaleY";
	private static final String PROPERTY_TRANSLATION = "translationY";
	/**
	 * The play button grows from 0 past full size to 1.3 and settles back at 1.
	 */
	private static final float ANIM_SCALE_BUMP = 1.3f;
	private static final int ANIM_DURATION = 150;

	/**
	 * Controls start visible; togglePanel compares against this to decide whether to act.
	 */
	private boolean mControlsVisible = true;


	// animace tlacitka play
	private ObjectAnimator mScaleAnimX;
	private ObjectAnimator mScaleAnimY;
	// spodni panel s overlay ikonami
	private ObjectAnimator mTransAnimBottom;
	// feature titulky
	private ObjectAnimator mTransAnimSubtitles;
	// horni panel
	private ObjectAnimator mTransAnimTop;
	// nahradni animace pro kazdou puvodni animaci
	private final Map<ObjectAnimator, ObjectAnimator> mReplacements = new HashMap<>();


	boolean isControlVisible() {
		return mControlsVisible;
	}

	/**
	 * True only after calculateAnim has run; before that togglePanel moves nothing.
	 */
	boolean isReady() {
		return mScaleAnimX != null;
	}

	/**
	 * Vytvori animace pro prehravac
	 *
	 * @param bottomPanel hlavni panel s ovladacim prvky
	 * @param topPanel panel s nazvem videa
	 * @param playButton centralni tlacitko prehravani
	 * @param subtitlesButton prvek titulku posouvany spolu se spodnim panelem
	 */
	void calculateAnim(View bottomPanel, View topPanel, View playButton, View subtitlesButton) {
		// generovane animace pro tlacitko play
		mScaleAnimX = ObjectAnimator.ofPropertyValuesHolder(playButton,
				PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 0f, ANIM_SCALE_BUMP, 1f));
		mScaleAnimX.setDuration(ANIM_DURATION);

		mScaleAnimY = ObjectAnimator.ofPropertyValuesHolder(playButton,
				PropertyValuesHolder.ofFloat(PROPERTY_SCALE_Y, 0f, ANIM_SCALE_BUMP, 1f));
		mScaleAnimY.setDuration(ANIM_DURATION);

		// animace spodniho panelu
		PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(
				PROPERTY_TRANSLATION,
				0f, bottomPanel.getMeasuredHeight());

		// animace titulku
		mTransAnimSubtitles = ObjectAnimator.ofPropertyValuesHolder(subtitlesButton, transY);
		mTransAnimSubtitles.setDuration(ANIM_DURATION);

		// Shares the holder with the subtitles, so both slide down by the same bottom panel
		// height. Heights are measured here, so a zero height from an unmeasured view means no
		// movement.
		mTransAnimBottom = ObjectAnimator.ofPropertyValuesHolder(bottomPanel, transY);
		mTransAnimBottom.setDuration(ANIM_DURATION);

		// animace horniho panelu
		transY = PropertyValuesHolder.ofFloat(PROPERTY_TRANSLATION,
				0f, -topPanel.getMeasuredHeight());

		// The top panel slides up by its own measured height.
		mTransAnimTop = ObjectAnimator.ofPropertyValuesHolder(topPanel, transY);
		mTransAnimTop.setDuration(ANIM_DURATION);
	}

	/**
	 * Zobrazit / skryt ovladaci prvky. Provede animaci pro jednotlive prvky. Animace se vykona na UI threadu.
	 *
	 * @param hide true - animace zmizeni panelu
	 */
	void togglePanel(final boolean hide) {
		// Acts only on a real change (hide while visible, show while hidden). Repeated calls with
		// the same value are ignored.
		if (hide == mControlsVisible) {
			mControlsVisible = !hide;

			// Posted to the main looper, so callers may invoke this from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Showing plays the play-button bump forward and reverses the panel slides.
					// Hiding does the opposite.
					runOrCancel(mScaleAnimY, !hide);
					runOrCancel(mScaleAnimX, !hide);

					runOrCancel(mTransAnimBottom, hide);
					runOrCancel(mTransAnimSubtitles, hide);
					runOrCancel(mTransAnimTop, hide);
				}
			});
		}
	}

	/**
	 * Spusti animaci nebo zmeni smer animace.
	 *
	 * @param anim Spustena animace.
	 * @param forward Zda ma byt animace v dopredu nebo pozpatku.
	 */
	private void runOrCancel(ObjectAnimator anim, boolean forward) {
		if (anim != null) {
			ObjectAnimator replacement = mReplacements.get(anim);
			ObjectAnimator running = replacement != null && replacement.isRunning() ? replacement : anim;
			if (!running.isRunning()) {
				if (forward) {
					anim.start();
				} else {
					anim.reverse();
				}
			} else if (anim.getPropertyName() != null) {
				// A running animation is not reversed from its end. It is restarted from its
				// current value toward the new target.
				float value = (float) running.getAnimatedValue(anim.getPropertyName());
				// Expects the holder's text form to end with the last keyframe. For keyframes 0,
				// 1.3, 1 this gives end 1.0.
				String[] values = anim.getValues()[0].toString().split(" ");

				float end = Float.parseFloat(values[values.length - 1]);

				running.cancel();
				float from = value;
				// Going backward targets 0, the first keyframe of every animation built here.
				float to = forward ? end : 0f;

				// This replacement animator uses the default duration and is stored per original,
				// so later calls continue from it while it runs.
				replacement = ObjectAnimator.ofFloat(anim.getTarget(), anim.getPropertyName(), from, to);
				mReplacements.put(anim, replacement);
				replacement.start();
			}
		}
	}

}
