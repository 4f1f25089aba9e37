/*
 * Hosts a PlayerView in a framework Fragment and ties playback, network and headset events, and
 * the settings and cast dialogs to the fragment's lifecycle. The instance is retained and the view
 * is built on the application context, so createInternal moves the same PlayerView into each new
 * layout. DialogManager is rebuilt for each Activity, with its state carried over. Configuration
 * comes from XML in onInflate or from ParamsBuilder via setAttributes, and must be set before the
 * view is constructed to reach it. onPause and onResume pair up receiver registration, a delayed
 * player release and reopening a dialog.
 */
package cz.obrirel.lib_player;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.preferences.ICastChanger;
import cz.obrirel.lib_player.preferences.IPreferenceChanger;
import cz.obrirel.lib_player.preferences.settings.DialogManager;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.util.List;

/**
 * Wrapper fragment for player, to use in another fragments
 */
public class PlayerFragment extends Fragment {

    /**
     * The dialog that was open at the last onPause, as returned by DialogManager.isActive.
     */
    private int mDialogActive;

    private PlayerView mPlayer;

    private DialogManager mDialogManager;

    private ViewGroup mDialogContainer;

    private IPlayerFragmentListener mFragmentListener;


    private ConnectivityReceiver mConnectivityReceiver;

    private HeadsetReceiver mHeadsetReceiver;

    /**
     * True when pausePlaying in onPause returned true; onResume then calls resumePlaying once and
     * clears the flag.
     */
    private boolean mPlayerPausedOnResume;
    /**
     * Guards the two receivers so each register or unregister happens once per resume/pause cycle.
     */
    private boolean mIsRegistered;
    /**
     * Set by mReleaseAction once the delayed release has run; onResume then calls mPlayer.onResume
     * instead of cancelling the callback.
     */
    private boolean mPlayerReleasedOnResume;

    private int mLogo;
    private boolean mUseTexture;
    private int mPrimaryColor;
    private boolean mHandleDialog;

    /**
     * Seconds passed to setAdvertPartTime and setVideoPartTime; the XML defaults are 5 and 10,
     * while ParamsBuilder's default is 0.
     */
    private int mAdHitPart;
    private int mVideoHitPart;

    public PlayerFragment() {
    }

    /**
     * A code alternative to the XML attributes, applied by setAttributes. Fields left unset keep
     * Java defaults (false, 0) rather than the onInflate defaults; for example, handleDialog stays
     * false, so the back-key listener isn't installed.
     */
    public static final class ParamsBuilder {
        private boolean mUseTexture;
        private boolean mHandleDialog;
        private int mPrimaryColor;
        private int mLogo;
        private int mAdHitPart;
        private int mVideoHitPart;

        public ParamsBuilder() {

        }

        public ParamsBuilder useTexture(boolean useTexture) {
            mUseTexture = useTexture;
            return this;
        }

        public ParamsBuilder handleDialog(boolean handleDialog) {
            mHandleDialog = handleDialog;
            return this;
        }

        public ParamsBuilder color(int color) {
            mPrimaryColor = color;
            return this;
        }

        public ParamsBuilder logo(int resId) {
            mLogo = resId;
            return this;
        }

        public ParamsBuilder adHitPart(int adTime) {
            mAdHitPart = adTime;
            return this;
        }

        public ParamsBuilder videoHitPart(int videoTime) {
            mVideoHitPart = videoTime;
            return this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on recreation, and this null check also keeps a view
        // already built by setAttributes; configuration must be set before this point to reach the
        // constructor.
        if (mPlayer == null) {
            mPlayer = new PlayerView(getActivity().getApplicationContext(), mUseTexture, mPrimaryColor, mLogo);
        }
        mPlayer.setVideoPartTime(mVideoHitPart);
        mPlayer.setAdvertPartTime(mAdHitPart);
        mReleaseHandler = new Handler();
        mConnectivityReceiver = new ConnectivityReceiver();
        mHeadsetReceiver = new HeadsetReceiver();
        // Retaining the instance keeps mPlayer alive across Activity recreation; the view uses the
        // application context, so it doesn't hold on to the old Activity.
        setRetainInstance(true);
        if (mFragmentListener != null) {
            mFragmentListener.onPlayerCreated();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Called on every view creation, because the retained view may still be parented in the
        // previous layout.
        createInternal(getActivity());
        return mPlayer;
    }


    private void createInternal(Context context) {
        if (mPlayer == null) {
            mPlayer = new PlayerView(context.getApplicationContext(), mUseTexture, mPrimaryColor, mLogo);
        }
        // A view can have only one parent. Before moving it, the old parent gets a bitmap of the
        // current frame as its background, and then the view is removed.
        if (mPlayer.getParent() != null) {
            ViewGroup parent = (ViewGroup) mPlayer.getParent();
            parent.setBackground(new BitmapDrawable(getResources(), mPlayer.getCurrentFrame()));
            parent.removeView(mPlayer);
        }

        if (mDialogContainer == null) {
            mDialogContainer = mPlayer.findViewById(R.id.player_dialog_container);
        }
        // DialogManager is bound to the current Activity, so it is rebuilt each time and its saved
        // state restored into the new instance.
        if (mDialogManager == null) {
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
        } else {
            Bundle state = mDialogManager.saveState();
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
            mDialogManager.restoreState(state);
        }
        mDialogManager.setColor(mPrimaryColor);
        mPlayer.setPreferenceChangerImpl(mDialogManager);
        mPlayer.setCastChangerImpl(mDialogManager);
        // Keeps the host window's screen on while the player is shown.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mFragmentListener != null) {
            mFragmentListener.onPlayerViewCreated();
        }
        // Reapplied here because setAttributes may change the part times after onCreate.
        mPlayer.setVideoPartTime(mVideoHitPart);
        mPlayer.setAdvertPartTime(mAdHitPart);
    }


    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Attribute defaults: not resizable, the app's accent color, dialog handling on, no logo
        // (0), 5 for the advert part and 10 for the video part.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerFragment);
        mUseTexture = a.getBoolean(R.styleable.PlayerFragment_resizable, false);
        mPrimaryColor = a.getColor(R.styleable.PlayerFragment_accentColor, ContextCompat.getColor(getActivity(), R.color.colorAccent));
        mHandleDialog = a.getBoolean(R.styleable.PlayerFragment_autoHandleSettings, true);
        mLogo = a.getResourceId(R.styleable.PlayerFragment_logoInVideo, 0);
        mAdHitPart = a.getInt(R.styleable.PlayerFragment_advertPartHitSeconds, 5);
        mVideoHitPart = a.getInt(R.styleable.PlayerFragment_videoPartHitSeconds, 10);
        a.recycle();
    }

    /**
     * Copies every builder value, then runs createInternal. If a PlayerView already exists, the
     * constructor-only values (texture, color, logo) don't reach it. Color still reaches the new
     * DialogManager, and the part times are reapplied.
     */
    public void setAttributes(Context context, ParamsBuilder builder) {
        mUseTexture = builder.mUseTexture;
        mPrimaryColor = builder.mPrimaryColor;
        mHandleDialog = builder.mHandleDialog;
        mLogo = builder.mLogo;
        mAdHitPart = builder.mAdHitPart;
        mVideoHitPart = builder.mVideoHitPart;
        createInternal(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mFragmentListener != null) {
            mFragmentListener.onFragmentAttached();
        }
    }

    private Handler mReleaseHandler;

    /**
     * Runs RELEASE_DELAY after onPause unless onResume cancels it first; for example, a pause
     * followed by a resume 400 ms later leaves the player unreleased.
     */
    private Runnable mReleaseAction = new Runnable() {
        @Override
        public void run() {
            mPlayer.release();
            mPlayerReleasedOnResume = true;
        }
    };

    /**
     * In milliseconds.
     */
    private static final long RELEASE_DELAY = 1000;

    @Override
    public void onPause() {
        super.onPause();
        // The result records whether playback should restart in onResume.
        mPlayerPausedOnResume = mPlayer.pausePlaying();
        mReleaseHandler.postDelayed(mReleaseAction, RELEASE_DELAY);
        if (mIsRegistered) {
            getActivity().unregisterReceiver(mHeadsetReceiver);
            getActivity().unregisterReceiver(mConnectivityReceiver);
            mIsRegistered = false;
        }
        // Saved so that onResume can reopen the same dialog.
        mDialogActive = mDialogManager.isActive();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Either cancels the still-pending release, or, if it has already run, reinitialises the
        // player through onResume.
        if (!mPlayerReleasedOnResume) {
            mReleaseHandler.removeCallbacks(mReleaseAction);
        } else {
            mPlayer.onResume();
            mPlayerReleasedOnResume = false;
        }
        if (mPlayerPausedOnResume) {
            mPlayer.resumePlaying();
            mPlayerPausedOnResume = false;
        }
        if (!mIsRegistered) {
            getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            getActivity().registerReceiver(mHeadsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mIsRegistered = true;
        }
        if (getView() != null && mHandleDialog) {
            // The view must hold focus to receive key events through the listener below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // Back is handled on key up. With a dialog open it only closes the dialog and consumes
            // the event. Otherwise the Activity's back is invoked and the event is consumed too.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (mDialogManager.isActive() != 0) {
                                mDialogManager.hideDialog();
                                return true;
                            } else if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().onBackPressed();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
        // 1 = settings dialog, 2 = cast dialog
        if (mDialogActive == 1) {
            mPlayer.openSettings();
        } else if (mDialogActive == 2) {
            mPlayer.openCast();
        }
        if (mFragmentListener != null) {
            mFragmentListener.onFragmentResumed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending delayed release so it can't run after this direct release.
        mReleaseHandler.removeCallbacks(mReleaseAction);
        mPlayer.release();
    }

    public void resume() {
        mPlayer.resumePlaying();
    }

    public void pause() {
        mPlayer.pausePlaying();
    }

    public void rewind() {
        mPlayer.rewind();
    }

    public boolean isPlayingVideo() {
        return mPlayer.isPlayingVideo();
    }

    public boolean isPlayingAdvert() {
        return mPlayer.isPlayingAdvert();
    }

    /**
     * True while either the main video or an advert is playing.
     */
    public boolean isPlaying() {
        return isPlayingVideo() || isPlayingAdvert();
    }


    public boolean isSubtitlesEnabled() {
        return mPlayer.getCurrentConfig().isSubtitlesEnabled();
    }

    /**
     * The quality actually playing, as opposed to getSetQuality, which reads the maximum chosen in
     * the player config.
     */
    public QualityType getCurrentQuality() {
        return mPlayer.getActiveQuality();
    }

    public QualityType getSetQuality() {
        return mPlayer.getCurrentConfig().getMaxCurrentQuality();
    }

    public IPlayable getCurrentlyPlayedMedia() {
        return mPlayer.getCurrentMedia();
    }

    public void setMedia(PlayerMedia media, List<Advert> ad) {
        // Autoplay on, starting from position 0.
        mPlayer.setMedia(media, ad, true, 0);
    }

    public void setMediaNoAutoplay(PlayerMedia media, List<Advert> ad) {
        // Same as setMedia, but with autoplay off.
        mPlayer.setMedia(media, ad, false, 0);
    }

    public void addAdvert(Advert ad) {
        mPlayer.addAdvert(ad);
    }

    public void setProductPlacement(ProductPlacement placement) {
        mPlayer.setProductPlacement(placement);
    }

    public void setEventListener(IPlayerEvents listener) {
        mPlayer.setEventListener(listener);
    }


    public void setFragmentListener(IPlayerFragmentListener listener) {
        mFragmentListener = listener;
    }

    public void setPreferenceChangerImpl(IPreferenceChanger changer) {
        mPlayer.setPreferenceChangerImpl(changer);
    }

    /**
     * Edits the existing layout params in place, so the view must already have params.
     */
    public void setHeightParam(int paramInPx) {
        mPlayer.getLayoutParams().height = paramInPx;
    }

    public void setWidthParam(int param) {
        mPlayer.getLayoutParams().width = param;
    }

    /**
     * Only changes the fullscreen button's selected state.
     */
    public void toggleForcedFull(boolean fullscreen) {
        mPlayer.findViewById(R.id.btn_fullscreen).setSelected(fullscreen);
    }

    public void seekToPosition(long positionInSeconds) {
        mPlayer.seekToPosition(positionInSeconds);
    }

    public long getPosition() {
        return mPlayer.getPosition();
    }


    public void toggleSubtitles(boolean enabled) {
        mPlayer.toggleSubtitles(enabled);
    }

    public void skipAdvert(Advert ad, long positionInSeconds) {
        mPlayer.skipAdvert(ad, positionInSeconds);
    }

    public void setCastChangerImpl(ICastChanger changer) {
        mPlayer.setCastChangerImpl(changer);
    }

    public void setQuality(QualityType quality) {
        mPlayer.setQuality(quality);
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A noisy-audio broadcast, such as headphones being unplugged, pauses playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {


        /**
         * Starts as connected, so the first broadcast without a network triggers onConnectionLost.
         */
        private boolean mIsConnected = true;
        /**
         * Set at construction in onCreate, while getActivity returns the attached Activity.
         */
        private boolean mIsWifi = SimpleHttpClient.isWifi(getActivity().getApplicationContext());

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = SimpleHttpClient.isNetworkAvailable(context);

            // Callbacks fire only on transitions: true to false calls onConnectionLost once, and
            // repeated broadcasts with the same state do nothing.
            if (mIsConnected != connected) {
                if (connected) {
                    mPlayer.onConnectionEstablished();
                } else {
                    mPlayer.onConnectionLost();
                }
                mIsConnected = connected;
            }
            // Checked separately from connectivity, so a switch between Wi-Fi and another network
            // reports a type change even while staying connected.
            boolean wifi = SimpleHttpClient.isWifi(context);
            if (mIsWifi != wifi) {
                mIsWifi = wifi;
                mPlayer.onConnectionTypeChanged();
            }
        }
    }

    /**
     * Simple listener for fragment and it's player init
     */
    public interface IPlayerFragmentListener {
        /**
         * Called at the end of onCreate, and only if a listener has already been set by then.
         */
        void onPlayerCreated();

        /**
         * Called from createInternal each time the view is placed in a layout.
         */
        void onPlayerViewCreated();

        /**
         * Called from onAttach.
         */
        void onFragmentAttached();

        /**
         * Called last in onResume.
         */
        void onFragmentResumed();
    }

    /**
     * A non-null container gets a new FrameLayout added to host the dialogs; null returns them to
     * the player's built-in container. DialogManager is then rebuilt around it with any previous
     * state restored. Because createInternal only looks the container up when it is null, a custom
     * container stays in place after the view is recreated.
     */
    public void setSettingsDialogContainer(ViewGroup container) {
        if (container != null) {
            mDialogContainer = new FrameLayout(getActivity().getApplicationContext());
            container.addView(mDialogContainer);
        } else {
            mDialogContainer = mPlayer.findViewById(R.id.player_dialog_container);
        }
        if (mDialogManager != null) {
            Bundle state = mDialogManager.saveState();
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
            mDialogManager.restoreState(state);
        } else {
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
        }
        mDialogManager.setColor(mPrimaryColor);
        mPlayer.setPreferenceChangerImpl(mDialogManager);
        mPlayer.setCastChangerImpl(mDialogManager);
    }
}
