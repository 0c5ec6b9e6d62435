/*
 * Enumerates exactly four group states: Active, Left, Removed and Broken.
 */
package org.taltanex.chat.data.groups

enum class GroupStatus { Active, Left, Removed, Broken }
