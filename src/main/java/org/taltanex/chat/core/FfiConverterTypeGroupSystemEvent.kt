/*
 * Converts GroupSystemEvent values to and from a byte buffer. Each value is laid out as a 4-byte
 * tag from 1 to 13, followed by that variant's fields, each encoded by its own converter. read
 * dispatches on the tag, write emits the tag and then the fields, and allocationSize adds 4 to the
 * field sizes. All three must agree on tag numbering and field order, or a value written by one
 * side decodes as a different variant or reads misaligned fields. The size allocationSize reports
 * matches, branch by branch, the bytes that write puts.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupSystemEvent : FfiConverterRustBuffer<GroupSystemEvent> {
    override fun read(buf: ByteBuffer): GroupSystemEvent {
        // The tag consumes four bytes. Each field converter then advances the buffer position, so
        // fields must be read in exactly the order write put them.
        return when(buf.getInt()) {
            1 -> GroupSystemEvent.Created(
                FfiConverterByteArray.read(buf),
                )
            // Added and Removed share the same layout: an actor, then a sequence of account byte
            // arrays. Only the tag tells them apart.
            2 -> GroupSystemEvent.Added(
                FfiConverterByteArray.read(buf),
                FfiConverterSequenceByteArray.read(buf),
                )
            3 -> GroupSystemEvent.Removed(
                FfiConverterByteArray.read(buf),
                FfiConverterSequenceByteArray.read(buf),
                )
            4 -> GroupSystemEvent.Left(
                FfiConverterByteArray.read(buf),
                )
            // RoleChanged carries two byte arrays, actor and then account, followed by the boolean
            // admin flag. Swapping the first two reads would silently exchange actor and account.
            5 -> GroupSystemEvent.RoleChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // The title is the only string field in this enum and is decoded by
            // FfiConverterString.
            6 -> GroupSystemEvent.TitleChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            7 -> GroupSystemEvent.DescriptionChanged(
                FfiConverterByteArray.read(buf),
                )
            8 -> GroupSystemEvent.PhotoChanged(
                FfiConverterByteArray.read(buf),
                )
            9 -> GroupSystemEvent.SettingsChanged(
                FfiConverterByteArray.read(buf),
                )
            // The timer duration follows the actor as an unsigned int named seconds in the write
            // path.
            10 -> GroupSystemEvent.TimerChanged(
                FfiConverterByteArray.read(buf),
                FfiConverterUInt.read(buf),
                )
            11 -> GroupSystemEvent.DevicesChanged(
                FfiConverterByteArray.read(buf),
                )
            12 -> GroupSystemEvent.YouWereRemoved(
                FfiConverterByteArray.read(buf),
                )
            // Tag 13 is the highest accepted. Any other tag, including 0 or a negative value,
            // reaches the else branch and throws. By then the buffer has already been advanced
            // past the tag.
            13 -> GroupSystemEvent.Moved(
                FfiConverterByteArray.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the exact byte count write produces for this value. Each branch starts with 4UL for
     * the tag and adds the size of every field write emits. For example, TimerChanged is 4 plus
     * the actor's size plus the size of seconds. Adding a field to write without adding it here
     * makes the two disagree.
     */
    override fun allocationSize(value: GroupSystemEvent) = when(value) {
        is GroupSystemEvent.Created -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
        )
        is GroupSystemEvent.Added -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
            + FfiConverterSequenceByteArray.allocationSize(value.`accounts`)
        )
        is GroupSystemEvent.Removed -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
            + FfiConverterSequenceByteArray.allocationSize(value.`accounts`)
        )
        is GroupSystemEvent.Left -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`account`)
        )
        is GroupSystemEvent.RoleChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
            + FfiConverterByteArray.allocationSize(value.`account`)
            + FfiConverterBoolean.allocationSize(value.`admin`)
        )
        is GroupSystemEvent.TitleChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
            + FfiConverterString.allocationSize(value.`title`)
        )
        is GroupSystemEvent.DescriptionChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
        )
        is GroupSystemEvent.PhotoChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
        )
        is GroupSystemEvent.SettingsChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
        )
        is GroupSystemEvent.TimerChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
            + FfiConverterUInt.allocationSize(value.`seconds`)
        )
        is GroupSystemEvent.DevicesChanged -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`account`)
        )
        is GroupSystemEvent.YouWereRemoved -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`actor`)
        )
        is GroupSystemEvent.Moved -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`to`)
        )
    }

    /**
     * Writes the tag, then the fields in the order read expects. The when result is passed to an
     * empty let, which makes it an expression. Kotlin requires such an expression to be
     * exhaustive, so a GroupSystemEvent subtype with no branch here fails to compile.
     */
    override fun write(value: GroupSystemEvent, buf: ByteBuffer) {
        when(value) {
            is GroupSystemEvent.Created -> {
                // Tag values mirror the cases in read; keep both lists in step when adding or
                // renumbering variants.
                buf.putInt(1)
                FfiConverterByteArray.write(value.`actor`, buf)
            }
            is GroupSystemEvent.Added -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterSequenceByteArray.write(value.`accounts`, buf)
            }
            is GroupSystemEvent.Removed -> {
                buf.putInt(3)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterSequenceByteArray.write(value.`accounts`, buf)
            }
            is GroupSystemEvent.Left -> {
                buf.putInt(4)
                // Left, DevicesChanged and Moved write a field other than actor: account, account
                // and to, respectively.
                FfiConverterByteArray.write(value.`account`, buf)
            }
            is GroupSystemEvent.RoleChanged -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterByteArray.write(value.`account`, buf)
                FfiConverterBoolean.write(value.`admin`, buf)
            }
            is GroupSystemEvent.TitleChanged -> {
                buf.putInt(6)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterString.write(value.`title`, buf)
            }
            is GroupSystemEvent.DescriptionChanged -> {
                buf.putInt(7)
                FfiConverterByteArray.write(value.`actor`, buf)
            }
            is GroupSystemEvent.PhotoChanged -> {
                buf.putInt(8)
                FfiConverterByteArray.write(value.`actor`, buf)
            }
            is GroupSystemEvent.SettingsChanged -> {
                buf.putInt(9)
                FfiConverterByteArray.write(value.`actor`, buf)
            }
            is GroupSystemEvent.TimerChanged -> {
                buf.putInt(10)
                FfiConverterByteArray.write(value.`actor`, buf)
                FfiConverterUInt.write(value.`seconds`, buf)
            }
            is GroupSystemEvent.DevicesChanged -> {
                buf.putInt(11)
                FfiConverterByteArray.write(value.`account`, buf)
            }
            is GroupSystemEvent.YouWereRemoved -> {
                buf.putInt(12)
                FfiConverterByteArray.write(value.`actor`, buf)
            }
            is GroupSystemEvent.Moved -> {
                buf.putInt(13)
                FfiConverterByteArray.write(value.`to`, buf)
            }
        }.let { }
    }
}
