package com.dropbox.core.v2.teamcommon;

/**
 * Builder for {@link AlphaGroupSummary}
 *
 * @see AlphaGroupSummary#newBuilder
 */
public class AlphaGroupSummary$Builder extends GroupSummary$Builder {
    /**
     * Mandatory field, set once in the constructor. The optional fields live in the superclass
     * builder.
     */
    protected final GroupManagementType groupManagementType;

    /**
     * Initializes a new instance of {@link AlphaGroupSummary$Builder}
     * with mandatory fields.
     *
     * @param groupName Group name.
     * @param groupId The ID of a group.
     * @param groupManagementType Who is allowed to manage the group.
     */
    protected AlphaGroupSummary$Builder(String groupName, String groupId, GroupManagementType groupManagementType) {
        super(groupName, groupId);
        // Rejects null here, so the failure happens when the builder is created rather than at
        // build().
        if (groupManagementType == null) {
            throw new IllegalArgumentException("Required value for 'groupManagementType' is null");
        }
        this.groupManagementType = groupManagementType;
    }

    /**
     * External ID of group.
     *
     * @param groupExternalId External ID of group or {@code null} for none.
     * @return this builder
     */
    @Override
    public AlphaGroupSummary$Builder withGroupExternalId(String groupExternalId) {
        // Overridden only to narrow the return type, so chained calls keep this builder type and
        // build() yields an AlphaGroupSummary.
        super.withGroupExternalId(groupExternalId);
        return this;
    }

    /**
     * The number of members in the group.
     *
     * @param memberCount The number of members in the group or {@code null} for
     *     none.
     * @return this builder
     */
    @Override
    public AlphaGroupSummary$Builder withMemberCount(Long memberCount) {
        super.withMemberCount(memberCount);
        return this;
    }

    /**
     * Builds an instance of {@link AlphaGroupSummary}
     * configured with this builder's values
     *
     * @return new instance of {@link AlphaGroupSummary}
     */
    @Override
    public AlphaGroupSummary build() {
        // The constructor repeats the null checks, so every built instance satisfies the same
        // rules as one constructed directly.
        return new AlphaGroupSummary(this.groupName, this.groupId, this.groupManagementType, this.groupExternalId, this.memberCount);
    }
}
