/*
 * Callback for a newly chosen cast endpoint and for finishing.
 */
package cz.obrirel.lib_player.preferences;

public interface ICastChangedListener {
    void onCastChanged(int endpoint);

    void onFinished();
}
