package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class DialogLayout extends FrameLayout {



    /**
     * initLayout runs inside the superclass constructor. Subclass fields are still at their
     * defaults then, and a subclass field initializer would overwrite anything initLayout set.
     */
    public DialogLayout(Context context) {
        super(context);
        initLayout(context, null);
    }

    public DialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public DialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }


    public void setDialogListener(IDialogListener mIDialogListener) {
        this.mIDialogListener = mIDialogListener;
    }

    /**
     * Hides the layout and returns the result back to the caller
     */
    protected void finish(Object result) {
        // The layout is hidden before the listener is told the result.
        setVisibility(GONE);

        if (mIDialogListener != null) {
            mIDialogListener.onResult(result);
        }

        // The listener is cleared, so a second finish delivers no result.
        mIDialogListener = null;
    }

    protected abstract void initLayout(Context context, AttributeSet attrs);

    /**
     * Helper interface used for creating builders for dialogs to hide their complexity to outer modules
     */
    public interface IDialogBuilder {
        /**
         * Builds the dialog
         *
         * @return Dialog that has beed built
         */
        DialogLayout build();

    }


    protected IDialogListener mIDialogListener;

    public interface IDialogListener {
        void onResult(Object object);

        void onFinish();

        void onSelectedIdx(int idx);
    }
}
