// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

/** What the app tells the renderer at start: platform, versions, language, instance and the map data hosts. */
public class NAppSetup {
    public final String[] values;

    public NAppSetup(String platform, String osVersion, String language, String appName, String appVersion,
                     String contentLanguage, String instanceId, String hostUrl, String updateServer, String homePath,
                     String cachePath) {
        values = new String[]{platform, osVersion, language, appName, appVersion, contentLanguage, instanceId, hostUrl,
                updateServer, homePath, cachePath};
    }
}
