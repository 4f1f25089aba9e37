/*
 * Keeps the chosen map style in a LiveData and copies it onto whichever map control is connected.
 * Connecting pushes the choice down first and then reads the control's actual style back, so
 * observers see the style that is in effect.
 */
package cz.obrirel.libmapy.controller;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;

/** The map style: the chosen one is applied to each map control and read back from it. */
public class StyleSetController implements INativeController {

    private final MutableLiveData<StyleSetCfg> mStyleSetConfig = new MutableLiveData<>();
    private NMapControl mMapControl;

    @Override
    public void connectMapControl(NMapControl mapControl) {
        mMapControl = mapControl;
        StyleSetCfg chosen = mStyleSetConfig.getValue();
        // With nothing chosen yet, the control keeps its own style, and the next line publishes
        // that style.
        if (chosen != null) {
            mapControl.setStyleSet(chosen);
        }
        mStyleSetConfig.setValue(mapControl.getCurrentStyleSet());
    }

    @Override
    public void disconnectMapControl(NMapControl mapControl) {
        mMapControl = null;
    }

    /**
     * LiveData.setValue must run on the main thread, so this method must too.
     */
    public void setStyleSet(StyleSetCfg styleSet) {
        mStyleSetConfig.setValue(styleSet);
        if (mMapControl != null) {
            mMapControl.setStyleSet(styleSet);
        }
    }

    public LiveData<StyleSetCfg> getStyleSetConfig() {
        // The fallback is stored only while the value is empty; the next connect then pushes it to
        // the control.
        if (mStyleSetConfig.getValue() == null) {
            mStyleSetConfig.setValue(new StyleSetCfg("basic", "default"));
        }
        return mStyleSetConfig;
    }
}
