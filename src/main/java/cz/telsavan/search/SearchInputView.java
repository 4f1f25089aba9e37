package cz.telsavan.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;

/**
 * Text input view for auto suggest controller to
 * interact with suggestions.
 *
 *
 */
public class SearchInputView extends AutoCompleteTextView {

    private OnSearchInputFocusListener mOnSearchInputFocusListener;
    private OnSoftKeyPressedListener mOnSoftKeyPressedListener;

    // Tells if dropdown is visible even if there is not a query
    private boolean mDropdownVisibleWithoutQuery = false;

    // Tells if the row dismiss function call is allowed
    private boolean mDropdownDismissEnabled = false;

    // By default replace the text if allowed
    private boolean mAutoReplaceText = true;

    // By default clear the text when back key is clicked
    private boolean mClearOnBackKey = true;

    public SearchInputView(Context context) {
        super(context);
    }

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Handles both threshold==0 issues and stops from broadcasting
     * events to filter only after this event is intentionally called by
     * programmer
     *
     * @return True if ready to filter
     */
    @Override
    public boolean enoughToFilter() {
        // With the flag set, filtering runs even on empty text. A threshold cannot express this,
        // since AutoCompleteTextView treats values below 1 as 1.
        return mDropdownVisibleWithoutQuery || (getText().length() >= getThreshold());
    }

    /**
     * Tells the view to show suggestion dropdown event if there is not a query yet. This
     * is helpful when user returns to app and a resource (like image) is already selected.
     *
     * @param visible True if visible
     */
    public void setDropdownVisibleWithoutQuery(boolean visible) {
        mDropdownVisibleWithoutQuery = visible;
    }

    /**
     * Handles the sequence of calling dismiss with lost focus calls
     */
    @Override
    public void dismissDropDown() {
        // Starts false, so the first dismiss request, and the first after
        // enableDropdownDismiss(false), is ignored. Every request re-enables dismissing for the
        // next one.
        if (mDropdownDismissEnabled) {
            super.dismissDropDown();
        }
        mDropdownDismissEnabled = true;
    }

    /**
     * Allows or disallows the dismiss function if under the keyboard button pressed.
     *
     * @param enabled True if allowed
     */
    void enableDropdownDismiss(boolean enabled) {
        mDropdownDismissEnabled = enabled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Do not elevate this keycode for soft keyboard key if the dropdown is visible
        // unless we are having the valid query and forcing this
        if (mDropdownVisibleWithoutQuery || !isPopupShowing()) {
            // Back is handled here only when the popup is hidden or shown without a query.
            // Otherwise super lets back close the popup first.
            if (keyCode == KeyEvent.KEYCODE_BACK && hasFocus()) {

                if (mClearOnBackKey) {
                    // Force losing focus whenever back button is pressed
                    clearFocus();
                    // This dismiss may be swallowed if dismissing is disabled, but it re-enables
                    // it.
                    dismissDropDown();
                    if (mOnSearchInputFocusListener != null) {
                        mOnSearchInputFocusListener.onSearchInputFocusCleared();
                        mOnSearchInputFocusListener.onBackKeyClear();
                    }
                } else {
                    clearFocus();
                }

                // The event is consumed only for a disabled view. An enabled view lets back
                // continue, for example to hide the soft keyboard.
                return !isEnabled();
            }
        }

        // Any other key, or back with the popup showing, allows the next dismiss.
        enableDropdownDismiss(true);
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Tells the view to clear on back key click when accepting new text changes
     * Note the view flags "imeOptions" are required to enable back key
     *
     * @param clearOnBackKey true if requested or false for just a focus loss
     */
    public void setClearOnBackKey(boolean clearOnBackKey) {
        mClearOnBackKey = clearOnBackKey;
    }

    /**
     * Tells the view not to replace the text when suggestion is accepted.
     * The set text still sets the text.
     *
     * @param autoReplaceText True replace the text when suggestion is clicked
     */
    public void setAutoReplaceText(boolean autoReplaceText) {
        mAutoReplaceText = autoReplaceText;
    }

    /**
     * Interface for tracking search input focus
     */
    public interface OnSearchInputFocusListener {
        /**
         * No need to implement but you can for tracking
         */
        void onSearchInputFocusCleared();

        /**
         * Called when back button is used for clearing the text
         */
        void onBackKeyClear();
    }

    /**
     * A listener that is called after the back button is clicked and the search
     * input loses focus
     *
     * @param onSearchInputFocusListener Search input focus listener,
     */
    public void setOnSearchInputFocusListener(OnSearchInputFocusListener onSearchInputFocusListener) {
        mOnSearchInputFocusListener = onSearchInputFocusListener;
    }

    @Override
    protected void replaceText(CharSequence text) {
        // A picked suggestion leaves the text unchanged when the view is disabled or auto replace
        // is off.
        if (isEnabled() && mAutoReplaceText) {
            super.replaceText(text);
        }
    }

    /**
     * A custom input connection for handling the
     * delete commands and replacing on regular input
     */
    private class AnuSearchInputConnection extends InputConnectionWrapper {

        public AnuSearchInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                event.getKeyCode();
            }

            // The listener sees every key event, both down and up, before it is forwarded.
            if(mOnSoftKeyPressedListener != null) {
                mOnSoftKeyPressedListener.onSoftKeyPressed(event);
            }

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single-character backspace sent as text deletion becomes DEL down and up, so key
            // listeners see it like a hardware key. The listener is called twice.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Keeps null when the view offers no input connection.
        return inputConnection != null ? new AnuSearchInputConnection(super.onCreateInputConnection(outAttrs),
                true) : inputConnection;
    }

    /**
     * Sets a listener that feedbacks about special pressed keys
     * @param listener OnSoftKeyPressedListener
     */
    public void setOnSoftKeyPressedListener(OnSoftKeyPressedListener listener) {
        mOnSoftKeyPressedListener = listener;
    }


    /**
     * Interface for being able to track special key presses
     */
    public interface OnSoftKeyPressedListener {
        void onSoftKeyPressed(KeyEvent event);
    }
}
