package org.taltanex.chat.core

/** A newly created group, plus the requested members that were not added ([notAdded]). */
data class GroupCreated (
    var `group`: GroupInfo, 
    var `notAdded`: List<NotAddedMember>, 
) {
    /**
     * The empty companion lets extension functions be declared on GroupCreated itself.
     */
    companion object
}
