package cz.obrirel.lib_player;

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
import androidx.fragment.app.Fragment;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.preferences.ICastChanger;
import cz.obrirel.lib_player.preferences.IPreferenceChanger;
import cz.obrirel.lib_player.preferences.settings.DialogManager;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.util.List;

/**
 * Main player fragment.<br>
 * Use {@link androidx.fragment.app.FragmentManager} to attach instance to Activity and
 * FragmentManager will handle it's life-cycle. <br>
 * Some of params can be set by xml with attributes:<br>
 * {@code accentColor} player theme color<br>
 * {@code resizable} if player can be resized<br>
 * {@code autoHandleSettings} basic player settings dialog handling<br>
 * {@code logoInVideo} logo resource shown in video<br>
 * {@code advertPartHitSeconds} tracked hit part in seconds during advertising<br>
 * {@code videoPartHitSeconds} tracked hit part in seconds during video playing<br>
 * <p>
 * To handle life-cycle of {@link PlayerView} {@link androidx.fragment.app.Fragment#setRetainInstance(boolean)} is called during onCreate
 */
public class PlayerSupportFragment extends Fragment {

    /**
     * Milliseconds the player keeps its resources after onPause before it is released. A resume
     * within this window cancels the release.
     */
    private final static long RELEASE_DELAY = 1000;

    private BroadcastReceiver mConnectivityReceiver;
    private DialogManager mDialogManager;

    private PlayerView mPlayer;
    private ViewGroup mDialogContainer;

    private boolean mUseTexture;
    private boolean mHandleDialog;

    private int mPrimaryColor;
    private int mLogo;

    private IPlayerFragmentListener mFragmentListener;

    private boolean mIsRegistered;
    private HeadsetReceiver mHeadsetReceiver;

    /**
     * indicates if dialog manager is rendering any of dialogs. If rendered, it is saved and after
     * {@link #onResume()} is called, any of dialog will be rendered again.
     */
    private int mDialogActive;

    private boolean mPlayerPausedOnResume;
    private int mAdHitPart;
    private int mVideoHitPart;

    private Handler mReleaseHandler;

    private boolean mPlayerReleasedOnResume;
    /**
     * Runs on mReleaseHandler after RELEASE_DELAY. The flag tells onResume that the player must be
     * restored with onResume() rather than just un-paused.
     */
    private Runnable mReleaseAction = new Runnable() {
        @Override
        public void run() {
            mPlayer.release();
            mPlayerReleasedOnResume = true;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player may already exist: the instance is retained across activity re-creation, and
        // setAttributes() may have created it before onCreate.
        if (mPlayer == null) {
            // The application context keeps the retained view from referencing the activity that
            // created it.
            mPlayer = new PlayerView(getActivity().getApplicationContext(), mUseTexture, mPrimaryColor, mLogo);
        }
        // Applied again here and in createInternal, because the hit parts may come from onInflate
        // or from setAttributes at different points in the lifecycle.
        mPlayer.setVideoPartTime(mVideoHitPart);
        mPlayer.setAdvertPartTime(mAdHitPart);
        mReleaseHandler = new Handler();


        mConnectivityReceiver = new ConnectivityReceiver();

        mHeadsetReceiver = new HeadsetReceiver();

        //keeps the fragment instance across activity re-creation
        setRetainInstance(true);

        if (mFragmentListener != null) {
            mFragmentListener.onPlayerCreated();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createInternal(getActivity());

        return mPlayer;
    }

    /**
     * Called from onCreateView and from setAttributes, so every step has to cope with running more
     * than once on the same player.
     */
    private void createInternal(Context activity) {
        if (mPlayer == null) {
            mPlayer = new PlayerView(activity.getApplicationContext(), mUseTexture, mPrimaryColor, mLogo);
        }
        // A retained view is still attached to the previous activity's container. A view can have
        // only one parent, so it must be removed before it is returned from onCreateView.
        if (mPlayer.getParent() != null) {
            ViewGroup topParent = ((ViewGroup) mPlayer.getParent());
            // while possible re-create, the player should be maintained on surface, so that screen update is not made
            topParent.setBackground(new BitmapDrawable(getResources(), mPlayer.getCurrentFrame()));
            topParent.removeView(mPlayer);
        }
        if (mDialogContainer == null) {
            mDialogContainer = mPlayer.findViewById(R.id.player_dialog_container);
        }
        // The dialog manager holds the activity, so it is rebuilt for the current one. Its saved
        // state is carried over so an open dialog survives re-creation.
        if (mDialogManager == null) {
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
        } else {
            Bundle data = mDialogManager.saveState();
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
            mDialogManager.restoreState(data);
        }
        mDialogManager.setColor(mPrimaryColor);

        mPlayer.setPreferenceChangerImpl(mDialogManager);
        mPlayer.setCastChangerImpl(mDialogManager);

        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mFragmentListener != null) {
            mFragmentListener.onPlayerViewCreated();
        }
        mPlayer.setVideoPartTime(mVideoHitPart);
        mPlayer.setAdvertPartTime(mAdHitPart);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Defaults when an attribute is absent: no texture, autoHandleSettings on, no logo (0),
        // advert hit part 5 s, video hit part 10 s.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerFragment);

        mUseTexture = a.getBoolean(R.styleable.PlayerFragment_resizable, false);
        mPrimaryColor = a.getColor(R.styleable.PlayerFragment_accentColor,
                ContextCompat.getColor(getActivity(), R.color.colorAccent));
        mHandleDialog = a.getBoolean(R.styleable.PlayerFragment_autoHandleSettings, true);
        mLogo = a.getResourceId(R.styleable.PlayerFragment_logoInVideo, 0);
        mAdHitPart = a.getInt(R.styleable.PlayerFragment_advertPartHitSeconds, 5);
        mVideoHitPart = a.getInt(R.styleable.PlayerFragment_videoPartHitSeconds, 10);

        a.recycle();
    }

    /**
     * Construction via code, when the fragment is not inflated from xml
     *
     * @param context {@link Context} of creating context
     * @param attrs   {@link ParamsBuilder} builder of complex params
     */
    public void setAttributes(Context context, ParamsBuilder attrs) {
        // Unlike onInflate, values not set on the builder arrive as false or 0. That leaves dialog
        // handling off, the color 0 and no hit parts.
        mUseTexture = attrs.mUseTexture;
        mPrimaryColor = attrs.mPrimaryColor;
        mHandleDialog = attrs.mHandleDialog;
        mLogo = attrs.mLogo;
        mAdHitPart = attrs.mAdHitPart;
        mVideoHitPart = attrs.mVideoHitPart;

        // Builds the player right away, so onCreate reuses it instead of creating another.
        createInternal(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mFragmentListener != null) {
            mFragmentListener.onFragmentAttached();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers whether this pause actually stopped playback, so onResume restarts only what
        // it paused.
        mPlayerPausedOnResume = mPlayer.pausePlaying();
        mReleaseHandler.postDelayed(mReleaseAction, RELEASE_DELAY);
        // The flag keeps the receivers from being unregistered twice, which Android rejects with
        // an exception.
        if (mIsRegistered) {
            getActivity().unregisterReceiver(mHeadsetReceiver);
            getActivity().unregisterReceiver(mConnectivityReceiver);
            mIsRegistered = false;
        }
        // 0 means no dialog, 1 the settings dialog and 2 the cast dialog, matching what onResume
        // reopens.
        mDialogActive = mDialogManager.isActive();
    }

    @Override
    public void onResume() {
        super.onResume();

        //cancel the pending release, or resume the player if it was already released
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
            getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            getActivity().registerReceiver(mHeadsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mIsRegistered = true;
        }
        if (getView() != null) {
            if (mHandleDialog) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                // Back is handled on key-up only. With a dialog open, the press just closes it and
                // is consumed. Otherwise it goes to the activity, unless the activity is
                // finishing, and is consumed too.
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (mDialogManager.isActive() == 0) {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().onBackPressed();
                                        return true;
                                    }
                                } else {
                                    mDialogManager.hideDialog();
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
            }
        }
        // Reopens the dialog that was showing when the fragment paused.
        if (mDialogActive == 1) {
            mPlayer.openSettings();
        } else if (mDialogActive == 2) {
            mPlayer.openCast();
        }

        if (mFragmentListener != null) {
            mFragmentListener.onFragmentResumed();
        }
    }

    /**
     * With retained instance this runs only when the fragment is really destroyed, not on activity
     * re-creation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mReleaseHandler.removeCallbacks(mReleaseAction);
        mPlayer.release();
    }

    /**
     * use media controller to resume
     */
    public void resume() {
        mPlayer.resumePlaying();
    }

    /**
     * use media controller to pause
     */
    public void pause() {
        mPlayer.pausePlaying();
    }

    /**
     * use media controller to navigate to beginning
     */
    public void rewind() {
        mPlayer.rewind();
    }

    /**
     * @return true if player is playing video content
     */
    public boolean isPlayingVideo() {
        return mPlayer.isPlayingVideo();
    }

    /**
     * @return true if player is playing advert content
     */
    public boolean isPlayingAdvert() {
        return mPlayer.isPlayingAdvert();
    }

    /**
     * @return true if player is playing any content
     */
    public boolean isPlaying() {
        // True during either content type.
        return isPlayingVideo() || isPlayingAdvert();
    }

    /**
     * @return true if subtitles are enabled in current player config
     */
    public boolean isSubtitlesEnabled() {
        return mPlayer.getCurrentConfig().isSubtitlesEnabled();
    }

    /**
     * Provides the quality currently active in the player. Preferred quality is shown by {@link #getSetQuality()}
     *
     * @return currently active quality
     */
    public QualityType getCurrentQuality() {
        return mPlayer.getActiveQuality();
    }

    /**
     * @return max quality set in current player config
     */
    public QualityType getSetQuality() {
        return mPlayer.getCurrentConfig().getMaxCurrentQuality();
    }

    /**
     * @return media played in fragment
     */
    public IPlayable getCurrentlyPlayedMedia() {
        return mPlayer.getCurrentMedia();
    }

    /**
     * Sets media to player with autoplay, to switch autoplay off use
     * {@link #setMediaNoAutoplay(PlayerMedia, List)} instead
     *
     * @param media   {@link PlayerMedia} to be played in fragment
     * @param adverts {@link List} of {@link Advert} to be played with the media
     */
    public void setMedia(PlayerMedia media, List<Advert> adverts) {
        mPlayer.setMedia(media, adverts, true, 0);
    }

    /**
     * Sets media to player without autoplay, for autoplay use
     * {@link #setMedia(PlayerMedia, List)} instead
     *
     * @param media   {@link PlayerMedia} to be played in fragment
     * @param adverts {@link List} of {@link Advert} to be played with the media
     */
    public void setMediaNoAutoplay(PlayerMedia media, List<Advert> adverts) {
        mPlayer.setMedia(media, adverts, false, 0);
    }

    /**
     * Add advert to current playing list.
     *
     * @param advert advert to be added
     */
    public void addAdvert(Advert advert) {
        mPlayer.addAdvert(advert);
    }

    /**
     * @param placement instance of {@link ProductPlacement} to be used by player
     */
    public void setProductPlacement(ProductPlacement placement) {
        mPlayer.setProductPlacement(placement);
    }

    /**
     * @param eventListener {@link IPlayerEvents} of {@link PlayerView}
     */
    public void setEventListener(IPlayerEvents eventListener) {
        mPlayer.setEventListener(eventListener);
    }

    /**
     * @param listener {@link IPlayerFragmentListener} of whole {@link PlayerSupportFragment}
     */
    public void setFragmentListener(IPlayerFragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * @param listener {@link IPreferenceChanger} of player lib_prefs for settings dialog
     */
    public void setPreferenceChangerImpl(IPreferenceChanger listener) {
        mPlayer.setPreferenceChangerImpl(listener);
    }

    /**
     * @param height new height in pixels
     */
    public void setHeightParam(int height) {
        mPlayer.getLayoutParams().height = height;
    }

    /**
     * @param width new width in pixels
     */
    public void setWidthParam(int width) {
        mPlayer.getLayoutParams().width = width;
    }

    /**
     * @param full If true, fullscreen button is selected
     */
    public void toggleForcedFull(boolean full) {
        // Only changes the button's selected state. It does not resize the player.
        mPlayer.findViewById(R.id.btn_fullscreen).setSelected(full);
    }

    /**
     * Seek player to specific position
     *
     * @param position in ms
     */
    public void seekToPosition(long position) {
        mPlayer.seekToPosition(position);
    }

    /**
     * @return current position in ms
     */
    public long getPosition() {
        return mPlayer.getPosition();
    }

    /**
     * Toggles subtitles on/off
     *
     * @param toggled on/off
     */
    public void toggleSubtitles(boolean toggled) {
        mPlayer.toggleSubtitles(toggled);
    }

    /**
     * Skips given advert in player.
     *
     * @param advert   to be skipped
     * @param position position of advert to skip
     */
    public void skipAdvert(Advert advert, long position) {
        mPlayer.skipAdvert(advert, position);
    }

    /**
     * @param castChanger {@link ICastChanger} for setting cast library
     */
    public void setCastChangerImpl(ICastChanger castChanger) {
        mPlayer.setCastChangerImpl(castChanger);
    }

    /**
     * Set quality to current player
     *
     * @param qualityType {@link QualityType} to be set with
     */
    public void setQuality(QualityType qualityType) {
        mPlayer.setQuality(qualityType);
    }

    /**
     * By default, {@link PlayerView} contains layout for Dialog manager, if app wants custom dialog container, use this.
     *
     * @param dialogParentView custom view into which dialogs will be created
     */
    public void setSettingsDialogContainer(ViewGroup dialogParentView) {
        // Dialogs go into a new FrameLayout added to the given parent. Null switches back to the
        // container inside the player's layout.
        if (dialogParentView != null) {
            mDialogContainer = new FrameLayout(getActivity().getApplicationContext());
            dialogParentView.addView(mDialogContainer);
        } else {
            mDialogContainer = mPlayer.findViewById(R.id.player_dialog_container);
        }

        Bundle data;
        if (mDialogManager != null) {
            data = mDialogManager.saveState();
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
            mDialogManager.restoreState(data);
        } else {
            mDialogManager = new DialogManager(getActivity(), mDialogContainer, mPlayer);
        }
        mDialogManager.setColor(mPrimaryColor);
        mPlayer.setPreferenceChangerImpl(mDialogManager);
        mPlayer.setCastChangerImpl(mDialogManager);
    }

    /**
     * Notifies player about connection availability and connection type changes
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Starts as connected, so only a report of lost connectivity triggers a callback first.
         */
        private boolean mIsConnected = true;
        /**
         * Read when the receiver is created in onCreate. Later broadcasts report a type change
         * only relative to the last known value.
         */
        private boolean mIsWifi = SimpleHttpClient.isWifi(getActivity().getApplicationContext());

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = SimpleHttpClient.isNetworkAvailable(context);
            if (mIsConnected != isConnected) {
                if (isConnected) {
                    mPlayer.onConnectionEstablished();
                } else {
                    mPlayer.onConnectionLost();
                }
                mIsConnected = isConnected;
            }
            // Checked independently of the connectivity change, so one broadcast can trigger both
            // callbacks.
            boolean isWifi = SimpleHttpClient.isWifi(context);
            if (isWifi != mIsWifi) {
                mIsWifi = isWifi;
                mPlayer.onConnectionTypeChanged();
            }
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses playback when audio is about to move to the speaker, for example when
            // headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    }

    public interface IPlayerFragmentListener {
        /**
         * After fragment is attached
         */
        void onFragmentAttached();

        /**
         * After {@link PlayerView} was created
         */
        void onPlayerCreated();

        /**
         * After {@link PlayerView}-visible part of fragment is created
         */
        void onPlayerViewCreated();

        /**
         * After fragment is resumed
         */
        void onFragmentResumed();
    }

    /**
     * Builder for {@link PlayerSupportFragment} if not created via inflating
     */
    public static final class ParamsBuilder {

        private boolean mUseTexture;
        private boolean mHandleDialog;

        private int mPrimaryColor;
        private int mLogo;
        private int mAdHitPart;
        private int mVideoHitPart;

        public ParamsBuilder useTexture(boolean useTexture) {
            mUseTexture = useTexture;
            return this;
        }

        public ParamsBuilder handleDialog(boolean handleDialog) {
            mHandleDialog = handleDialog;
            return this;
        }

        public ParamsBuilder color(int primaryColor) {
            mPrimaryColor = primaryColor;
            return this;
        }

        public ParamsBuilder logo(int logo) {
            mLogo = logo;
            return this;
        }

        public ParamsBuilder adHitPart(int adHitPart) {
            mAdHitPart = adHitPart;
            return this;
        }

        public ParamsBuilder videoHitPart(int videoHitPart) {
            mVideoHitPart = videoHitPart;
            return this;
        }
    }

}
