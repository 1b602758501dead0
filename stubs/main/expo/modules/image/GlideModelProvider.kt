// Stand-in for expo-image's GlideModelProvider: the model that Glide loads.
package expo.modules.image

class GlideModelProvider(val model: Any)
