package cz.obrirel.lib_player.preferences;

/**
 * Cast changer. Invoked when user press button in player for
 */
@SuppressWarnings("unused")
public interface ICastChanger {
    /**
     * Invoked when user pressed cast button.
     *
     * @param currentEndpoint current endpoint
     */
    void onCastClicked(int currentEndpoint);

    /**
     * Sets listener for cast changes
     *
     * @param listener listener
     */
    void setCastChangedListener(ICastChangedListener listener);
}
