// Stand-in for expo-image's ImageLoadOptions record: only the fields this project reads.
package expo.modules.image.records

import android.graphics.Color
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ImageLoadOptions(
  @Field val maxWidth: Int,
  @Field val maxHeight: Int,
  @Field val tintColor: Color? = null,
) : Record
