package com.dropbox.core.v2.teamcommon;

import com.dropbox.core.stone.StoneSerializers;
import com.dropbox.core.stone.StructSerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;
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
        super(groupName, groupId, groupManagementType, groupExternalId, memberCount);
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
    public static Builder newBuilder(String groupName, String groupId, GroupManagementType groupManagementType) {
        return new Builder(groupName, groupId, groupManagementType);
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
        return Serializer.INSTANCE.serialize(this, true);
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
            if (obj != null && obj.getClass().equals(this.getClass())) {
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
        return Serializer.INSTANCE.serialize(this, false);
    }

    /**
     * Builder for {@link AlphaGroupSummary}
     *
     * @see AlphaGroupSummary#newBuilder
     */
    public static class Builder extends GroupSummary.Builder {
        /**
         * Mandatory field, set once in the constructor. The optional fields live in the superclass
         * builder.
         */
        protected final GroupManagementType groupManagementType;

        /**
         * Initializes a new instance of {@link Builder}
         * with mandatory fields.
         *
         * @param groupName Group name.
         * @param groupId The ID of a group.
         * @param groupManagementType Who is allowed to manage the group.
         */
        protected Builder(String groupName, String groupId, GroupManagementType groupManagementType) {
            super(groupName, groupId, groupManagementType);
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
        public Builder withGroupExternalId(String groupExternalId) {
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
        public Builder withMemberCount(Long memberCount) {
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

    /**
     * Holds no state, so the single shared INSTANCE serves every call.
     */
    static final class Serializer extends StructSerializer<AlphaGroupSummary> {
        public static final Serializer INSTANCE = new Serializer();

        @Override
        public void serialize(AlphaGroupSummary value, JsonGenerator g, boolean collapse) throws IOException {
            // With collapse set, the fields are written into an object that the caller opens and
            // closes.
            if (!collapse) {
                g.writeStartObject();
            }

            g.writeFieldName("group_name");
            StoneSerializers.string().serialize(value.groupName, g);
            g.writeFieldName("group_id");
            StoneSerializers.string().serialize(value.groupId, g);
            g.writeFieldName("group_management_type");
            GroupManagementType.Serializer.INSTANCE.serialize(value.groupManagementType, g);
            // Null optional fields are omitted entirely rather than written as JSON null.
            if (value.groupExternalId != null) {
                g.writeFieldName("group_external_id");
                StoneSerializers.nullable(StoneSerializers.string()).serialize(value.groupExternalId, g);
            }

            if (value.memberCount != null) {
                g.writeFieldName("member_count");
                // Held as a Long but written as an unsigned 32-bit value, range 0 to 4294967295.
                StoneSerializers.nullable(StoneSerializers.uInt32()).serialize(value.memberCount, g);
            }

            if (!collapse) {
                g.writeEndObject();
            }

        }

        @Override
        public AlphaGroupSummary deserialize(JsonParser p, boolean collapsed) throws IOException, JsonParseException {
            String tag = null;
            if (!collapsed) {
                this.expectStartObject(p);
                // Any tag read here would name a subtype. This struct has none, so any tag is rejected
                // below.
                tag = readTag(p);
            }

            if (tag != null) {
                throw new JsonParseException(p, "No subtype found that matches tag: \"" + tag + "\"");
            } else {
                String f_groupName = null;
                String f_groupId = null;
                GroupManagementType f_groupManagementType = null;
                String f_groupExternalId = null;
                Long f_memberCount = null;

                // Fields may come in any order. The loop stops at the first token that is not a field
                // name. If a field repeats, its last value wins.
                while(p.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String field = p.getCurrentName();
                    p.nextToken();
                    if ("group_name".equals(field)) {
                        f_groupName = StoneSerializers.string().deserialize(p);
                    } else if ("group_id".equals(field)) {
                        f_groupId = StoneSerializers.string().deserialize(p);
                    } else if ("group_management_type".equals(field)) {
                        f_groupManagementType = GroupManagementType.Serializer.INSTANCE.deserialize(p);
                    } else if ("group_external_id".equals(field)) {
                        // A JSON null here leaves the field null, which is the same as omitting it.
                        f_groupExternalId = StoneSerializers.nullable(StoneSerializers.string()).deserialize(p);
                    } else if ("member_count".equals(field)) {
                        f_memberCount = StoneSerializers.nullable(StoneSerializers.uInt32()).deserialize(p);
                    } else {
                        // Unknown fields are skipped, not rejected.
                        skipValue(p);
                    }
                }

                // The checks run in this order, so only the first missing required field is reported.
                if (f_groupName == null) {
                    throw new JsonParseException(p, "Required field \"group_name\" missing.");
                } else if (f_groupId == null) {
                    throw new JsonParseException(p, "Required field \"group_id\" missing.");
                } else if (f_groupManagementType == null) {
                    throw new JsonParseException(p, "Required field \"group_management_type\" missing.");
                } else {
                    AlphaGroupSummary value = new AlphaGroupSummary(f_groupName, f_groupId, f_groupManagementType, f_groupExternalId, f_memberCount);
                    if (!collapsed) {
                        // The closing brace is checked only after the value has been built.
                        this.expectEndObject(p);
                    }

                    return value;
                }
            }
        }
    }
}
