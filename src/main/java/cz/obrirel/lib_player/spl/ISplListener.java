/*
 * Receives the result of building a SuperPlaylist: the ready playlist on success, or the exception
 * on failure.
 */
package cz.obrirel.lib_player.spl;

public interface ISplListener {
    void onSplReady(SuperPlaylist playlist);

    void onSplFail(Exception e);
}
