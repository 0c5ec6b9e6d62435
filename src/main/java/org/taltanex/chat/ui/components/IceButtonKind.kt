/*
 * Lists the visual variants available to a button.
 */
package org.taltanex.chat.ui.components

enum class IceButtonKind { Primary, Ghost, Danger }
