package com.dropbox.core.v2.teamcommon;

import com.dropbox.core.stone.StoneSerializers;
import com.dropbox.core.stone.StructSerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Holds no state, so the single shared INSTANCE serves every call.
 */
public final class AlphaGroupSummary$Serializer extends StructSerializer<AlphaGroupSummary> {
    public static final AlphaGroupSummary$Serializer INSTANCE = new AlphaGroupSummary$Serializer();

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
        GroupManagementType$Serializer.INSTANCE.serialize(value.groupManagementType, g);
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
                    f_groupName = (String)StoneSerializers.string().deserialize(p);
                } else if ("group_id".equals(field)) {
                    f_groupId = (String)StoneSerializers.string().deserialize(p);
                } else if ("group_management_type".equals(field)) {
                    f_groupManagementType = GroupManagementType$Serializer.INSTANCE.deserialize(p);
                } else if ("group_external_id".equals(field)) {
                    // A JSON null here leaves the field null, which is the same as omitting it.
                    f_groupExternalId = (String)StoneSerializers.nullable(StoneSerializers.string()).deserialize(p);
                } else if ("member_count".equals(field)) {
                    f_memberCount = (Long)StoneSerializers.nullable(StoneSerializers.uInt32()).deserialize(p);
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
