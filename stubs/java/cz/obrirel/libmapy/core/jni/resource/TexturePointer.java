// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.resource;

/** The renderer's handle of a texture. */
public class TexturePointer {
    public final NTexture texture;

    public TexturePointer(NTexture texture) {
        this.texture = texture;
    }
}
