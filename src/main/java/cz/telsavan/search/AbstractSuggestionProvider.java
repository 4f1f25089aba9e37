package cz.telsavan.search;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Abstract class for providing suggestions for some query.
 */

public abstract class AbstractSuggestionProvider {

    /**
     * The weak reference keeps the provider from holding a finished task alive. Cancel then finds
     * nothing to stop.
     */
    private WeakReference<SuggestTask> mLastSuggestTask;
    private SuggestionProviderListener mSuggestionProviderListener;
    private String mLastQuery;

    private static class SuggestionResultHolder {
        String query;
        List<Suggestion> suggestions;
    }

    ;

    /**
     * Created with the provider, so messages are delivered on the thread that constructed it. A
     * collected provider gets nothing.
     */
    private static class SuggestionHandler extends Handler {
        private WeakReference<AbstractSuggestionProvider> mProvider;

        public SuggestionHandler(AbstractSuggestionProvider provider) {
            mProvider = new WeakReference<AbstractSuggestionProvider>(provider);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractSuggestionProvider provider = mProvider.get();

            if(provider != null) {
                provider.onSuggestionsAvailabe(((SuggestionResultHolder) msg.obj).query, ((SuggestionResultHolder) msg.obj).suggestions);
            }
        }
    }

    /**
     * The handler that delivers partial suggestions
     */
    private Handler mSuggestionHandler = new SuggestionHandler(this);

    /**
     * Initiates a suggest request.
     *
     * @param query Text that we want to provide suggestions for
     */
    public synchronized void suggest(String query) {
        mLastQuery = query;
        // Every call starts a new task and makes this query the current one. Earlier tasks are not
        // cancelled here; their results are dropped later.
        AsyncTask<Object, Void, List<Suggestion>> task = new SuggestTask();
        task.execute(query);
        mLastSuggestTask = new WeakReference<SuggestTask>((SuggestTask) task);
    }

    /**
     * Cancels an ongoing suggestion
     */
    public synchronized void cancelCurrentSuggestion() {
        // Only the most recent task is cancelled. cancel(true) may interrupt onSuggestRequested.
        if (mLastSuggestTask != null && mLastSuggestTask.get() != null) {
            mLastSuggestTask.get().cancel(true);
        }
    }

    /**
     * Request suggestions from provider. This is called in worker thread, so you may even
     * do long time processing tasks of finding the list of suggestions.
     * In order to receive these suggestions, the result should be returned.
     *
     * @param query Query for which suggestion is requested based on onSuggest call
     * @return List of suggestion objects or null
     */
    protected abstract List<Suggestion> onSuggestRequested(String query);

    /**
     * Handles the request for suggestion in worker thread
     */
    private class SuggestTask extends AsyncTask<Object, Void, List<Suggestion>> {

        private String mQuery;

        @Override
        protected List<Suggestion> doInBackground(Object... params) {
            // A task cancelled before it runs never calls onSuggestRequested.
            if (isCancelled()) return null;

            mQuery = (String) params[0];
            return onSuggestRequested(mQuery);
        }

        @Override
        protected void onPostExecute(List<Suggestion> result) {

            // This runs on the UI thread. A cancelled task delivers nothing.
            if (!isCancelled()) {
                onSuggestionsAvailabe(mQuery, result);
            }
        }
    }

    /**
     * Called periodically to get partial results while some provider wants to publish new results
     *
     * @param query       Query for which we publish results
     * @param suggestions List of suggestions
     */
    protected synchronized void publishPartialSuggestions(String query, List<Suggestion> suggestions) {
        // Partial results go through the handler, so the listener is called on the provider's
        // thread. They pass the same current-query check as final results.
        Message msg = mSuggestionHandler.obtainMessage();
        SuggestionResultHolder holder = new SuggestionResultHolder();
        holder.query = query;
        holder.suggestions = suggestions;
        msg.obj = holder;
        mSuggestionHandler.sendMessage(msg);
    }

    /**
     * Called by background thread when request process completes
     */
    private synchronized void onSuggestionsAvailabe(String query, List<Suggestion> suggestions) {

        // Product the search results only for the current text
        if (query == mLastQuery) {
            // This is performed from UI thread
            if (mSuggestionProviderListener != null && suggestions != null) {
                // The query is compared by reference, so only the String object from the latest
                // suggest call passes. Older queries and null lists are dropped.
                mSuggestionProviderListener.onSuggestionsFound(query, suggestions);
            }
        }
    }

    /**
     * Sets a listener that is used to forward the result back to the view.
     *
     * @param suggestionProviderListener Suggestion listener
     */
    public void setSuggestionProviderListener(SuggestionProviderListener suggestionProviderListener) {
        mSuggestionProviderListener = suggestionProviderListener;
    }

    /**
     * A listener to the suggestions available event
     */
    public interface SuggestionProviderListener {

        /**
         * Called when suggestions for a search query are found
         *
         * @param query       Query for which we have results
         * @param suggestions Suggestions found
         */
        void onSuggestionsFound(String query, List<Suggestion> suggestions);
    }

}
