package com.dropbox.core.v2.teamcommon;

import java.util.Arrays;

/**
 * Information about a group.
 */
public class AlphaGroupSummary extends GroupSummary {
    /**
     * Required field. Both constructors reject null, so equals and the serializer use it without a
     * null check.
     */
    public final GroupManagementType groupManagementType;

    /**
     * Initializes a new {@code AlphaGroupSummary} instance.
     *
     * @param groupName Group name.
     * @param groupId The ID of a group.
     * @param groupManagementType Who is allowed to manage the group.
     * @param groupExternalId External ID of group.
     * @param memberCount The number of members in the group.
     */
    public AlphaGroupSummary(String groupName, String groupId, GroupManagementType groupManagementType, String groupExternalId, Long memberCount) {
        // The call to super must come first, so the superclass receives its arguments before
        // groupManagementType is checked here.
        super(groupName, groupId, groupExternalId, memberCount);
        if (groupManagementType == null) {
            throw new IllegalArgumentException("Required value for 'groupManagementType' is null");
        }
        this.groupManagementType = groupManagementType;
    }

    /**
     * Initializes a new {@code AlphaGroupSummary} instance with default values for
     * unset fields.
     *
     * @param groupName Group name.
     * @param groupId The ID of a group.
     * @param groupManagementType Who is allowed to manage the group.
     */
    public AlphaGroupSummary(String groupName, String groupId, GroupManagementType groupManagementType) {
        // Leaves groupExternalId and memberCount null, and the serializer then leaves both fields
        // out.
        this(groupName, groupId, groupManagementType, null, null);
    }

    /**
     * Who is allowed to manage the group.
     *
     * @return value for this field.
     */
    public GroupManagementType getGroupManagementType() {
        return groupManagementType;
    }

    /**
     * Returns a new builder for creating an instance of this class.
     *
     * @param groupName Group name.
     * @param groupId The ID of a group.
     * @param groupManagementType Who is allowed to manage the group.
     * @return the builder
     */
    public static AlphaGroupSummary$Builder newBuilder(String groupName, String groupId, GroupManagementType groupManagementType) {
        return new AlphaGroupSummary$Builder(groupName, groupId, groupManagementType);
    }

    /**
     * Returns a string representation of this object formatted for easy
     * readability.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toStringMultiline() {
        // Output uses the JSON wire field names. The true flag selects the multiline form.
        return AlphaGroupSummary$Serializer.INSTANCE.serialize(this, true);
    }

    @Override
    public int hashCode() {
        // Adds this field's hash on top of the superclass hash. Arrays.hashCode of one element is
        // 31 + h, so a super hash of 7 and a type hash of 2 give 7 * 31 + 33 = 250.
        return super.hashCode() * 31 + Arrays.hashCode(new Object[]{this.groupManagementType});
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            // The classes must match exactly, so a GroupSummary or another subclass with the same
            // field values is never equal to this.
            if (obj.getClass().equals(this.getClass())) {
                AlphaGroupSummary other = (AlphaGroupSummary)obj;
                // Name, id and management type are compared with equals directly. The two optional
                // fields count as equal when both are null or when they are equal.
                return (this.groupName == other.groupName || this.groupName.equals(other.groupName)) && (this.groupId == other.groupId || this.groupId.equals(other.groupId)) && (this.groupManagementType == other.groupManagementType || this.groupManagementType.equals(other.groupManagementType)) && (this.groupExternalId == other.groupExternalId || this.groupExternalId != null && this.groupExternalId.equals(other.groupExternalId)) && (this.memberCount == other.memberCount || this.memberCount != null && this.memberCount.equals(other.memberCount));
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        return AlphaGroupSummary$Serializer.INSTANCE.serialize(this, false);
    }
}
