/*
 * A settings radio row for one cast endpoint, showing an icon and a text label. init takes the
 * layout from the parent class and looks up the image and label views in it, and
 * createViewFromCastEndpoint builds a row and fills those views from the endpoint. Chrome
 * endpoints get a picture and text; a row for any other endpoint type is filled with null for
 * both.
 */
package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.obrirel.lib_player.R;
import cz.obrirel.lib_player.cast.CastEndpoint;

/**
 * Customized radio for selecting cast option. Allows to define custom icon and description
 */
public class CastRadio extends SettingsRadio {

    private ImageView mImageView;
    private TextView mLabelView;

    public CastRadio(Context context) {
        super(context);
    }

    public CastRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CastRadio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View init(Context context, AttributeSet attrs) {
        View layout = super.init(context, attrs);

        mImageView = layout.findViewById(R.id.dialog_cast_image);
        mLabelView = layout.findViewById(R.id.dialog_cast_info);

        return layout;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.settings_item_cast;
    }

    protected void setLabelView(Drawable dr, String tag) {
        mImageView.setImageDrawable(dr);
        mLabelView.setText(tag);
    }

    public static View createViewFromCastEndpoint(Context context, CastEndpoint endpoint) {
        CastRadio castRadio = new CastRadio(context);

        String tag = null;
        Drawable dr = null;

        // Only Chrome endpoints set dr and tag, so any other type reaches setLabelView with both
        // still null.
        if (endpoint.type == CastEndpoint.CastEndpointType.CET_Chrome) {

            // The default endpoint is shown as this device with a phone icon, while the others
            // show their own label and the chromecast icon.
            if (!endpoint.isDefault()) {
                dr = ContextCompat.getDrawable(context, R.mipmap.ic_chromecast);
                tag = endpoint.getLabel();
            } else {
                dr = ContextCompat.getDrawable(context, R.mipmap.ic_phone);
                tag = context.getResources().getString(R.string.cz_obrirel_lib_player_dialog_this_device);
            }

        }

        castRadio.setLabelView(dr, tag);

        return castRadio;
    }
}
