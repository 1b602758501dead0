// Stand-in, as a Robolectric shadow, for React Native's Arguments.createMap, whose native map needs
// React Native's native library: it hands out a JavaOnlyMap instead.
package com.facebook.react.bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
