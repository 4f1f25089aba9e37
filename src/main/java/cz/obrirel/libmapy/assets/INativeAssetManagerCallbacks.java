/*
 * Notifies listeners that an asset build has started, has completed or has failed.
 */
package cz.obrirel.libmapy.assets;

public interface INativeAssetManagerCallbacks {
    void onAssetBuildStart();

    void onAssetBuildComplete();

    void onAssetBuildError();
}
