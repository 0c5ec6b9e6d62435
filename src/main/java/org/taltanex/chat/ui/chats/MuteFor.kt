package org.taltanex.chat.ui.chats

/**
 * How long a chat stays muted, with the label shown for each option.
 * [Always] has no duration.
 */
enum class MuteFor(val label: String, val ms: Long?) {
    /**
     * One hour is 60 × 60 × 1000 = 3,600,000 ms. For example, until(0) returns 3,600,000.
     */
    Hour("1 hour", 3_600_000L),
    EightHours("8 hours", 28_800_000L),
    Week("1 week", 604_800_000L),
    Always("Always", null),
    ;

    /**
     * The time the mute ends when started at [now], or [MUTED_ALWAYS] when
     * the option has no duration.
     */
    fun until(now: ULong): ULong = ms?.let { now + it.toULong() } ?: MUTED_ALWAYS
}

/** The mute end that stands for "until I unmute": the largest time the core's signed field holds. */
const val MUTED_ALWAYS: ULong = 9_223_372_036_854_775_807uL
