/*
 * A collapsible search bar that shows a search button until expanded into a text input with clear
 * and voice buttons and a dropdown of suggestions. Text edits go from the input to the inner
 * SearchViewListener and on to onQueryTextChanged, which toggles the buttons, notifies the query
 * listener and asks the suggestion provider; the provider answers through onSuggestionsFound,
 * which refills the adapter and shows the dropdown. Submitting records an entered query and an
 * input query, drops focus and may collapse the bar. The flags mInputActive and mIconified decide
 * which callbacks fire, and saveSearchViewContext and loadSearchViewContext carry the two queries
 * across.
 */
package cz.telsavan.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Searchview combines search button and query input text field.
 */
public class SearchView extends RelativeLayout {
    /**
     * Receives change, submit, clear, focus-cleared and back-key callbacks; while it is null none
     * of them are sent, but the widget still updates itself.
     */
    private OnQueryTextListener mOnQueryTextListener;

    private OnSuggestionListener mOnSuggestionListener;
    private OnVisibilityChangeListener mOnVisibilityChangeListener;
    private OnVoiceSearchListener mOnVoiceSearchListener;
    /**
     * One object serves as text watcher, editor action listener, item click listener, provider
     * listener and focus listener; it is created in the constructor before setupInput and
     * setSuggestionProvider register it.
     */
    private SearchViewListener mSearchViewListener;

    private SearchInputView mInput;
    private ViewGroup mSearchInputLayout;
    private ImageButton mSearchButton;
    private ImageButton mClearButton;
    private ImageButton mVoiceSearchButton;

    private SimpleSuggestionAdapter mSuggestionAdapter;
    private AbstractSuggestionProvider mSuggestionProvider;

    private boolean mSuggestOnEmptyQuery;
    private boolean mSuggestionsAlwaysVisible;
    private boolean mSubmitOnSuggestionClick;
    /**
     * True only for the duration of setQuery's setText call, so that onQueryTextChanged does not
     * ask the provider for suggestions on text set in code.
     */
    private boolean mBlockSuggestion;

    /**
     * True while collapsed to the search button; showSearchInput clears it and hideSearchInput
     * sets it, and hideSearchInput fires onCollapsed only when it is still false.
     */
    private boolean mIconified = true;
    private boolean mIconifyOnSubmit = false;

    /**
     * Text the user had typed before picking a suggestion, versus mInputQuery, the text placed in
     * the field and submitted; typing "pra" and clicking the suggestion "Praha" gives entered
     * "pra" and input "Praha".
     */
    private String mEnteredQuery = "";
    private String mInputQuery = "";

    private boolean mRequestFocusOnClear = false;
    /**
     * Whether the input is treated as focused: set on focus, click and showSearchInput(true),
     * cleared on focus loss and clearSearchFocus; when false, text changes neither notify the
     * listener nor request suggestions.
     */
    private boolean mInputActive = false;
    private boolean mIconifyEnabled = true;
    private boolean mAlwaysShowClearButton = true;
    private boolean mRespectSearchViewContext = false;

    private boolean mVoiceSearchEnabled = false;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so the findViewById calls below find the layout's
        // children.
        inflater.inflate(R.layout.widget_search_view, this);

        final InternalClickListener clickListener = new InternalClickListener();
        mSearchViewListener = new SearchViewListener();

        mInput = (SearchInputView) findViewById(R.id.searchViewInput);
        mSearchInputLayout = (ViewGroup) findViewById(R.id.searchViewInputLayout);

        mSearchButton = (ImageButton) findViewById(R.id.searchViewButton);
        mSearchButton.setOnClickListener(clickListener);

        mClearButton = (ImageButton) findViewById(R.id.searchViewClearButton);
        mClearButton.setOnClickListener(clickListener);

        mVoiceSearchButton = (ImageButton) findViewById(R.id.searchVoiceSearchButton);
        mVoiceSearchButton.setOnClickListener(clickListener);

        // The styled attributes stay open until the recycle call below, so every attribute read
        // must happen before it.
        TypedArray styles = context.obtainStyledAttributes(attributeSet, R.styleable.AnuSearchView, 0, 0);

        Drawable searchButtonDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuSearchButtonDrawable);
        if (searchButtonDrawable != null) {
            mSearchButton.setImageDrawable(searchButtonDrawable);
        }

        Drawable searchButtonBackgroundDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuSearchButtonBackground);
        if (searchButtonBackgroundDrawable != null) {
            mSearchButton.setBackgroundDrawable(searchButtonBackgroundDrawable);
        }

        mInput.setOnClickListener(clickListener);
        mInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onFocusObtained();
                } else {
                    onInputFocusLost();
                }
            }
        });

        Drawable inputIconDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuSearchIconDrawable);
        if (inputIconDrawable != null) {
            mInput.setCompoundDrawablesWithIntrinsicBounds(inputIconDrawable, null, null, null);
        }

        mInput.setCompoundDrawablePadding(styles.getDimensionPixelSize(R.styleable.AnuSearchView_anuSearchIconPadding, 0));

        if (styles.getBoolean(R.styleable.AnuSearchView_anuSearchIME, false)) {
            mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        // A missing attribute yields -1, and only positive widths are applied, so zero or unset
        // leaves the input's own maximum width.
        int inputMaxWidth = styles.getDimensionPixelSize(R.styleable.AnuSearchView_anuSearchInputMaxWidth, -1);
        if (inputMaxWidth > 0) {
            mInput.setMaxWidth(inputMaxWidth);
        }

        Drawable deleteButtonDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuClearDrawable);
        if (deleteButtonDrawable != null) {
            mClearButton.setImageDrawable(deleteButtonDrawable);
        }
        mAlwaysShowClearButton = styles.getBoolean(R.styleable.AnuSearchView_anuAlwaysShowClearButton, false);

        Drawable voiceSearchDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuVoiceSearchDrawable);
        if (voiceSearchDrawable != null) {
            mVoiceSearchButton.setImageDrawable(voiceSearchDrawable);
        }

        Drawable backgroundDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuSearchBackgroundDrawable);
        if (backgroundDrawable != null) {
            mSearchInputLayout.setBackgroundDrawable(backgroundDrawable);
        }

        Drawable suggestionsBackgroundDrawable = styles.getDrawable(R.styleable.AnuSearchView_anuSuggestionsBackground);
        if (suggestionsBackgroundDrawable != null) {
            mInput.setDropDownBackgroundDrawable(suggestionsBackgroundDrawable);
        }

        // Integer.MAX_VALUE is the sentinel for an attribute that was not given; only other values
        // are applied, as pixels.
        int searchInputTextSize = styles.getDimensionPixelSize(R.styleable.AnuSearchView_anuSearchTextSize, Integer.MAX_VALUE);
        if (searchInputTextSize != Integer.MAX_VALUE) {
            mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchInputTextSize);
        }

        int searchInputTextColor = styles.getColor(R.styleable.AnuSearchView_anuSearchTextColor, Integer.MAX_VALUE);
        if (searchInputTextColor != Integer.MAX_VALUE) {
            mInput.setTextColor(searchInputTextColor);
        }

        int searchInputHintTextColor = styles.getColor(R.styleable.AnuSearchView_anuSearchHintColor, Integer.MAX_VALUE);
        if (searchInputHintTextColor != Integer.MAX_VALUE) {
            mInput.setHintTextColor(searchInputHintTextColor);
        }

        String searchInputTextHint = styles.getString(R.styleable.AnuSearchView_anuSearchHint);
        if (searchInputTextHint != null) {
            mInput.setHint(searchInputTextHint);
        }

        String clearButtonContentDescription = styles.getString(R.styleable.AnuSearchView_anuClearButtonContentDecription);
        if (clearButtonContentDescription != null) {
            mClearButton.setContentDescription(clearButtonContentDescription);
        }

        String searchButtonContentDescription = styles.getString(R.styleable.AnuSearchView_anuSearchButtonContentDecription);
        if (searchButtonContentDescription != null) {
            mSearchButton.setContentDescription(searchButtonContentDescription);
        }

        String voiceSearchButtonContentDescription = styles.getString(R.styleable.AnuSearchView_anuVoiceSearchButtonContentDecription);
        if (voiceSearchButtonContentDescription != null) {
            mVoiceSearchButton.setContentDescription(voiceSearchButtonContentDescription);
        }

        mIconifyEnabled = styles.getBoolean(R.styleable.AnuSearchView_anuIconifyEnabled, true);
        mVoiceSearchEnabled = styles.getBoolean(R.styleable.AnuSearchView_anuVoiceSearchEnabled, false);

        mInput.setAutoReplaceText(false);

        // The clear button starts hidden unless always shown; onQueryTextChanged makes it visible
        // as soon as text exists.
        if (!mAlwaysShowClearButton) {
            mClearButton.setVisibility(View.GONE);
        }

        if (!mVoiceSearchEnabled) {
            mVoiceSearchButton.setVisibility(View.GONE);
        }

        // The threshold defaults to 3 characters when the attribute is missing.
        boolean suggestsAlwaysVisible = styles.getBoolean(R.styleable.AnuSearchView_anuSuggestionsAlwaysVisible, false);
        boolean suggestOnEmptyQuery = styles.getBoolean(R.styleable.AnuSearchView_anuSuggestOnEmptyQuery, false);
        boolean submitOnSuggestionClick = styles.getBoolean(R.styleable.AnuSearchView_anuSubmitOnSuggestionClick, false);
        int suggestTreshold = styles.getInt(R.styleable.AnuSearchView_anuSuggestThreshold, 3);

        // These go through the setters rather than the fields because setSuggestOnEmptyQuery and
        // setThreshold also configure the input.
        setSuggestionsAlwaysVisible(suggestsAlwaysVisible);
        setSubmitOnSuggestionClick(submitOnSuggestionClick);
        setSuggestOnEmptyQuery(suggestOnEmptyQuery);
        setThreshold(suggestTreshold);

        styles.recycle();

        // With iconifying disabled the bar starts expanded without focus, and collapse on submit
        // is switched off; a later setIconifyOnSubmit call can switch it back on.
        if (!mIconifyEnabled) {
            mIconifyOnSubmit = false;
            showSearchInput(false);
        }

        // Lets the SearchView itself take focus in touch mode.
        setFocusableInTouchMode(true);

        setupInput();
    }

    /**
     * onExpanded fires only when the input layout was not already visible, so repeated calls do
     * not notify twice. With requestFocus the input is marked active, focused and given the soft
     * keyboard if enabled; an empty field with suggest-on-empty and a provider asks for
     * suggestions on "" and opens the dropdown, otherwise the dropdown opens only when suggestions
     * are always visible.
     */
    private void showSearchInput(boolean requestFocus) {
        if (mOnVisibilityChangeListener != null && mSearchInputLayout.getVisibility() != View.VISIBLE) {
            mOnVisibilityChangeListener.onExpanded();
        }

        mSearchButton.setVisibility(View.GONE);
        mSearchInputLayout.setVisibility(View.VISIBLE);

        if (requestFocus) {
            mInputActive = true;
            mInput.requestFocus();

            if (mInput.isEnabled()) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInput, 0);
            }

            if (mInput.getText().length() == 0 && mSuggestOnEmptyQuery && mSuggestionProvider != null) {
                mSuggestionProvider.suggest("");
                mInput.showDropDown();
            } else if (mSuggestionsAlwaysVisible) {
                mInput.showDropDown();
            }
        }

        mIconified = false;
    }

    /**
     * Collapses back to the search button and cancels any pending suggestion request, so results
     * for an abandoned query are not delivered.
     */
    private void hideSearchInput() {
        if (mOnVisibilityChangeListener != null && !mIconified) {
            mOnVisibilityChangeListener.onCollapsed();
        }

        mSearchButton.setVisibility(View.VISIBLE);
        mSearchInputLayout.setVisibility(View.GONE);

        if (mSuggestionProvider != null) {
            mSuggestionProvider.cancelCurrentSuggestion();
        }

        mIconified = true;
    }

    /**
     * Clears search bar focus.
     */
    public void clearSearchFocus() {
        // The keyboard is hidden and focus cleared only when the input was active, but
        // onSearchInputFocusCleared below runs either way, so restore and collapse logic still
        // runs on an inactive bar.
        if (mInputActive) {
            mInputActive = false;

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
            mInput.clearFocus();
        }

        onSearchInputFocusCleared();
    }

    /**
     * mInputActive is set before the query is restored, so the setText below reaches
     * onQueryTextChanged as an active change and, when the bar is expanded, notifies the listener
     * and asks for suggestions on the restored text.
     */
    private void onFocusObtained() {
        mInputActive = true;

        if (mRespectSearchViewContext) {
            mInput.setText(mEnteredQuery);
            mInput.setSelection(mEnteredQuery.length());
        }

        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onFocusObtained();
        }
    }

    private void onInputFocusLost() {
        mInputActive = false;

        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onFocusCleared();
        }
    }

    /**
     * Opens search input.
     */
    public void open() {
        showSearchInput(true);
    }

    /**
     * Selects whole query.
     */
    public void selectQuery() {
        mInput.setSelection(0, mInput.getText().length());
    }

    /**
     * Close searchview. Clears focus and hides soft Keyboard.
     */
    public void close() {
        clearSearchFocus();
    }

    private void setupInput() {
        // The same SearchViewListener handles editor actions, focus clearing and text changes of
        // the input.
        mInput.setOnEditorActionListener(mSearchViewListener);
        mInput.setOnSearchInputFocusListener(mSearchViewListener);
        mInput.addTextChangedListener(mSearchViewListener);
        mInput.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mInput.setDropDownHorizontalOffset(-1000);
    }

    /**
     * Sets suggestion provider.
     * 
     * @param suggestionProvider
     * @param suggestionAdapter
     */
    public void setSuggestionProvider(AbstractSuggestionProvider suggestionProvider,
            SimpleSuggestionAdapter suggestionAdapter) {
        // The provider must not be null, since its listener is set straight away; the adapter may
        // be null, in which case no item click listener is installed and suggestion clicks are not
        // handled.
        mSuggestionProvider = suggestionProvider;
        mSuggestionProvider.setSuggestionProviderListener(mSearchViewListener);

        mSuggestionAdapter = suggestionAdapter;
        mInput.setAdapter(mSuggestionAdapter);

        if (mSuggestionAdapter != null) {
            mSuggestionAdapter.setNotifyOnChange(true);
            mInput.setOnItemClickListener(mSearchViewListener);
        }
    }

    /**
     * Returns attached suggestion provider.
     */
    public AbstractSuggestionProvider getSuggestionProvider() {
        return mSuggestionProvider;
    }

    /**
     * Sets query text listener.
     * 
     * @param onQueryTextListener
     */
    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        mOnQueryTextListener = onQueryTextListener;
    }

    /**
     * Determines if suggestions are always visible.
     * 
     * @param alwaysVisible
     */
    public void setSuggestionsAlwaysVisible(boolean alwaysVisible) {
        mSuggestionsAlwaysVisible = alwaysVisible;
    }

    /**
     * Sets query text in search bar.
     * 
     * @param query
     * @param blockSuggestion
     *            If true, suggestion will not be populated after query is set.
     */
    public void setQuery(String query, boolean blockSuggestion) {
        // setText notifies text watchers synchronously, so onQueryTextChanged sees the flag during
        // this call; resetting it afterwards lets later typing request suggestions again.
        mBlockSuggestion = blockSuggestion;

        mInput.setText(query);
        mBlockSuggestion = false;
    }

    /**
     * Sets hint to search bar.
     * 
     * @param hint
     */
    public void setHint(String hint) {
        mInput.setHint(hint);
    }

    /**
     * Sets hint to search bar.
     * 
     * @param resourceHintId
     */
    public void setHint(int resourceHintId) {
        mInput.setHint(resourceHintId);
    }

    /**
     * Determines if query should be submitted when suggestion is clicked.
     * 
     * @param submitOnSuggestionClick
     */
    public void setSubmitOnSuggestionClick(boolean submitOnSuggestionClick) {
        mSubmitOnSuggestionClick = submitOnSuggestionClick;
    }

    /**
     * Determines if search bar reopens on clear button click.
     * 
     * @param requestFocus
     */
    public void setRequestFocusOnClear(boolean requestFocus) {
        mRequestFocusOnClear = requestFocus;
    }

    /**
     * Sets minimal number of characters to trigger suggestions.
     * 
     * @param threshold
     */
    public void setThreshold(int threshold) {
        mInput.setThreshold(threshold);
    }

    /**
     * Clears query data.
     */
    public void clearQuery() {
        // Both stored queries are reset before the field is emptied, so a later focus restore or
        // context save sees empty strings.
        mEnteredQuery = "";
        mInputQuery = "";

        // Suggestions are blocked here; the explicit request for "" below runs only when
        // suggest-on-empty is on.
        setQuery("", true);

        if (mSuggestionAdapter != null) {
            mSuggestionAdapter.clear();
        }

        if (mOnQueryTextListener != null) {
            // The listener is told whether the input was active at the moment of clearing.
            mOnQueryTextListener.onQueryCleared(mInputActive);
        }

        if (mSuggestOnEmptyQuery && mSuggestionProvider != null) {
            mSuggestionProvider.suggest("");
        }
    }

    /**
     * Returns query currently entered in search bar.
     */
    public String getQuery() {
        return mInput.getText().toString();
    }

    /**
     * Determines if suggestions are visible on empty query.
     * 
     * @param suggestOnEmptyQuery
     */
    public void setSuggestOnEmptyQuery(boolean suggestOnEmptyQuery) {
        mSuggestOnEmptyQuery = suggestOnEmptyQuery;
        mInput.setDropdownVisibleWithoutQuery(suggestOnEmptyQuery);
    }

    /**
     * Set background drawable of suggestions view
     * 
     * @param drawable
     */
    public void setSuggestionsBackgroundDrawable(Drawable drawable) {
        mInput.setDropDownBackgroundDrawable(drawable);
    }

    /**
     * Set background resource of suggestions view
     * 
     * @param resource
     */
    public void setSuggestionsBackgroundResource(int resource) {
        mInput.setDropDownBackgroundResource(resource);
    }

    /**
     * First the buttons: an empty query hides clear unless it is always shown and shows voice if
     * enabled, a non-empty query shows clear and hides voice. When the input is inactive,
     * non-empty text, such as from setQuery or loadSearchViewContext, expands the bar without
     * focus and stops there, with no listener call and no suggestions; a collapsed bar also stops.
     */
    private void onQueryTextChanged(String query) {
        if (query.isEmpty()) {
            if (!mAlwaysShowClearButton) {
                mClearButton.setVisibility(View.GONE);
            }

            if (mVoiceSearchEnabled) {
                mVoiceSearchButton.setVisibility(View.VISIBLE);
            }
        } else {
            mClearButton.setVisibility(View.VISIBLE);
            mVoiceSearchButton.setVisibility(View.GONE);
        }

        if (!mInputActive) {
            if (!query.isEmpty()) {
                showSearchInput(false);
            }
            return;
        }

        if (mIconified) {
            return;
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextChange(query);
        }

        // Skipped for blocked programmatic text and for text the dropdown writes while completing;
        // otherwise any pending request is cancelled before a new one starts.
        if (mSuggestionProvider != null && !mBlockSuggestion && !mInput.isPerformingCompletion()) {
            mSuggestionProvider.cancelCurrentSuggestion();

            // With threshold 3, "pr" clears the adapter unless suggest-on-empty is on, in which
            // case "pr" still goes to the provider; "pra" always goes to the provider.
            if (query.length() < mInput.getThreshold() && !mSuggestOnEmptyQuery) {
                if (mSuggestionAdapter != null) {
                    mSuggestionAdapter.clear();
                }
            } else {
                mSuggestionProvider.suggest(query);
            }
        }
    }

    /**
     * Clicks are ignored while the input is disabled. The typed text is captured as the entered
     * query before the field is overwritten with the suggestion title, and blocking suggestions
     * keeps the replacement from triggering a new request.
     */
    private void onSuggestionClick(Suggestion suggestion) {
        if (mInput.isEnabled()) {
            mEnteredQuery = mInput.getText().toString();
            mInputQuery = suggestion.getTitle();

            setQuery(mInputQuery, true);

            if (mInput.isEnabled()) {
                mInput.setSelection(suggestion.getTitle().length());
            }

            // Submits both queries, so the query listener receives the suggestion title.
            if (mInput.isEnabled() && mSubmitOnSuggestionClick) {
                onQueryTextSubmit(mEnteredQuery, mInputQuery);
            }

            if (mSuggestionsAlwaysVisible) {
                mInput.enableDropdownDismiss(false);
            }

            // The listener receives the text typed before the click, not the title.
            if (mOnSuggestionListener != null) {
                mOnSuggestionListener.onSuggestionClick(mEnteredQuery, suggestion);
            }
        }
    }

    /**
     * Sets onSuggestionListener.
     * 
     * @param onSuggestionListener
     */
    public void setOnSuggestionListener(OnSuggestionListener onSuggestionListener) {
        mOnSuggestionListener = onSuggestionListener;
    }

    /**
     * Sets onVoiceSearchListener to handle voice search.
     * 
     * @param onVoiceSearchListener
     */
    public void setOnVoiceSearchListener(OnVoiceSearchListener onVoiceSearchListener) {
        mOnVoiceSearchListener = onVoiceSearchListener;
    }

    /**
     * Clears suggestions list.
     */
    public void clearSuggestions() {
        if (mSuggestionAdapter != null) {
            mSuggestionAdapter.clear();
        }
    }

    /**
     * Submits current query written in search bar.
     */
    public void submit() {
        // A plain submit uses the current field text as both the entered and the input query.
        String query = mInput.getText().toString();
        this.onQueryTextSubmit(query, query);
    }

    /**
     * Submits query and inputQuery. Used for advanced search where entered query is different from input query.
     * 
     * @param enteredQuery
     *            Entered query
     * @param inputQuery
     *            Input query
     */
    public void submitQuery(String enteredQuery, String inputQuery) {
        this.onQueryTextSubmit(enteredQuery, inputQuery);
    }

    /**
     * The queries are stored first because clearSearchFocus leads to onSearchInputFocusCleared,
     * which with context respect writes mInputQuery back into the field. If that step has already
     * collapsed the bar, the hideSearchInput call below does not repeat onCollapsed. The boolean
     * returned by the listener is not read.
     */
    private void onQueryTextSubmit(String enteredQuery, String inputQuery) {
        mEnteredQuery = enteredQuery;
        mInputQuery = inputQuery;

        clearSearchFocus();

        if (mIconifyOnSubmit) {
            hideSearchInput();
        }

        if (mSuggestionProvider != null) {
            mSuggestionProvider.cancelCurrentSuggestion();
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextSubmit(mInputQuery);
        }
    }

    /**
     * Collapses only when iconifying is enabled and either collapse on submit is on or the field
     * is empty; with "abc" typed and collapse on submit off, losing focus leaves the bar open
     * showing "abc".
     */
    private void onSearchInputFocusCleared() {
        if (mRespectSearchViewContext) {
            setQuery(mInputQuery, true);
        }

        if (mIconifyEnabled && (mIconifyOnSubmit || mInput.getText().toString().isEmpty())) {
            hideSearchInput();
        }

        if (mOnQueryTextListener != null) {
            mOnQueryTextListener.onQueryTextFocusCleared();
        }
    }

    /**
     * Determines if search bar should collapse when not activated.
     * 
     * @param iconifyEnabled
     */
    public void setIconifyEnabled(boolean iconifyEnabled) {
        mIconifyEnabled = iconifyEnabled;
    }

    /**
     * Determines if search bar collapses on submit.
     * 
     * @param iconifyOnSubmit
     */
    public void setIconifyOnSubmit(boolean iconifyOnSubmit) {
        mIconifyOnSubmit = iconifyOnSubmit;
    }

    /**
     * Determines if input is enabled and sets its hint.
     * 
     * @param enabled
     * @param resourceHintId
     */
    public void setInputEnabled(boolean enabled, int resourceHintId) {
        mInput.setEnabled(enabled);
        mInput.setHint(resourceHintId);
    }

    /**
     * Determines if voice search is enabled.
     * 
     * @param voiceSearchButtonVisible
     */
    public void setVoiceSearchEnabled(boolean voiceSearchButtonVisible) {
        // The voice button shows only when enabled and the query is empty, the same rule
        // onQueryTextChanged applies while typing.
        mVoiceSearchEnabled = voiceSearchButtonVisible;

        if (voiceSearchButtonVisible && getQuery().isEmpty()) {
            mVoiceSearchButton.setVisibility(View.VISIBLE);
        } else {
            mVoiceSearchButton.setVisibility(View.GONE);
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    /**
     * Returns SearchViewContext.
     */
    public SearchViewContext saveSearchViewContext() {
        // The snapshot holds only the two query strings, not visibility or focus.
        SearchViewContext ctx = new SearchViewContext();
        ctx.enteredQuery = mEnteredQuery;
        ctx.inputQuery = mInputQuery;

        return ctx;
    }

    /**
     * Loads context from previously saved state.
     * 
     * @param ctx
     *            SearchViewContext
     */
    public void loadSearchViewContext(SearchViewContext ctx) {
        // Setting the restored text while the input is inactive makes onQueryTextChanged expand
        // the bar without focus when the text is non-empty.
        mEnteredQuery = ctx.enteredQuery;
        mInputQuery = ctx.inputQuery;

        setQuery(mInputQuery, true);
    }

    /**
     * If true, when search bar is reopened, enteredQuery is set instead of inputQuery.
     * 
     * @param respectSearchViewContext
     */
    public void setRespectSearchViewContext(boolean respectSearchViewContext) {
        mRespectSearchViewContext = respectSearchViewContext;
    }

    public void setCloseOnBackKey(boolean closeOnBackKey) {
        mInput.setClearOnBackKey(closeOnBackKey);
    }

    public SearchInputView getSearchInputView() {
        return mInput;
    }

    /**
     * Plain holder of the two queries passed between saveSearchViewContext and
     * loadSearchViewContext.
     */
    public static class SearchViewContext {
        public String enteredQuery;
        public String inputQuery;

        @Override
        public String toString() {
            return String.format("SearchViewContext (e=%s, i=%s)", enteredQuery, inputQuery);
        }
    }

    private class InternalClickListener implements OnClickListener {
        /**
         * Dispatches by identity of the clicked view; a view that matches none of the four is
         * ignored.
         */
        public void onClick(View view) {
            if (view == mClearButton) {
                onClearButtonClick();
                return;
            }

            if (view == mInput) {
                onInputClick();
                return;
            }

            if (view == mSearchButton) {
                onSearchButtonClick();
                return;
            }

            if (view == mVoiceSearchButton) {
                onVoiceSearchButtonClick();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure self.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isIconified() {
        return mIconified;
    }

    /**
     * Determines if clear button is visible on empty query.
     * 
     * @param alwaysShowClearButton
     */
    public void setAlwaysShowClearButton(boolean alwaysShowClearButton) {
        mAlwaysShowClearButton = alwaysShowClearButton;
    }

    /**
     * The text is read before clearQuery empties it. With text present and the input inactive, the
     * bar reopens with focus if requested or closes otherwise; with text present and the input
     * active it stays open; with the field already empty it closes, which collapses it when
     * iconifying is enabled.
     */
    private void onClearButtonClick() {
        String query = mInput.getText().toString();
        clearQuery();

        if (!query.isEmpty()) {
            if (!mInputActive) {
                if (mRequestFocusOnClear) {
                    showSearchInput(true);
                } else {
                    close();
                }
            }
        } else {
            close();
        }
    }

    private void onInputClick() {
        // The dropdown is reopened on every tap when suggestions are always visible.
        if (mSuggestionsAlwaysVisible) {
            mInput.showDropDown();
        }

        mInputActive = true;
    }

    private void onSearchButtonClick() {
        showSearchInput(true);
    }

    private void onVoiceSearchButtonClick() {
        if (mOnVoiceSearchListener != null) {
            mOnVoiceSearchListener.onVoiceSearchClick();
        }
    }

    public void setClearButtonContentDescription(int resourceId) {
        mClearButton.setContentDescription(getContext().getString(resourceId));
    }

    public void setVoiceSearchButtonContentDescription(int resourceId) {
        mVoiceSearchButton.setContentDescription(getContext().getString(resourceId));
    }

    public void setSearchButtonContentDescription(int resourceId) {
        mSearchButton.setContentDescription(getContext().getString(resourceId));
    }

    private class SearchViewListener implements TextWatcher, TextView.OnEditorActionListener,
            AdapterView.OnItemClickListener, AbstractSuggestionProvider.SuggestionProviderListener,
            SearchInputView.OnSearchInputFocusListener {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int endBefore, int endAfter) {
            SearchView.this.onQueryTextChanged(s.toString());
        }

        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Only an Enter key-down event submits; an editor action that arrives without a key
            // event returns false and is left to default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                String query = view.getText().toString();
                SearchView.this.onQueryTextSubmit(query, query);
                return true;
            }

            return false;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reached only after setSuggestionProvider installed this listener with a non-null
            // adapter.
            Suggestion suggestion = mSuggestionAdapter.getItem(position);
            SearchView.this.onSuggestionClick(suggestion);
        }

        /**
         * An OnSuggestionListener returning true takes over display and the adapter is left
         * unchanged; otherwise the adapter's contents are replaced, and the dropdown opens only if
         * the bar is expanded and the input active, so results arriving after collapse stay
         * hidden.
         */
        public void onSuggestionsFound(String query, List<Suggestion> suggestions) {
            if (mOnSuggestionListener != null) {
                if (mOnSuggestionListener.onSuggestionsFound(query, suggestions)) {
                    return;
                }
            }

            if (mSuggestionAdapter != null) {
                mSuggestionAdapter.clear();

                for (Suggestion suggestion : suggestions) {
                    mSuggestionAdapter.add(suggestion);
                }
            }

            if (!mIconified && mInputActive) {
                mInput.showDropDown();
            }
        }

        /**
         * Forwards the input's focus-cleared event to the same restore and collapse logic that
         * clearSearchFocus runs.
         */
        public void onSearchInputFocusCleared() {
            SearchView.this.onSearchInputFocusCleared();
        }

        public void onBackKeyClear() {
            if (mOnQueryTextListener != null) {
                mOnQueryTextListener.onBackKeyClear();
            }
        }
    }

    /**
     * Returning true from onSuggestionsFound tells the search view not to fill its adapter or show
     * the dropdown.
     */
    public interface OnSuggestionListener {
        public boolean onSuggestionsFound(String query, List<Suggestion> suggestions);
        public void onSuggestionClick(String query, Suggestion suggestion);
    }

    /**
     * The search view ignores the booleans returned by onQueryTextSubmit and onQueryTextChange.
     */
    public interface OnQueryTextListener {
        public boolean onQueryTextSubmit(String query);
        public void onQueryCleared(boolean searchViewActive);
        public boolean onQueryTextChange(String query);
        public void onQueryTextFocusCleared();
        public void onBackKeyClear();
    }

    public interface OnVoiceSearchListener {
        public void onVoiceSearchClick();
    }

    /**
     * onExpanded and onCollapsed track the input layout being shown or hidden, while the focus
     * callbacks follow focus changes on the input itself.
     */
    public interface OnVisibilityChangeListener {
        void onExpanded();
        void onCollapsed();
        void onFocusObtained();
        void onFocusCleared();
    }
}
