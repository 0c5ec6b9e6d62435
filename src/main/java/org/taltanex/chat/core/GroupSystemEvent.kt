package org.taltanex.chat.core

/**
 * Постійний системний маркер, що фіксує зміну або дію у групі.
 */
public sealed class GroupSystemEvent {
    /** Групу створив [actor]. */
    public data class Created(public val actor: ByteArray) : GroupSystemEvent() {
        /**
         * Each subclass has the same kind of empty companion, so extensions such as
         * Created.name(...) attach per event type.
         */
        public companion object
    }

    /** [actor] додав до групи облікові записи [accounts]. */
    public data class Added(public val actor: ByteArray, public val accounts: List<ByteArray>) :
        GroupSystemEvent() {
        public companion object
    }

    /** Обліковий запис [account] покинув групу. */
    public data class Left(public val account: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] видалив поточного користувача з групи. */
    public data class YouWereRemoved(public val actor: ByteArray) : GroupSystemEvent() {
        /**
         * Removal of the current user is its own case and carries no accounts list, unlike
         * Removed.
         */
        public companion object
    }

    /** [actor] видалив із групи облікові записи [accounts]. */
    public data class Removed(
        public val actor: ByteArray,
        public val accounts: List<ByteArray>,
    ) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] змінив роль [account]; [admin] показує, чи він тепер адміністратор. */
    public data class RoleChanged(
        public val actor: ByteArray,
        public val account: ByteArray,
        public val admin: Boolean,
    ) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] змінив назву групи на [title]. */
    public data class TitleChanged(
        public val actor: ByteArray,
        public val title: String,
    ) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] змінив опис групи. */
    public data class DescriptionChanged(public val actor: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] змінив таймер групи; [seconds] — нове значення в секундах. */
    public data class TimerChanged(
        public val actor: ByteArray,
        public val seconds: UInt,
    ) : GroupSystemEvent() {
        /**
         * seconds is unsigned, so a negative timer cannot be represented; values range from 0 to
         * 4294967295.
         */
        public companion object
    }

    /** [actor] змінив налаштування групи. */
    public data class SettingsChanged(public val actor: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /** [actor] змінив фото групи. */
    public data class PhotoChanged(public val actor: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /** Групу переміщено; [to] — ціль переміщення. */
    public data class Moved(public val to: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /** Змінився список пристроїв облікового запису [account]. */
    public data class DevicesChanged(public val account: ByteArray) : GroupSystemEvent() {
        public companion object
    }

    /**
     * This empty companion exists so extension functions can be declared on GroupSystemEvent
     * itself and called as GroupSystemEvent.name(...) from outside this file.
     */
    public companion object
}
