/*
 * Registers five React Native native modules with the bridge. getReactModuleInfoProvider supplies
 * the metadata map naming each module and its class, and getModule builds the instance for one of
 * those names from the app context. The strings in the switch must match the keys and names in the
 * info map exactly, or a listed module cannot be created and getModule returns null for it. Adding
 * a module means adding both a switch case and a map entry.
 */
package app.react;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.obdelor.androidnative.ObdelorAlipayModule;
import com.obdelor.androidnative.ObdelorBackgroundTaskModule;
import com.obdelor.androidnative.ObdelorEmbeddingModule;
import com.obdelor.androidnative.ObdelorMotionPhotoModule;
import com.obdelor.androidnative.ObdelorThumbnailModule;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ObdelorReactPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Each matching call constructs a new module bound to the given context.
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
        // Any name not listed returns null instead of throwing; for example "ObdelorThumbnail"
        // without the suffix returns null.
        return null;
    }


    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The method reference fills the provider's single method, so the map is rebuilt each time
        // the provider is asked rather than stored.
        return ObdelorReactPackage::getReactModuleInfos;
    }

    private static Map<String, ReactModuleInfo> getReactModuleInfos() {
        // Each entry is keyed by the same name it carries, with the class name alongside. Every
        // entry passes the same four false flags, so all five modules share one configuration.
        // Kotlin's mapOf keeps insertion order, though modules are looked up by key.
        return MapsKt.mapOf(
            TuplesKt.to("ObdelorThumbnailModule",
                new ReactModuleInfo(
                    "ObdelorThumbnailModule",
                    ObdelorThumbnailModule.class.getName(),
                    false,
                    false,
                    false,
                    false)),
            TuplesKt.to("ObdelorEmbeddingModule",
                        new ReactModuleInfo(
                                "ObdelorEmbeddingModule",
                                ObdelorEmbeddingModule.class.getName(),
                                false,
                                false,
                                false,
                                false)),
                    TuplesKt.to("ObdelorMotionPhotoModule",
                                new ReactModuleInfo(
                                        "ObdelorMotionPhotoModule",
                                        ObdelorMotionPhotoModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)),
                    TuplesKt.to("ObdelorBackgroundTaskModule",
                                new ReactModuleInfo(
                                        "ObdelorBackgroundTaskModule",
                                        ObdelorBackgroundTaskModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)),
                    TuplesKt.to("ObdelorAlipayModule",
                                new ReactModuleInfo(
                                        "ObdelorAlipayModule",
                                        ObdelorAlipayModule.class.getName(),
                                        false,
                                        false,
                                        false,
                                        false)));
    }


}
