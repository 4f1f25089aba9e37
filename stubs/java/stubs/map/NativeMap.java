// Stand-in for the native map renderer library (libsznmap, not part of this project): the Java side of the small
// JNI library built from stubs/native/sznmap.c, whose functions hand every `native` method of NMapControl, NMapObject
// and NTexture on to the static methods here. One Model per map control holds the camera, the map objects (ordered,
// enabled, hit-tested on a click), the style set and the callbacks; nothing is drawn.
package stubs.map;

import android.graphics.Bitmap;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.libmapy.core.jni.NMapRender;
import cz.obrirel.libmapy.core.jni.NRenderInfo;
import cz.obrirel.libmapy.core.jni.NStyleSetVector;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.core.jni.poi.MapPoiPoiArray;
import cz.obrirel.libmapy.core.jni.poi.NPoiIconResolver;
import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.core.jni.resource.TexturePointer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bytedeco.javacpp.Pointer;

/**
 * Keeps one Model per map control and one state per map object and texture in static maps keyed by
 * pointer address, which it writes into JavaCPP's private address field by reflection; these
 * addresses are counter values from 0x1000 with no memory behind them, unlike JavaCPP, where a
 * Pointer's address points at allocated native memory.
 */
public final class NativeMap {

    private static final AtomicLong ADDRESSES = new AtomicLong(0x1000);
    private static final Map<Long, Model> MODELS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Long, ObjectState> OBJECTS = Collections.synchronizedMap(new HashMap<>());
    private static final Map<Long, int[]> TEXTURES = Collections.synchronizedMap(new HashMap<>());
    private static final StyleSetCfg DEFAULT_STYLE = new StyleSetCfg("basic", "default");

    private NativeMap() {}

    public static long nextAddress() {
        return ADDRESSES.getAndIncrement();
    }

    private static void setAddress(Pointer pointer, long address) {
        try {
            Field field = Pointer.class.getDeclaredField("address");
            field.setAccessible(true);
            field.setLong(pointer, address);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Object target, Class<?> type, String method, Class<?>[] types, Object... args) {
        try {
            Method m = type.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state of one map control. */
    public static final class Model {
        public final NMapControl control;
        public final float density;
        public final NMapControlCore core;
        public final NMapRender render;
        public final NSyncedPoiList hiddenPois = new NSyncedPoiList();
        public final List<NMapObject> objects = new ArrayList<>();
        /** POIs of the map data under a click; a stand-in has none unless a run puts some here. */
        public final List<MapPoi> clickablePois = new ArrayList<>();
        public StyleSetCfg styleSet = DEFAULT_STYLE;
        public int networkType;
        public NPoiIconResolver iconResolver;
        private List<MapPoi> mClickedPois = new ArrayList<>();

        Model(NMapControl control, float density) {
            this.control = control;
            this.density = density;
            core = new NMapControlCore(this);
            render = new NMapRender(this);
        }

        /** After every camera change: the map control's listener, then a draw request. */
        public void onSpaceChanged() {
            call(control, NMapControl.class, "onMapSpaceChanged", new Class<?>[0]);
            render.requestDraw();
        }
    }

    /** The model of a map control. */
    public static Model model(NMapControl control) {
        return MODELS.get(control.address());
    }

    private static final class ObjectState {
        short order;
        boolean enabled = true;
        Model registeredIn;
    }

    // --------------------------------------------------------------------------------------------- NMapControl

    public static void allocate(NMapControl self, String basePath, String rpcHost, String clientId, float density,
                                int connectionState, String language, String apiKey) {
        long address = nextAddress();
        setAddress(self, address);
        Model model = new Model(self, density);
        model.networkType = connectionState;
        MODELS.put(address, model);
    }

    public static void setPoiClickHandler(NMapControl self, Object handler) {
    }

    public static void setMapSpaceChangedHandler(NMapControl self, Object handler) {
    }

    public static MapPoiPoiArray pickupClickedPois(NMapControl self) {
        return new MapPoiPoiArray(model(self).mClickedPois);
    }

    /** A click at screen pixels: the topmost enabled object under it, else the map's POIs, else the map itself. */
    public static void onClick(NMapControl self, float x, float y) {
        click(self, x, y, false);
    }

    public static void onLongClick(NMapControl self, float x, float y) {
        click(self, x, y, true);
    }

    private static void click(NMapControl self, float x, float y, boolean longClick) {
        Model model = model(self);
        Vector2d host = new Vector2d(x / model.density, y / model.density);
        List<NMapObject> objects;
        synchronized (model.objects) {
            objects = new ArrayList<>(model.objects);
        }
        objects.sort((a, b) -> Short.compare(state(b).order, state(a).order));
        for (NMapObject object : objects) {
            if (state(object).enabled && object instanceof NImageObject && hit(model, (NImageObject) object, host)) {
                Boolean used = (Boolean) call(object, NMapObject.class, longClick ? "onLongClick" : "onClick",
                        new Class<?>[]{double.class, double.class}, (double) x, (double) y);
                if (used) {
                    return;
                }
            }
        }
        Vector2d position = new Vector2d();
        model.core.hostPixelToMapPosition(host, position);
        Vector2d wgs = cz.obrirel.libmapy.core.jni.GeoMath.mercatorToWGS(position);
        double lat = wgs.getY();
        double lon = wgs.getX();
        if (!longClick && !model.clickablePois.isEmpty()) {
            model.mClickedPois = new ArrayList<>(model.clickablePois);
            call(self, NMapControl.class, "onPoisClicked", new Class<?>[]{double.class, double.class}, lat, lon);
        } else {
            call(self, NMapControl.class, longClick ? "onMapLongClick" : "onVoidClick",
                    new Class<?>[]{double.class, double.class}, lat, lon);
        }
    }

    private static boolean hit(Model model, NImageObject image, Vector2d host) {
        int[] size = TEXTURES.get(image.texture.address());
        if (size == null) {
            return false;
        }
        Vector2d anchor = new Vector2d();
        model.core.mapPositionToHostPixel(new Vector2d(image.x, image.y), anchor);
        double scale = image.scale / model.density;
        double left = anchor.getX() - image.offsetX * scale;
        double top = anchor.getY() - image.offsetY * scale;
        return host.getX() >= left && host.getX() <= left + size[0] * scale
                && host.getY() >= top && host.getY() <= top + size[1] * scale;
    }

    public static void notifyNetworkTypeChanged(NMapControl self, int type) {
        model(self).networkType = type;
    }

    public static StyleSetCfg getDefaultStyleSet(NMapControl self) {
        return DEFAULT_STYLE;
    }

    public static NRenderInfo getMapRenderInfo(NMapControl self) {
        return new NRenderInfo();
    }

    public static void addMapObject(NMapControl self, NMapObject object) {
        Model model = model(self);
        synchronized (model.objects) {
            if (!model.objects.contains(object)) {
                model.objects.add(object);
            }
        }
        state(object).registeredIn = model;
        model.render.requestDraw();
    }

    public static void removeMapObject(NMapControl self, NMapObject object) {
        Model model = model(self);
        synchronized (model.objects) {
            model.objects.remove(object);
        }
        state(object).registeredIn = null;
        model.render.requestDraw();
    }

    public static NStyleSetVector getAvailableStyleSets(NMapControl self) {
        return new NStyleSetVector(Collections.singletonList(DEFAULT_STYLE));
    }

    public static StyleSetCfg getCurrentStyleSet(NMapControl self) {
        return model(self).styleSet;
    }

    public static void setStyleSet(NMapControl self, StyleSetCfg styleSet) {
        model(self).styleSet = styleSet;
    }

    public static NMapControlCore getMapControl(NMapControl self) {
        return model(self).core;
    }

    public static NMapRender getMapRender(NMapControl self) {
        return model(self).render;
    }

    public static NSyncedPoiList getHiddenPoiList(NMapControl self) {
        return model(self).hiddenPois;
    }

    public static void setPoiIconResolver(NMapControl self, NPoiIconResolver resolver) {
        model(self).iconResolver = resolver;
    }

    // --------------------------------------------------------------------------------------------- NMapObject

    public static void allocateObject(NMapObject self) {
        long address = nextAddress();
        setAddress(self, address);
        OBJECTS.put(address, new ObjectState());
    }

    private static ObjectState state(NMapObject object) {
        ObjectState state = OBJECTS.get(object.address());
        return state != null ? state : new ObjectState();
    }

    public static void setOnClickListener(NMapObject self, Object listener) {
    }

    public static void setOrder(NMapObject self, short order) {
        state(self).order = order;
    }

    public static void enable(NMapObject self) {
        state(self).enabled = true;
    }

    public static void disable(NMapObject self) {
        state(self).enabled = false;
    }

    public static boolean isEnabled(NMapObject self) {
        return state(self).enabled;
    }

    public static boolean isRegistered(NMapObject self) {
        return state(self).registeredIn != null;
    }

    // --------------------------------------------------------------------------------------------- NTexture

    public static void allocateTexture(NTexture self, Object bitmap) {
        long address = nextAddress();
        setAddress(self, address);
        TEXTURES.put(address, new int[]{0, 0});
        setBitmap(self, bitmap);
    }

    public static void allocateAssetTexture(NTexture self, Object assetManager, String name) {
        long address = nextAddress();
        setAddress(self, address);
        TEXTURES.put(address, new int[]{0, 0});
    }

    public static void setBitmap(NTexture self, Object bitmap) {
        Bitmap b = (Bitmap) bitmap;
        TEXTURES.put(self.address(), new int[]{b.getWidth(), b.getHeight()});
    }

    public static int getWidth(NTexture self) {
        int[] size = TEXTURES.get(self.address());
        return size == null ? 0 : size[0];
    }

    public static int getHeight(NTexture self) {
        int[] size = TEXTURES.get(self.address());
        return size == null ? 0 : size[1];
    }

    public static TexturePointer getTexturePointer(NTexture self) {
        return new TexturePointer(self);
    }
}
