// Stand-in for Expo modules core's records: the marker interface and the field annotation.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Field(val key: String = "")
