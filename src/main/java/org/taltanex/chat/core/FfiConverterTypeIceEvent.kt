/*
 * Converts IceEvent values to and from bytes in a ByteBuffer. Each value is stored as a 4-byte
 * integer tag from 1 to 26 that picks the variant, followed by that variant's fields in a fixed
 * order, and each field is handled by its own converter. read decodes the tag and then the fields,
 * allocationSize works out how many bytes a value needs, and write emits the tag and then the
 * fields. All three methods must agree on each variant's tag number and field order: one mismatch
 * shifts every later read from the same buffer. The only shared state is the buffer's position,
 * which each call moves forward as it consumes or produces bytes.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

/**
 * Holds no state of its own, because all position tracking lives in the ByteBuffer passed to each
 * method, so calls on different buffers do not affect each other.
 */
internal object FfiConverterTypeIceEvent : FfiConverterRustBuffer<IceEvent> {
    /**
     * Reads the 4-byte tag with getInt, which uses the buffer's current byte order and moves the
     * position forward by 4, and then reads exactly the fields that tag implies. For example, tag
     * 3 is followed by a byte array, then a Long, then a Boolean, and that yields NewMessage.
     */
    override fun read(buf: ByteBuffer): IceEvent =
        when (buf.getInt()) {
            // Variants without fields take up only the tag, so the buffer moves forward by just 4
            // bytes for them.
            1 -> IceEvent.Online
            2 -> IceEvent.Offline
            // Kotlin evaluates constructor arguments left to right, so these three reads run in
            // the same order that write emits peer, id and request.
            3 ->
                IceEvent.NewMessage(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                    FfiConverterBoolean.read(buf),
                )
            // MessageUpdated and MessageExpired share the same layout of byte array then Long, so
            // only the tag tells them apart.
            4 ->
                IceEvent.MessageUpdated(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                )
            5 ->
                IceEvent.MessageExpired(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                )
            // A byte array followed by a Boolean; on the write side this Boolean is the started
            // field.
            6 ->
                IceEvent.Typing(
                    FfiConverterByteArray.read(buf),
                    FfiConverterBoolean.read(buf),
                )
            7 -> IceEvent.IdentityChanged(FfiConverterByteArray.read(buf))
            8 -> IceEvent.ProfileUpdated(FfiConverterByteArray.read(buf))
            // The UShort sits between two byte arrays, so reading it out of order would make the
            // second array's data be taken from the wrong offset.
            9 ->
                IceEvent.Call(
                    FfiConverterByteArray.read(buf),
                    FfiConverterUShort.read(buf),
                    FfiConverterByteArray.read(buf),
                )
            10 -> IceEvent.SignedOut
            11 -> IceEvent.Replaced
            12 -> IceEvent.GroupJoined(FfiConverterByteArray.read(buf))
            13 -> IceEvent.GroupUpdated(FfiConverterByteArray.read(buf))
            // GroupMessage repeats the NewMessage layout under tag 14, with the byte array holding
            // groupId instead of peer.
            14 ->
                IceEvent.GroupMessage(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                    FfiConverterBoolean.read(buf),
                )
            15 ->
                IceEvent.GroupMessageUpdated(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                )
            16 ->
                IceEvent.GroupMessageExpired(
                    FfiConverterByteArray.read(buf),
                    FfiConverterLong.read(buf),
                )
            17 -> IceEvent.GroupRemoved(FfiConverterByteArray.read(buf))
            // Two byte arrays come in a row, groupId then account, and their order is what keeps
            // them apart.
            18 ->
                IceEvent.GroupTyping(
                    FfiConverterByteArray.read(buf),
                    FfiConverterByteArray.read(buf),
                    FfiConverterBoolean.read(buf),
                )
            19 ->
                IceEvent.GroupMoved(
                    FfiConverterByteArray.read(buf),
                    FfiConverterByteArray.read(buf),
                )
            // The count is read as an unsigned Int.
            20 ->
                IceEvent.GroupJoinRequests(
                    FfiConverterByteArray.read(buf),
                    FfiConverterUInt.read(buf),
                )
            // The status is decoded by the JoinRequestStatus converter, which reads whatever bytes
            // its own layout needs from the same buffer.
            21 ->
                IceEvent.GroupLinkAnswer(
                    FfiConverterByteArray.read(buf),
                    FfiConverterTypeJoinRequestStatus.read(buf),
                )
            22 -> IceEvent.SettingsChanged
            23 -> IceEvent.DevicesChanged
            // Only a UShort device number follows the tag.
            24 -> IceEvent.HistoryRequested(FfiConverterUShort.read(buf))
            // Reads the Boolean first, then two ULongs, which the write side fills from done and
            // total in that order.
            25 ->
                IceEvent.HistoryProgress(
                    FfiConverterBoolean.read(buf),
                    FfiConverterULong.read(buf),
                    FfiConverterULong.read(buf),
                )
            // The last field is an optional string, so the error may come back as null. Any tag
            // outside 1 to 26, including 0 or a negative number, falls through to the else branch
            // and throws a RuntimeException after the 4 tag bytes have already been read.
            26 ->
                IceEvent.HistoryFinished(
                    FfiConverterBoolean.read(buf),
                    FfiConverterULong.read(buf),
                    FfiConverterOptionalString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * Sums 4 bytes for the tag and the size each field's converter reports. For example, Online is
     * 4, and HistoryProgress is 4 plus one Boolean size plus two ULong sizes. This when has no
     * else branch, so as an expression it must cover every IceEvent subtype, and a new variant
     * will not compile until a branch is added here.
     */
    override fun allocationSize(value: IceEvent) =
        when (value) {
            is IceEvent.Online -> {
                // Fieldless variants cost just the 4-byte tag.
                4UL
            }
            is IceEvent.Offline -> {
                4UL
            }
            is IceEvent.NewMessage -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer) +
                        FfiConverterLong.allocationSize(value.id) +
                        FfiConverterBoolean.allocationSize(value.request)
                )
            }
            is IceEvent.MessageUpdated -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer) +
                        FfiConverterLong.allocationSize(value.id)
                )
            }
            is IceEvent.MessageExpired -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer) +
                        FfiConverterLong.allocationSize(value.id)
                )
            }
            is IceEvent.Typing -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer) +
                        FfiConverterBoolean.allocationSize(value.started)
                )
            }
            is IceEvent.IdentityChanged -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer)
                )
            }
            is IceEvent.ProfileUpdated -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer)
                )
            }
            is IceEvent.Call -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.peer) +
                        FfiConverterUShort.allocationSize(value.deviceNo) +
                        FfiConverterByteArray.allocationSize(value.message)
                )
            }
            is IceEvent.SignedOut -> {
                // SignedOut has no fields, so only the tag is counted.
                4UL
            }
            is IceEvent.Replaced -> {
                // Replaced has no fields, so only the tag is counted.
                4UL
            }
            is IceEvent.GroupJoined -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId)
                )
            }
            is IceEvent.GroupUpdated -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId)
                )
            }
            is IceEvent.GroupMessage -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterLong.allocationSize(value.id) +
                        FfiConverterBoolean.allocationSize(value.request)
                )
            }
            is IceEvent.GroupMessageUpdated -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterLong.allocationSize(value.id)
                )
            }
            is IceEvent.GroupMessageExpired -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterLong.allocationSize(value.id)
                )
            }
            is IceEvent.GroupRemoved -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId)
                )
            }
            is IceEvent.GroupTyping -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterByteArray.allocationSize(value.account) +
                        FfiConverterBoolean.allocationSize(value.started)
                )
            }
            is IceEvent.GroupMoved -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterByteArray.allocationSize(value.to)
                )
            }
            is IceEvent.GroupJoinRequests -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.groupId) +
                        FfiConverterUInt.allocationSize(value.count)
                )
            }
            is IceEvent.GroupLinkAnswer -> {
                (
                    4UL +
                        FfiConverterByteArray.allocationSize(value.linkId) +
                        FfiConverterTypeJoinRequestStatus.allocationSize(value.status)
                )
            }
            is IceEvent.SettingsChanged -> {
                // SettingsChanged is tag-only.
                4UL
            }
            is IceEvent.DevicesChanged -> {
                // DevicesChanged is tag-only.
                4UL
            }
            is IceEvent.HistoryRequested -> {
                (
                    4UL +
                        FfiConverterUShort.allocationSize(value.deviceNo)
                )
            }
            is IceEvent.HistoryProgress -> {
                (
                    4UL +
                        FfiConverterBoolean.allocationSize(value.outgoing) +
                        FfiConverterULong.allocationSize(value.done) +
                        FfiConverterULong.allocationSize(value.total)
                )
            }
            is IceEvent.HistoryFinished -> {
                (
                    4UL +
                        FfiConverterBoolean.allocationSize(value.outgoing) +
                        FfiConverterULong.allocationSize(value.messages) +
                        FfiConverterOptionalString.allocationSize(value.error)
                )
            }
        }

    /**
     * Writes the tag and then the fields, using the same numbers and order that read expects. The
     * buffer needs at least allocationSize(value) bytes remaining, because ByteBuffer.putInt
     * throws BufferOverflowException when space runs out.
     */
    override fun write(
        value: IceEvent,
        buf: ByteBuffer,
    ) {
        // Each branch writes the tag number that read maps back to the same variant, so changing a
        // number here without changing read would decode events as the wrong type.
        when (value) {
            is IceEvent.Online -> {
                buf.putInt(1)
                // Fieldless branches write only the tag and end in Unit, so every branch yields
                // the same type.
                Unit
            }
            is IceEvent.Offline -> {
                buf.putInt(2)
                Unit
            }
            is IceEvent.NewMessage -> {
                buf.putInt(3)
                // The fields go in peer, id, request order, the same order read consumes them in
                // for tag 3.
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
                FfiConverterBoolean.write(value.request, buf)
            }
            is IceEvent.MessageUpdated -> {
                buf.putInt(4)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is IceEvent.MessageExpired -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is IceEvent.Typing -> {
                buf.putInt(6)
                FfiConverterByteArray.write(value.peer, buf)
                FfiConverterBoolean.write(value.started, buf)
            }
            is IceEvent.IdentityChanged -> {
                buf.putInt(7)
                FfiConverterByteArray.write(value.peer, buf)
            }
            is IceEvent.ProfileUpdated -> {
                buf.putInt(8)
                FfiConverterByteArray.write(value.peer, buf)
            }
            is IceEvent.Call -> {
                buf.putInt(9)
                FfiConverterByteArray.write(value.peer, buf)
                // The device number goes between the two byte arrays, matching the order read
                // uses.
                FfiConverterUShort.write(value.deviceNo, buf)
                FfiConverterByteArray.write(value.message, buf)
            }
            is IceEvent.SignedOut -> {
                buf.putInt(10)
                Unit
            }
            is IceEvent.Replaced -> {
                buf.putInt(11)
                Unit
            }
            is IceEvent.GroupJoined -> {
                buf.putInt(12)
                // Only the group id follows tag 12, so the size is 4 plus the byte array's size.
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is IceEvent.GroupUpdated -> {
                buf.putInt(13)
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is IceEvent.GroupMessage -> {
                buf.putInt(14)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
                FfiConverterBoolean.write(value.request, buf)
            }
            is IceEvent.GroupMessageUpdated -> {
                buf.putInt(15)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is IceEvent.GroupMessageExpired -> {
                buf.putInt(16)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterLong.write(value.id, buf)
            }
            is IceEvent.GroupRemoved -> {
                buf.putInt(17)
                FfiConverterByteArray.write(value.groupId, buf)
            }
            is IceEvent.GroupTyping -> {
                buf.putInt(18)
                FfiConverterByteArray.write(value.groupId, buf)
                // account comes after groupId, and swapping the two would make them swap places on
                // decode without any error.
                FfiConverterByteArray.write(value.account, buf)
                FfiConverterBoolean.write(value.started, buf)
            }
            is IceEvent.GroupMoved -> {
                buf.putInt(19)
                FfiConverterByteArray.write(value.groupId, buf)
                // The destination id follows the group id.
                FfiConverterByteArray.write(value.to, buf)
            }
            is IceEvent.GroupJoinRequests -> {
                buf.putInt(20)
                FfiConverterByteArray.write(value.groupId, buf)
                // The count is written as an unsigned Int, which read decodes with the same
                // converter.
                FfiConverterUInt.write(value.count, buf)
            }
            is IceEvent.GroupLinkAnswer -> {
                buf.putInt(21)
                FfiConverterByteArray.write(value.linkId, buf)
                // The status is written through its own converter, which decides its byte layout.
                FfiConverterTypeJoinRequestStatus.write(value.status, buf)
            }
            is IceEvent.SettingsChanged -> {
                buf.putInt(22)
                Unit
            }
            is IceEvent.DevicesChanged -> {
                buf.putInt(23)
                Unit
            }
            is IceEvent.HistoryRequested -> {
                buf.putInt(24)
                // Only the device number follows tag 24.
                FfiConverterUShort.write(value.deviceNo, buf)
            }
            is IceEvent.HistoryProgress -> {
                buf.putInt(25)
                FfiConverterBoolean.write(value.outgoing, buf)
                // done comes before total, and read fills them in that order.
                FfiConverterULong.write(value.done, buf)
                FfiConverterULong.write(value.total, buf)
            }
            is IceEvent.HistoryFinished -> {
                buf.putInt(26)
                FfiConverterBoolean.write(value.outgoing, buf)
                FfiConverterULong.write(value.messages, buf)
                // The optional-string converter writes the error whether or not it is null, so
                // read can rebuild either case.
                FfiConverterOptionalString.write(value.error, buf)
            }
        }
    }
}
