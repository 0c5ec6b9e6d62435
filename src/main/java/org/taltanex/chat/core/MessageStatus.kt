package org.taltanex.chat.core

/** Send lifecycle (outgoing) / read state (incoming). */
enum class MessageStatus {
    /**
     * The first five track an outgoing send; RECEIVED and SEEN track incoming reads.
     */
    SENDING, SENT, DELIVERED, READ, FAILED, RECEIVED, SEEN;

    companion object
}
