package cz.obrirel.libmapy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

import cz.obrirel.libmapy.assets.INativeAssetManager;
import cz.obrirel.libmapy.assets.ZipNativeAssetManager;
import cz.obrirel.libmapy.core.jni.NUtils;

import de.greenrobot.event.EventBus;

/**
 * Class is used to construct Seznam Maps. Create method must be called before
 * using the component. It also hold some components which can be
 * used for more complex scenarios.
 */
public class SznMaps {
    /**
     * Subscriber exceptions are not rethrown to the poster. Events go only to subscribers of the
     * exact event class, not to those of its supertypes.
     */
    public final static EventBus EVENT_BUS = EventBus.builder()
            .throwSubscriberException(false)
            .eventInheritance(false)
            .build();
    public static final String SHARED_PREFERENCES = "mapPreferences";

    private static boolean sNativeLibrariesLoaded;
    private static INativeAssetManager sNativeAssetManager;

    static {
        try {
            // Set once, when this class is initialized. Any exception is only logged, so class
            // initialization never fails here.
            System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
            System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
            System.setProperty("org.bytedeco.javacpp.maxretries", "0");
        } catch (Exception e) {
            Log.w("MapApplication", e.toString());
        }
    }

    /**
     * Create the SznMaps component. Utilize and interconnect all other needed components
     *
     * @param context Our application
     */
    public static synchronized void create(final Application context) {
        // Once loading has succeeded, later calls return at once. After a failed load (a link error, or
        // ReLinker's MissingLibraryException)
        // the flag stays false and a later call tries again.
        if (sNativeLibrariesLoaded) {
            return;
        }

        try {
            loadNativeLibraries(context);
            // Native libraries are loaded, we can init all components to have things
            // in correct state.
            MapComponentConnector.INSTANCE.init(context);
            // Set only after both the library load and the connector init have succeeded.
            sNativeLibrariesLoaded = true;
        } catch (final UnsatisfiedLinkError | RuntimeException error) {
            Log.e("SznMaps", "Error loading native libreries: " + error.toString());
            sNativeLibrariesLoaded = false;
        }
    }

    private static void loadNativeLibraries(final Context context) {
        ReLinker.loadLibrary(context, "sznmap");
        NUtils.registerUtilsByEnv();
    }

    public static boolean isNativeLibrariesLoaded() {
        return sNativeLibrariesLoaded;
    }

    /**
     * Created lazily on the first call. The context of that first call is kept for the life of the
     * process.
     */
    public static synchronized INativeAssetManager obtainNativeAssetManager(final Application context) {
        if (sNativeAssetManager == null) {
            sNativeAssetManager = new ZipNativeAssetManager(context);
        }
        return sNativeAssetManager;
    }
}
