/*
 * Protocol buffer message holding the list of SymbolData that Pinner reads and writes as a whole
 * file. The list is a repeated field 1 whose elements go through SymbolData.ADAPTER. Unknown
 * fields are kept across decode and encode. The message itself is immutable, and its Builder
 * collects the elements.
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
import java.util.List;

public final class SymbolsData extends Message<SymbolsData, SymbolsData.Builder> {
    public static final ProtoAdapter<SymbolsData> ADAPTER = new ProtoAdapter_SymbolsData();

    private static final long serialVersionUID = 0L;

    @WireField(
            tag = 1,
            adapter = "com.zt.jra.gradle.pinning.SymbolData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<SymbolData> symbols;

    public SymbolsData(List<SymbolData> symbols) {
        this(symbols, ByteString.EMPTY);
    }

    public SymbolsData(List<SymbolData> symbols, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // The message keeps its own unmodifiable copy, so later changes to the caller's list do
        // not reach it.
        this.symbols = Internal.immutableCopyOf("symbols", symbols);
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        // The builder gets a mutable copy, so adding to it leaves this message unchanged.
        builder.symbols = Internal.copyOf("symbols", symbols);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SymbolsData)) return false;
        SymbolsData o = (SymbolsData) other;
        // Equality follows list order, so the sorting in Pinner.writeSyms gives equal messages for
        // equal maps.
        return Internal.equals(unknownFields(), o.unknownFields())
                && Internal.equals(symbols, o.symbols);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (symbols != null ? symbols.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Same scheme as SymbolData: the leading ", " is replaced by the prefix.
        if (symbols != null) builder.append(", symbols=").append(symbols);
        return builder.replace(0, 2, "SymbolsData{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SymbolsData, Builder> {
        public List<SymbolData> symbols;

        public Builder() {
            // Starts with an empty mutable list so that decode can append to it directly.
            symbols = Internal.newMutableList();
        }

        public Builder symbols(List<SymbolData> symbols) {
            // Rejects a list with null elements; the list itself is taken as given, not copied.
            Internal.checkElementsNotNull(symbols);
            this.symbols = symbols;
            return this;
        }

        @Override
        public SymbolsData build() {
            return new SymbolsData(symbols, buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_SymbolsData extends ProtoAdapter<SymbolsData> {
        ProtoAdapter_SymbolsData() {
            super(FieldEncoding.LENGTH_DELIMITED, SymbolsData.class);
        }

        @Override
        public int encodedSize(SymbolsData value) {
            // Each element counts its own tag, its length prefix and its bytes.
            return SymbolData.ADAPTER.asRepeated().encodedSizeWithTag(1, value.symbols)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, SymbolsData value) throws IOException {
            // Each element is written as its own tag 1 record, in list order.
            if (value.symbols != null)
                SymbolData.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.symbols);
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public SymbolsData decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        // Each tag 1 record is decoded as one nested message and appended, so file
                        // order is kept. An element that fails SymbolData's build fails the whole
                        // decode.
                        builder.symbols.add(SymbolData.ADAPTER.decode(reader));
                        break;
                    default: {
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
        public SymbolsData redact(SymbolsData value) {
            Builder builder = value.newBuilder();
            // Each element goes through SymbolData's redact, which drops its unknown fields, and
            // then the outer unknown fields are cleared too.
            Internal.redactElements(builder.symbols, SymbolData.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
