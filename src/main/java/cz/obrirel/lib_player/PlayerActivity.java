/*
 * Shows one media item in a player fragment, with the item's details passed as Intent extras.
 * IntentBuilder writes each value under a string key and onCreate reads the same keys back, so the
 * two sets of key names must stay in step. Numeric extras use the type's minimum value to mean
 * "not given", and onCreate checks for it before applying color and logo. The fragment comes from
 * the inflated layout, so getPlayer and setEventListener only work after onCreate has run.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.obrirel.lib_player.advert.Advert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Player activity. You can feed it with Intent, but IntentBuilder is preferred
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Filled from the launching Intent in onCreate; each string is null when its extra is absent.
     */
    private String mTitle;
    private String mDescription;
    private String mThumbnailUrl;
    private String mCaptionImageUrl;
    private String mSubtitlesUri;
    private String mSimpleUrl;
    private String mIncompleteSplUrl;
    private String mCastUrl;
    /**
     * Long.MIN_VALUE when no duration extra was sent.
     */
    private long mDuration;
    /**
     * Integer.MIN_VALUE means not set, as checked in onCreate; the same holds for logo.
     */
    private int color;
    private int logo;

    private PlayerSupportFragment mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // These key strings must match those written in IntentBuilder.build; a mismatched key just
        // leaves the field null.
        mTitle = getIntent().getStringExtra("mTitle");
        mDescription = getIntent().getStringExtra("mDescription");
        mThumbnailUrl = getIntent().getStringExtra("mThumbnailUrl");
        mCaptionImageUrl = getIntent().getStringExtra("mCaptionImageUrl");
        mSubtitlesUri = getIntent().getStringExtra("mSubtitlesUri");
        mIncompleteSplUrl = getIntent().getStringExtra("mIncompleteSplUrl");
        mCastUrl = getIntent().getStringExtra("mCastUrl");
        mSimpleUrl = getIntent().getStringExtra("mSimpleUrl");
        // Missing numeric extras fall back to the same MIN_VALUE markers that IntentBuilder uses
        // as defaults, so "never set" and "not sent" arrive as the same value.
        mDuration = getIntent().getLongExtra("mDuration", Long.MIN_VALUE);
        color = getIntent().getIntExtra("mColor", Integer.MIN_VALUE);
        logo = getIntent().getIntExtra("mLogo", Integer.MIN_VALUE);
        // The fragment is declared in activity_player, so this lookup depends on setContentView
        // having run first.
        mPlayer = (PlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment);
        mPlayer.setEventListener(new SimplePlayerListener() {
            @Override
            public void onForceFullscreenChange(boolean fullscreen) {

            }
        });
        ArrayList<Advert> adverts = new ArrayList<>();
        PlayerSupportFragment.ParamsBuilder builder = new PlayerSupportFragment.ParamsBuilder();
        // Only real values reach the builder; for example, an Intent without "mColor" yields
        // Integer.MIN_VALUE and this call is skipped.
        if (color != Integer.MIN_VALUE) {
            builder = builder.color(color);
        }
        if (logo != Integer.MIN_VALUE) {
            builder = builder.logo(logo);
        }
        builder.handleDialog(true);
        // Passes an empty advert list together with the media assembled from the extras.
        mPlayer.setMedia(getPlayerMedia(), adverts);
    }

    /**
     * Maps every stored field onto the media builder; null strings and a Long.MIN_VALUE duration
     * are passed through as they are.
     */
    private PlayerMedia getPlayerMedia() {
        return new PlayerMedia.PlayerMediaBuilder()
                .splUrl(mIncompleteSplUrl)
                .simpleUrl(mSimpleUrl)
                .subtitlesUrl(mSubtitlesUri)
                .captionImageUrl(mCaptionImageUrl)
                .castUrl(mCastUrl)
                .description(mDescription)
                .duration(mDuration)
                .title(mTitle)
                .thumbnailUrl(mThumbnailUrl)
                .build();
    }

    /**
     * Collects launch values and turns them into an Intent aimed at PlayerActivity; each setter
     * returns the builder for chaining, and a later call overwrites an earlier one.
     */
    public static class IntentBuilder {
        private String mTitle;
        private String mDescription;
        private String mThumbnailUrl;
        private String mCaptionImageUrl;
        private String mSubtitlesUri;
        private String mSimpleUrl;
        private String mIncompleteSplUrl;
        private String mCastUrl;
        /**
         * These defaults match the markers that onCreate treats as absent.
         */
        private long mDuration = Long.MIN_VALUE;
        private int color = Integer.MIN_VALUE;
        private int logo = Integer.MIN_VALUE;

        /**
         * Held weakly so the builder doesn't keep the Context alive; build needs it to still be
         * reachable, because the Intent's target component is resolved from it.
         */
        private WeakReference<Context> ctx;

        public IntentBuilder(Context ctx) {
            this.ctx = new WeakReference<>(ctx);
        }

        public IntentBuilder simpleUrl(String url) {
            mSimpleUrl = url;
            return this;
        }

        public IntentBuilder splUrl(String url) {
            mIncompleteSplUrl = url;
            return this;
        }

        public IntentBuilder subtitlesUrl(String url) {
            mSubtitlesUri = url;
            return this;
        }

        public IntentBuilder title(String url) {
            mTitle = url;
            return this;
        }

        public IntentBuilder description(String url) {
            mDescription = url;
            return this;
        }


        public IntentBuilder captionImageUrl(String url) {
            mCaptionImageUrl = url;
            return this;
        }

        public IntentBuilder thumbnailUrl(String url) {
            mThumbnailUrl = url;
            return this;
        }


        public IntentBuilder castUrl(String url) {
            mCastUrl = url;
            return this;
        }

        public IntentBuilder duration(long duration) {
            mDuration = duration;
            return this;
        }

        /**
         * Writes every field, including null ones, so the values come back in onCreate as null or
         * as the MIN_VALUE markers.
         */
        public Intent build() {
            Intent intent = new Intent(ctx.get(), PlayerActivity.class);
            intent.putExtra("mIncompleteSplUrl", mIncompleteSplUrl);
            intent.putExtra("mSimpleUrl", mSimpleUrl);
            intent.putExtra("mSubtitlesUri", mSubtitlesUri);
            intent.putExtra("mTitle", mTitle);
            intent.putExtra("mCastUrl", mCastUrl);
            intent.putExtra("mDescription", mDescription);
            intent.putExtra("mCaptionImageUrl", mCaptionImageUrl);
            intent.putExtra("mThumbnailUrl", mThumbnailUrl);
            intent.putExtra("mDuration", mDuration);
            // The keys are "mColor" and "mLogo", although the fields are named color and logo;
            // onCreate reads these same keys.
            intent.putExtra("mColor", color);
            intent.putExtra("mLogo", logo);
            return intent;
        }
    }

    /**
     * Null until onCreate has run.
     */
    public PlayerSupportFragment getPlayer() {
        return mPlayer;
    }

    /**
     * Must be called after onCreate, since mPlayer is assigned there; it replaces the listener set
     * in onCreate.
     */
    public void setEventListener(SimplePlayerListener listener) {
        mPlayer.setEventListener(listener);
    }
}
