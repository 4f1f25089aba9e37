/*
 * Keeps a list of map modules and mirrors their native objects onto whichever native map control
 * is connected. Connecting notifies each registered module, has it create native objects and adds
 * them to the control. Disconnecting removes those objects, has each module destroy them and
 * notifies it again. Adding or removing one module does the same for that module alone, and
 * touches the control only while one is connected. Every path runs under the module list's lock,
 * so registration and connect or disconnect never interleave.
 */
package cz.obrirel.libmapy.controller;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.mapmodule.MapModule;

import java.util.LinkedList;
import java.util.List;

public class MapObjectController implements INativeController {

	/**
	 * Modules are resumed and paused in registration order; this list is also the lock for every
	 * module and control change.
	 */
	private final LinkedList<MapModule> mRegisteredMapModules =
			new LinkedList<MapModule>();
	
	private NMapControl mMapControl;

	@Override
	public void connectMapControl(NMapControl mapControl) {
		mMapControl = mapControl;
		resumeMapObjects();
	}

	@Override
	public void disconnectMapControl(NMapControl mapControl) {
		pauseMapObjects();
		mMapControl = null;
	}

	private void pauseMapObjects() {
		synchronized (mRegisteredMapModules) {
			NMapControl mapControl = this.mMapControl;
			if (mapControl != null) {
				for (MapModule mapModule : mRegisteredMapModules) {
					List<NMapObject> objects = mapModule.getNativeObjects();
					if (objects != null) {
						for (NMapObject object : objects) {
							// Objects are detached from the control before destroyNativeObjects
							// runs, so the control no longer holds them when they are destroyed.
							mapControl.removeMapObject(object);
						}
					}
					mapModule.destroyNativeObjects(mapControl);
					mapModule.onRemovedFromMapControl();
				}
			}
		}
	}

	private void resumeMapObjects() {
		synchronized (mRegisteredMapModules) {
			NMapControl mapControl = this.mMapControl;
			if (mapControl != null) {
				for (MapModule mapModule : mRegisteredMapModules) {
					mapModule.onAddedToMapControl();
					List<NMapObject> objects =
							mapModule.createNativeObjects(mapControl);
					if (objects != null) {
						for (NMapObject object : objects) {
							mapControl.addMapObject(object);
						}
					}
				}
			}
		}
	}

	public void addMapModule(MapModule mapModule) {
		synchronized (mRegisteredMapModules) {
			// Runs even when no control is connected; resumeMapObjects calls it again for this
			// module on the next connect.
			mapModule.onAddedToMapControl();
			mRegisteredMapModules.add(mapModule);
			NMapControl mapControl = this.mMapControl;
			if (mapControl != null) {
				for (NMapObject object : mapModule
						.createNativeObjects(mapControl)) {
					mapControl.addMapObject(object);
				}
			}
		}
	}

	public void removeMapModule(MapModule mapModule) {
		synchronized (mRegisteredMapModules) {
			mapModule.onRemovedFromMapControl();
			mRegisteredMapModules.remove(mapModule);
			NMapControl mapControl = this.mMapControl;
			if (mapControl != null) {
				List<NMapObject> objects = mapModule.getNativeObjects();
				if (objects != null) {
					for (NMapObject object : objects) {
						mapControl.removeMapObject(object);
					}
				}
				mapModule.destroyNativeObjects(mapControl);
			}
		}
	}
}
