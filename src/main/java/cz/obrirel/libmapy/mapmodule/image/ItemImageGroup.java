/*
 * Keeps the images placed on the map for items, one per item and source, in a map keyed by source
 * id whose inner map is keyed by item. Adding registers a new ImageModule with the controller and
 * replaces any earlier image of that item from that source. Removing one item or a whole source
 * takes the images out of the map and unregisters them from the controller.
 */
package cz.obrirel.libmapy.mapmodule.image;

import cz.obrirel.libmapy.controller.MapObjectController;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Images of items on the map, grouped by the source that added them; each item has at most one image a source. */
public class ItemImageGroup<T> {

    private final MapObjectController mController;
    /**
     * Outer key is the source id. The inner LinkedHashMap keeps each source's images in the order
     * they were added.
     */
    private final Map<String, Map<T, ImageModule>> mSources = new HashMap<>();

    public ItemImageGroup(MapObjectController controller) {
        mController = controller;
    }

    public ImageModule addItem(T item, AnuLocation location, ResourceTextureSource texture, String sourceId) {
        // Removing first means adding the same item twice from one source leaves only the new
        // image on the map.
        removeItem(item, sourceId);
        ImageModule image = new ImageModule(location, texture);
        // The item is set as the tag, so a map module can be traced back to the item it shows.
        image.setTag(item);
        mSources.computeIfAbsent(sourceId, id -> new LinkedHashMap<>()).put(item, image);
        mController.addMapModule(image);
        return image;
    }

    public void removeItem(T item, String sourceId) {
        Map<T, ImageModule> images = mSources.get(sourceId);
        ImageModule image = images == null ? null : images.remove(item);
        if (image != null) {
            mController.removeMapModule(image);
        }
    }

    public void removeItemsWithSource(String sourceId) {
        // Drops the whole inner map at once, then unregisters each of its images, so a later
        // addItem for this source starts a new map.
        Map<T, ImageModule> images = mSources.remove(sourceId);
        if (images != null) {
            for (ImageModule image : images.values()) {
                mController.removeMapModule(image);
            }
        }
    }

    /** The image of the item from that source, or null. */
    public ImageModule getItemImage(String sourceId, T item) {
        Map<T, ImageModule> images = mSources.get(sourceId);
        return images == null ? null : images.get(item);
    }
}
