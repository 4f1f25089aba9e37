// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.image;

public class NImageSource {
    private final int mSourceType;
    private final long mId;
    private final String mUri;

    public NImageSource(int sourceType, long id, String uri) {
        mSourceType = sourceType;
        mId = id;
        mUri = uri;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public long getId() {
        return mId;
    }

    public String getUri() {
        return mUri;
    }
}
