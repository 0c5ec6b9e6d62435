package org.taltanex.chat.ui.chats

/**
 * Phases of the hold-to-record gesture: not recording, recording while held,
 * and recording locked on.
 */
enum class RecordPhase { Idle, Holding, Locked }
