/*
 * Registers a React Native module whose name, from the NAME constant, is used by both the
 * annotation and getName, so the registered name and the name JS looks up stay equal.
 */
package com.obdelor.androidnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ObdelorMotionPhotoModule.NAME)
class ObdelorMotionPhotoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    companion object {
        const val NAME = "ObdelorMotionPhotoModule"
    }
}
