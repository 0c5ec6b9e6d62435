/*
 * An exception whose message always says the action is admin-only.
 */
package org.taltanex.chat.data.groups

class NotAllowedError : Exception("Only admins can do this in this group.")
