/*
 * Protocol buffer message for one resource symbol with required type, name and id, in Wire's
 * generated style. It has an immutable message, a mutable Builder that checks the required fields
 * in build, and a ProtoAdapter. The adapter encodes fields 1 to 3 and keeps any other tags as
 * unknown fields, so they survive a decode and re-encode. SymbolsData nests it as a repeated field
 * through ADAPTER.
 */
package com.zt.jra.gradle.pinning;

import com.zt.shaded.com.squareup.wire.FieldEncoding;
import com.zt.shaded.com.squareup.wire.Message;
import com.zt.shaded.com.squareup.wire.ProtoAdapter;
import com.zt.shaded.com.squareup.wire.ProtoReader;
import com.zt.shaded.com.squareup.wire.ProtoWriter;
import com.zt.shaded.com.squareup.wire.WireField;
import com.zt.shaded.com.squareup.wire.internal.Internal;
import com.zt.shaded.okio.ByteString;

import java.io.IOException;

public final class SymbolData extends Message<SymbolData, SymbolData.Builder> {
    /**
     * SymbolsData refers to this codec by the string com.zt.jra.gradle.pinning.SymbolData#ADAPTER,
     * so the field name must stay as it is.
     */
    public static final ProtoAdapter<SymbolData> ADAPTER = new ProtoAdapter_SymbolData();

    private static final long serialVersionUID = 0L;

    public static final String DEFAULT_TYPE = "";

    public static final String DEFAULT_NAME = "";

    public static final Integer DEFAULT_ID = 0;

    @WireField(
            tag = 1,
            adapter = "com.zt.shaded.com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String type;

    @WireField(
            tag = 2,
            adapter = "com.zt.shaded.com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REQUIRED
    )
    public final String name;

    @WireField(
            tag = 3,
            adapter = "com.zt.shaded.com.squareup.wire.ProtoAdapter#INT32",
            label = WireField.Label.REQUIRED
    )
    public final Integer id;

    /**
     * Starts with empty unknown fields, as for a symbol made in code rather than decoded.
     */
    public SymbolData(String type, String name, Integer id) {
        this(type, name, id, ByteString.EMPTY);
    }

    public SymbolData(String type, String name, Integer id, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.type = type;
        this.name = name;
        this.id = id;
    }

    @Override
    public Builder newBuilder() {
        // Copies the known and the unknown fields, so build on an unchanged builder gives an equal
        // message.
        Builder builder = new Builder();
        builder.type = type;
        builder.name = name;
        builder.id = id;
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SymbolData)) return false;
        SymbolData o = (SymbolData) other;
        // Unknown fields take part, so two symbols with the same type, name and id but different
        // extra tags are unequal.
        return Internal.equals(unknownFields(), o.unknownFields())
                && Internal.equals(type, o.type)
                && Internal.equals(name, o.name)
                && Internal.equals(id, o.id);
    }

    @Override
    public int hashCode() {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed. A
        // message whose hash really is 0 is recomputed on each call, with the same result.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (type != null ? type.hashCode() : 0);
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (id != null ? id.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (type != null) builder.append(", type=").append(type);
        if (name != null) builder.append(", name=").append(name);
        if (id != null) builder.append(", id=").append(id);
        // Each part starts with ", " and the first two characters are then replaced. For example,
        // type=string, name=a, id=5 gives SymbolData{type=string, name=a, id=5}; with nothing set
        // the result is SymbolData{}.
        return builder.replace(0, 2, "SymbolData{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SymbolData, Builder> {
        public String type;

        public String name;

        public Integer id;

        public Builder() {
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        @Override
        public SymbolData build() {
            // Missing required fields fail here, which is how decode rejects a symbol that lacks
            // tag 1, 2 or 3.
            if (type == null
                    || name == null
                    || id == null) {
                throw Internal.missingRequiredFields(type, "type",
                        name, "name",
                        id, "id");
            }
            return new SymbolData(type, name, id, buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_SymbolData extends ProtoAdapter<SymbolData> {
        ProtoAdapter_SymbolData() {
            super(FieldEncoding.LENGTH_DELIMITED, SymbolData.class);
        }

        @Override
        public int encodedSize(SymbolData value) {
            // Must count exactly the bytes encode writes, because this size becomes the length
            // prefix when the message is nested.
            return ProtoAdapter.STRING.encodedSizeWithTag(1, value.type)
                    + ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
                    + ProtoAdapter.INT32.encodedSizeWithTag(3, value.id)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, SymbolData value) throws IOException {
            ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type);
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
            ProtoAdapter.INT32.encodeWithTag(writer, 3, value.id);
            // Unknown fields are written after the known ones, in their stored encoded form.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public SymbolData decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            // beginMessage and endMessage bracket this message; nextTag returns -1 at its end.
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        builder.type(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 2:
                        builder.name(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 3:
                        // A repeated tag overwrites the earlier value, so the last one wins.
                        builder.id(ProtoAdapter.INT32.decode(reader));
                        break;
                    default: {
                        // Unknown tags are read in their own wire encoding and kept, not dropped.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public SymbolData redact(SymbolData value) {
            Builder builder = value.newBuilder();
            // No field is marked as redacted, so only the unknown fields are removed.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
