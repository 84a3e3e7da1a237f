package app.bottle.core;

import app.AppConfig;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

/**
 * The engine App hands to PictureSelector. The selector asks it only when its own static image
 * engine or result listener is gone, as after its process was recreated.
 */
public class HeadsUpNotificationFactory implements PictureSelectorEngine {

    @Override
    public ImageEngine createEngine() {
        // The same Glide engine the screens pass to imageEngine().
        return AppConfig.getImageEngine();
    }

    @Override
    public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
        // The callbacks the screens pass to forResult() do not outlive them, so there is none to
        // give back; with null the selector returns its result through setResult instead.
        return null;
    }
}
