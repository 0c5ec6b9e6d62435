/*
 * Enumerates the two allowed pill sizes, Sm and Md.
 */
package org.taltanex.chat.ui.components

enum class PillSize {
  Sm,
  Md,
}
