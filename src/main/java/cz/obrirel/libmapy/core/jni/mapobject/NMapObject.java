package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

/**
 * Baselevel class for all MapObjects.
 */
@Name("MapControl::Android::MapObject")
@Platform(include = "Android/MapControl/MapObject/MapObject.h", library = "mapcontrol_jni")
@NativeCallbackClass
public class NMapObject extends Pointer {


    /**
     * Single listener; setting another replaces it.
     */
    private OnNativeObjectClickListener mClickListener;

    /**
     * Set click listener to know when object was clicked.
     */
    public void setOnNativeObjectClickListener(OnNativeObjectClickListener clickListener) {
        this.mClickListener = clickListener;

    }

    /**
     * Returns false with no listener, which reports the click as unhandled. Per the listener
     * contract, true means handled.
     */
    protected boolean onClick(double screenX, double screenY) {

        if (this.mClickListener == null)
            return false;

        return this.mClickListener.onClick(this, screenX, screenY);
    }

    /**
     * Same contract as onClick: false when no listener is set.
     */
    protected boolean onLongClick(double screenX, double screenY) {

        if (this.mClickListener == null)
            return false;

        return this.mClickListener.onLongClick(this, screenX, screenY);
    }

    /**
     * Call JNI business to register this class as click listener.
     */
    protected native @Raw(withEnv = false) void setOnClickListener(Object ref);


    /**
     * The order value is a short, so it is limited to -32768..32767.
     */
    public native void setOrder(final short h);

    public native void enable();

    public native void disable();

    public native boolean isEnabled();

    public native boolean isRegistered();

    /**
     * Must be called java side explicitly.
     */
    public void destroy(){
        // Releases the native object; the click listener is not cleared.
        this.deallocate(true);
    }

    public interface OnNativeObjectClickListener {
        /**
         * @param object clicked object.
         * @return true if handled, false otherwise.
         */
        boolean onClick(NMapObject object, double screenX, double screenY);

        boolean onLongClick(NMapObject object, double screenX, double screenY);
    }
}
