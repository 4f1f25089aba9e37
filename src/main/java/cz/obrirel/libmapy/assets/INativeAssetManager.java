package cz.obrirel.libmapy.assets;

/** Prepares the renderer's data files (unpacked once into the app's files). */
public interface INativeAssetManager {
    void buildAssets();

    boolean isAssetsReady();

    void addCallbacks(INativeAssetManagerCallbacks callbacks);

    void removeCallbacks(INativeAssetManagerCallbacks callbacks);
}
