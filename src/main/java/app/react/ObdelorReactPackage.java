package app.react;

import Cb.Intrinsics;

import com.facebook.react.a_2;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.obdelor.androidnative.ObdelorAlipayModule;
import com.obdelor.androidnative.ObdelorBackgroundTaskModule;
import com.obdelor.androidnative.ObdelorEmbeddingModule;
import com.obdelor.androidnative.ObdelorMotionPhotoModule;
import com.obdelor.androidnative.ObdelorThumbnailModule;

import java.util.Map;

import nb.s_2;

import ob.K_2;

/**
 * Registers five native modules, each looked up by its string name.
 */
public final class ObdelorReactPackage extends a_2 {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.f(name, "name");
        Intrinsics.f(reactContext, "reactContext");
        // Each case label must match a key in getReactModuleInfos, or the module is advertised but
        // never created.
        switch (name) {
            case "ObdelorThumbnailModule":
                return new ObdelorThumbnailModule(reactContext);
            case "ObdelorEmbeddingModule":
                return new ObdelorEmbeddingModule(reactContext);
            case "ObdelorMotionPhotoModule":
                return new ObdelorMotionPhotoModule(reactContext);
            case "ObdelorBackgroundTaskModule":
                return new ObdelorBackgroundTaskModule(reactContext);
            case "ObdelorAlipayModule":
                return new ObdelorAlipayModule(reactContext);
        }
        // An unknown name gives null rather than an exception.
        return null;
    }


    @Override
    public o5.a_2 getReactModuleInfoProvider() {
        // The map is built again on every call of the provider.
        return ObdelorReactPackage::getReactModuleInfos;
    }

    /**
     * Every entry's key, the name passed to ReactModuleInfo and the case label in getModule must
     * be the same string. All four boolean flags are false for every module.
     */
    private static Map<String, ReactModuleInfo> getReactModuleInfos() {
        return K_2.m(
            s_2.a("ObdelorThumbnailModule",
                new ReactModuleInfo(
                    "ObdelorThumbnailModule",
                    ObdelorThumbnailModule.class.getName(),
                    false,
                    false,
                    false,
                    false)),
            s_2.a("ObdelorEmbeddingModule",
                        new ReactModuleInfo(
                                "ObdelorEmbeddingModule",
                                ObdelorEmbeddingModule.class.getName(),
                                false,
                                false,
                                false,
                                false)),
                    s_2.a("ObdelorMotionPhotoModule",
                                new ReactModuleInfo(
                                        "ObdelorMotionPhotoModule",
                                        ObdelorMotionPhotoModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)),
                    s_2.a("ObdelorBackgroundTaskModule",
                                new ReactModuleInfo(
                                        "ObdelorBackgroundTaskModule",
                                        ObdelorBackgroundTaskModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)),
                    s_2.a("ObdelorAlipayModule",
                                new ReactModuleInfo(
                                        "ObdelorAlipayModule",
                                        ObdelorAlipayModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)));
    }


}
