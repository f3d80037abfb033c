/*
 * As a data class, equality compares the display feature lists element by element.
 */
package layout

data class LayoutInfo(val displayFeatures: List<Any?>)
