/*
 * Converts a GroupInfo to and from a byte buffer as twenty fields laid back to back with no names
 * or tags, so read, allocationSize and write must all walk them in the same order. Each field goes
 * through the converter for its type, including nested settings, member lists, optional role,
 * state and problem. allocationSize adds up every field's size so a buffer can be sized before
 * write fills it; any field added or moved must change all three methods together.
 */
package org.taltanex.chat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeGroupInfo: FfiConverterRustBuffer<GroupInfo> {
    /**
     * Values reach the GroupInfo constructor by position, so the second and third strings become
     * title and description only because write emits them in that order.
     */
    override fun read(buf: ByteBuffer): GroupInfo {
        return GroupInfo(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeGroupSettings.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeGroupMember.read(buf),
            FfiConverterOptionalTypeGroupRole.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeGroupState.read(buf),
            FfiConverterTypeGroupProblem.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterSequenceTypeNotAddedMember.read(buf),
        )
    }

    /**
     * Must cover exactly the fields write emits; leaving one out would undersize the buffer that
     * write fills.
     */
    override fun allocationSize(value: GroupInfo) = (
            FfiConverterByteArray.allocationSize(value.groupId) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterString.allocationSize(value.description) +
            FfiConverterOptionalString.allocationSize(value.avatarPath) +
            FfiConverterTypeGroupSettings.allocationSize(value.settings) +
            FfiConverterUInt.allocationSize(value.memberCap) +
            FfiConverterUInt.allocationSize(value.memberCount) +
            FfiConverterSequenceTypeGroupMember.allocationSize(value.members) +
            FfiConverterOptionalTypeGroupRole.allocationSize(value.myRole) +
            FfiConverterBoolean.allocationSize(value.canEditInfo) +
            FfiConverterBoolean.allocationSize(value.canAddMembers) +
            FfiConverterBoolean.allocationSize(value.canSend) +
            FfiConverterBoolean.allocationSize(value.receiptsAndTyping) +
            FfiConverterTypeGroupState.allocationSize(value.state) +
            FfiConverterTypeGroupProblem.allocationSize(value.problem) +
            FfiConverterBoolean.allocationSize(value.accepted) +
            FfiConverterOptionalByteArray.allocationSize(value.inviter) +
            FfiConverterULong.allocationSize(value.joinedAt) +
            FfiConverterOptionalByteArray.allocationSize(value.movedTo) +
            FfiConverterSequenceTypeNotAddedMember.allocationSize(value.pending)
    )

    override fun write(value: GroupInfo, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.groupId, buf)
        FfiConverterString.write(value.title, buf)
        FfiConverterString.write(value.description, buf)
        FfiConverterOptionalString.write(value.avatarPath, buf)
        FfiConverterTypeGroupSettings.write(value.settings, buf)
        FfiConverterUInt.write(value.memberCap, buf)
        FfiConverterUInt.write(value.memberCount, buf)
        FfiConverterSequenceTypeGroupMember.write(value.members, buf)
        FfiConverterOptionalTypeGroupRole.write(value.myRole, buf)
        // These four Booleans and accepted below are told apart only by position; reordering them
        // would silently swap permissions such as canSend and canEditInfo.
        FfiConverterBoolean.write(value.canEditInfo, buf)
        FfiConverterBoolean.write(value.canAddMembers, buf)
        FfiConverterBoolean.write(value.canSend, buf)
        FfiConverterBoolean.write(value.receiptsAndTyping, buf)
        FfiConverterTypeGroupState.write(value.state, buf)
        FfiConverterTypeGroupProblem.write(value.problem, buf)
        FfiConverterBoolean.write(value.accepted, buf)
        // inviter and movedTo are both optional byte arrays split by joinedAt, so moving joinedAt
        // would make read take each field from the wrong bytes.
        FfiConverterOptionalByteArray.write(value.inviter, buf)
        FfiConverterULong.write(value.joinedAt, buf)
        FfiConverterOptionalByteArray.write(value.movedTo, buf)
        // pending uses the same list converter as GroupCreated's notAdded field.
        FfiConverterSequenceTypeNotAddedMember.write(value.pending, buf)
    }
}
