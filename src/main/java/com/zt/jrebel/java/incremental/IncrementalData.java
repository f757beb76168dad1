/*
 * Defines an immutable protobuf message, built on the shaded Wire runtime, that groups one
 * required ParserCacheData with repeated plugin, fingerprint, processor-source, processor-argument
 * and jar-name entries. Values are assembled through the nested Builder or read from bytes by the
 * private adapter, whose decode fills a Builder field by field and then calls build, so the
 * required-cache check applies on both paths. The shared static ADAPTER is handed to the Message
 * superclass and drives encoding, size calculation and redaction. The field order, the tag numbers
 * and the adapter's encode, encodedSize and decode logic must stay in step, or bytes written by
 * one side will not read back correctly on the other.
 */
package com.zt.jrebel.java.incremental;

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

public final class IncrementalData extends Message<IncrementalData, IncrementalData.Builder> {
    /**
     * Initialized before any instance can exist, because every constructor passes it to super and
     * every encode, decode or redact call goes through it.
     */
    public static final ProtoAdapter<IncrementalData> ADAPTER = new ProtoAdapter_IncrementalData();

    private static final long serialVersionUID = 0L;

    /**
     * Tag 1 is the only required field; Builder.build throws when it is null, so any decoded
     * message without tag 1 fails to load.
     */
    @WireField(
            tag = 1,
            adapter = "com.zt.jrebel.java.incremental.ParserCacheData#ADAPTER",
            label = WireField.Label.REQUIRED
    )
    public final ParserCacheData cache;

    @WireField(
            tag = 3,
            adapter = "com.zt.jrebel.java.incremental.PluginData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<PluginData> plugins;

    @WireField(
            tag = 5,
            adapter = "com.zt.jrebel.java.incremental.FingerPrintData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<FingerPrintData> jarFingerPrints;

    @WireField(
            tag = 6,
            adapter = "com.zt.jrebel.java.incremental.FingerPrintData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<FingerPrintData> classFingerPrints;

    @WireField(
            tag = 7,
            adapter = "com.zt.jrebel.java.incremental.FingerPrintData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<FingerPrintData> srcFingerPrints;

    @WireField(
            tag = 8,
            adapter = "com.zt.shaded.com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REPEATED
    )
    public final List<String> procSources;

    @WireField(
            tag = 9,
            adapter = "com.zt.jrebel.java.incremental.StringPair#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<StringPair> procArguments;

    @WireField(
            tag = 10,
            adapter = "com.zt.jrebel.java.incremental.FingerPrintData#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<FingerPrintData> previousClassFingerPrints;

    @WireField(
            tag = 11,
            adapter = "com.zt.shaded.com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REPEATED
    )
    public final List<String> previousNonReloadableJars;

    /**
     * Convenience constructor for values made in code; it records no unknown fields.
     */
    public IncrementalData(ParserCacheData cache, List<PluginData> plugins,
                           List<FingerPrintData> jarFingerPrints,
                           List<FingerPrintData> classFingerPrints,
                           List<FingerPrintData> srcFingerPrints, List<String> procSources,
                           List<StringPair> procArguments,
                           List<FingerPrintData> previousClassFingerPrints,
                           List<String> previousNonReloadableJars) {
        this(cache, plugins, jarFingerPrints, classFingerPrints, srcFingerPrints, procSources, procArguments, previousClassFingerPrints, previousNonReloadableJars, ByteString.EMPTY);
    }

    /**
     * Each list is stored as Internal.immutableCopyOf of the argument, so later changes to the
     * caller's list do not show through this message. unknownFields carries tags this class does
     * not recognise, so they can be written back out unchanged.
     */
    public IncrementalData(ParserCacheData cache, List<PluginData> plugins,
                           List<FingerPrintData> jarFingerPrints,
                           List<FingerPrintData> classFingerPrints,
                           List<FingerPrintData> srcFingerPrints, List<String> procSources,
                           List<StringPair> procArguments,
                           List<FingerPrintData> previousClassFingerPrints,
                           List<String> previousNonReloadableJars, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.cache = cache;
        this.plugins = Internal.immutableCopyOf("plugins", plugins);
        this.jarFingerPrints = Internal.immutableCopyOf("jarFingerPrints", jarFingerPrints);
        this.classFingerPrints = Internal.immutableCopyOf("classFingerPrints", classFingerPrints);
        this.srcFingerPrints = Internal.immutableCopyOf("srcFingerPrints", srcFingerPrints);
        this.procSources = Internal.immutableCopyOf("procSources", procSources);
        this.procArguments = Internal.immutableCopyOf("procArguments", procArguments);
        this.previousClassFingerPrints = Internal.immutableCopyOf("previousClassFingerPrints", previousClassFingerPrints);
        this.previousNonReloadableJars = Internal.immutableCopyOf("previousNonReloadableJars", previousNonReloadableJars);
    }

    /**
     * Lists are copied with Internal.copyOf into mutable lists, so changes made through the
     * returned Builder leave this message as it was. The unknown fields are carried over as well,
     * so a value rebuilt from the builder re-encodes the same extra tags.
     */
    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.cache = cache;
        builder.plugins = Internal.copyOf("plugins", plugins);
        builder.jarFingerPrints = Internal.copyOf("jarFingerPrints", jarFingerPrints);
        builder.classFingerPrints = Internal.copyOf("classFingerPrints", classFingerPrints);
        builder.srcFingerPrints = Internal.copyOf("srcFingerPrints", srcFingerPrints);
        builder.procSources = Internal.copyOf("procSources", procSources);
        builder.procArguments = Internal.copyOf("procArguments", procArguments);
        builder.previousClassFingerPrints = Internal.copyOf("previousClassFingerPrints", previousClassFingerPrints);
        builder.previousNonReloadableJars = Internal.copyOf("previousNonReloadableJars", previousNonReloadableJars);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    /**
     * Two messages are equal only if their unknown-field bytes match as well as every declared
     * field. A message that kept an unrecognised tag is therefore not equal to one without it,
     * even when all declared fields agree.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof IncrementalData)) return false;
        IncrementalData o = (IncrementalData) other;
        return Internal.equals(unknownFields(), o.unknownFields())
                && Internal.equals(cache, o.cache)
                && Internal.equals(plugins, o.plugins)
                && Internal.equals(jarFingerPrints, o.jarFingerPrints)
                && Internal.equals(classFingerPrints, o.classFingerPrints)
                && Internal.equals(srcFingerPrints, o.srcFingerPrints)
                && Internal.equals(procSources, o.procSources)
                && Internal.equals(procArguments, o.procArguments)
                && Internal.equals(previousClassFingerPrints, o.previousClassFingerPrints)
                && Internal.equals(previousNonReloadableJars, o.previousNonReloadableJars);
    }

    /**
     * The result is cached in the inherited hashCode field, where 0 means not yet computed; a
     * message whose real hash is 0 recomputes it on every call. A null cache adds 0 and a null
     * list adds 1, and each step multiplies the running value by 37. For example, unknown-field
     * hash 0 and cache hash 5 give 0*37+5 = 5 after the cache step, and an empty list (hash 1)
     * then gives 5*37+1 = 186.
     */
    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (cache != null ? cache.hashCode() : 0);
            result = result * 37 + (plugins != null ? plugins.hashCode() : 1);
            result = result * 37 + (jarFingerPrints != null ? jarFingerPrints.hashCode() : 1);
            result = result * 37 + (classFingerPrints != null ? classFingerPrints.hashCode() : 1);
            result = result * 37 + (srcFingerPrints != null ? srcFingerPrints.hashCode() : 1);
            result = result * 37 + (procSources != null ? procSources.hashCode() : 1);
            result = result * 37 + (procArguments != null ? procArguments.hashCode() : 1);
            result = result * 37 + (previousClassFingerPrints != null ? previousClassFingerPrints.hashCode() : 1);
            result = result * 37 + (previousNonReloadableJars != null ? previousNonReloadableJars.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    /**
     * Every part is appended with a leading ", ". The final replace swaps the first two characters
     * for "IncrementalData{", so the first field has no comma before it. Null fields are left out,
     * and the unknown fields are never printed.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (cache != null) builder.append(", cache=").append(cache);
        if (plugins != null) builder.append(", plugins=").append(plugins);
        if (jarFingerPrints != null)
            builder.append(", jarFingerPrints=").append(jarFingerPrints);
        if (classFingerPrints != null)
            builder.append(", classFingerPrints=").append(classFingerPrints);
        if (srcFingerPrints != null)
            builder.append(", srcFingerPrints=").append(srcFingerPrints);
        if (procSources != null) builder.append(", procSources=").append(procSources);
        if (procArguments != null)
            builder.append(", procArguments=").append(procArguments);
        if (previousClassFingerPrints != null)
            builder.append(", previousClassFingerPrints=").append(previousClassFingerPrints);
        if (previousNonReloadableJars != null)
            builder.append(", previousNonReloadableJars=").append(previousNonReloadableJars);
        return builder.replace(0, 2, "IncrementalData{").append('}').toString();
    }

    /**
     * Mutable companion used both by callers and by the adapter's decode. It enforces only the
     * required cache; all the lists start empty.
     */
    public static final class Builder extends Message.Builder<IncrementalData, Builder> {
        public ParserCacheData cache;

        public List<PluginData> plugins;

        public List<FingerPrintData> jarFingerPrints;

        public List<FingerPrintData> classFingerPrints;

        public List<FingerPrintData> srcFingerPrints;

        public List<String> procSources;

        public List<StringPair> procArguments;

        public List<FingerPrintData> previousClassFingerPrints;

        public List<String> previousNonReloadableJars;

        /**
         * The lists are created here so that decode can call add on them right away without a null
         * check.
         */
        public Builder() {
            plugins = Internal.newMutableList();
            jarFingerPrints = Internal.newMutableList();
            classFingerPrints = Internal.newMutableList();
            srcFingerPrints = Internal.newMutableList();
            procSources = Internal.newMutableList();
            procArguments = Internal.newMutableList();
            previousClassFingerPrints = Internal.newMutableList();
            previousNonReloadableJars = Internal.newMutableList();
        }

        /**
         * No null check happens here; a null cache is only rejected later, in build.
         */
        public Builder cache(ParserCacheData cache) {
            this.cache = cache;
            return this;
        }

        /**
         * Internal.checkElementsNotNull rejects any null entry. The list object itself is stored,
         * not copied, so the caller's later edits affect this builder until build makes its own
         * copy. The list setters below follow the same pattern.
         */
        public Builder plugins(List<PluginData> plugins) {
            Internal.checkElementsNotNull(plugins);
            this.plugins = plugins;
            return this;
        }

        public Builder jarFingerPrints(List<FingerPrintData> jarFingerPrints) {
            Internal.checkElementsNotNull(jarFingerPrints);
            this.jarFingerPrints = jarFingerPrints;
            return this;
        }

        public Builder classFingerPrints(List<FingerPrintData> classFingerPrints) {
            Internal.checkElementsNotNull(classFingerPrints);
            this.classFingerPrints = classFingerPrints;
            return this;
        }

        public Builder srcFingerPrints(List<FingerPrintData> srcFingerPrints) {
            Internal.checkElementsNotNull(srcFingerPrints);
            this.srcFingerPrints = srcFingerPrints;
            return this;
        }

        public Builder procSources(List<String> procSources) {
            Internal.checkElementsNotNull(procSources);
            this.procSources = procSources;
            return this;
        }

        public Builder procArguments(List<StringPair> procArguments) {
            Internal.checkElementsNotNull(procArguments);
            this.procArguments = procArguments;
            return this;
        }

        public Builder previousClassFingerPrints(
                List<FingerPrintData> previousClassFingerPrints) {
            Internal.checkElementsNotNull(previousClassFingerPrints);
            this.previousClassFingerPrints = previousClassFingerPrints;
            return this;
        }

        public Builder previousNonReloadableJars(List<String> previousNonReloadableJars) {
            Internal.checkElementsNotNull(previousNonReloadableJars);
            this.previousNonReloadableJars = previousNonReloadableJars;
            return this;
        }

        /**
         * build is the single point where the required field is checked, for builders filled by
         * hand and for decoded input alike. Everything else passes straight to the full
         * constructor, which copies the lists.
         */
        @Override
        public IncrementalData build() {
            if (cache == null) {
                throw Internal.missingRequiredFields(cache, "cache");
            }
            return new IncrementalData(cache, plugins, jarFingerPrints, classFingerPrints, srcFingerPrints, procSources, procArguments, previousClassFingerPrints, previousNonReloadableJars, buildUnknownFields());
        }
    }

    /**
     * LENGTH_DELIMITED marks this message as written with a length prefix when it is nested inside
     * another message.
     */
    private static final class ProtoAdapter_IncrementalData extends ProtoAdapter<IncrementalData> {
        ProtoAdapter_IncrementalData() {
            super(FieldEncoding.LENGTH_DELIMITED, IncrementalData.class);
        }

        /**
         * The total must equal the number of bytes encode writes, because a writer uses it for the
         * length prefix of an enclosing message. The sum covers each field with its tag plus the
         * raw size of the unknown fields, so a field added to encode must be added here too.
         */
        @Override
        public int encodedSize(IncrementalData value) {
            return ParserCacheData.ADAPTER.encodedSizeWithTag(1, value.cache)
                    + PluginData.ADAPTER.asRepeated().encodedSizeWithTag(3, value.plugins)
                    + FingerPrintData.ADAPTER.asRepeated().encodedSizeWithTag(5, value.jarFingerPrints)
                    + FingerPrintData.ADAPTER.asRepeated().encodedSizeWithTag(6, value.classFingerPrints)
                    + FingerPrintData.ADAPTER.asRepeated().encodedSizeWithTag(7, value.srcFingerPrints)
                    + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(8, value.procSources)
                    + StringPair.ADAPTER.asRepeated().encodedSizeWithTag(9, value.procArguments)
                    + FingerPrintData.ADAPTER.asRepeated().encodedSizeWithTag(10, value.previousClassFingerPrints)
                    + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(11, value.previousNonReloadableJars)
                    + value.unknownFields().size();
        }

        /**
         * Fields are written in ascending tag order. Each repeated list is written only when it is
         * non-null, and the unknown fields are appended as raw bytes at the end.
         */
        @Override
        public void encode(ProtoWriter writer, IncrementalData value) throws IOException {
            // The required cache is written without a null check, because build has already
            // ensured it is present.
            ParserCacheData.ADAPTER.encodeWithTag(writer, 1, value.cache);
            if (value.plugins != null)
                PluginData.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.plugins);
            if (value.jarFingerPrints != null)
                FingerPrintData.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.jarFingerPrints);
            if (value.classFingerPrints != null)
                FingerPrintData.ADAPTER.asRepeated().encodeWithTag(writer, 6, value.classFingerPrints);
            if (value.srcFingerPrints != null)
                FingerPrintData.ADAPTER.asRepeated().encodeWithTag(writer, 7, value.srcFingerPrints);
            if (value.procSources != null)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.procSources);
            if (value.procArguments != null)
                StringPair.ADAPTER.asRepeated().encodeWithTag(writer, 9, value.procArguments);
            if (value.previousClassFingerPrints != null)
                FingerPrintData.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.previousClassFingerPrints);
            if (value.previousNonReloadableJars != null)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 11, value.previousNonReloadableJars);
            writer.writeBytes(value.unknownFields());
        }

        /**
         * The token returned by beginMessage must be passed to endMessage, which finishes reading
         * this message's bounds, so reading nested inside a larger message stays aligned.
         */
        @Override
        public IncrementalData decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            // nextTag returns -1 once the message's bytes are used up, which ends the loop.
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    // If tag 1 appears more than once, each occurrence replaces the previous one,
                    // so the last value read is kept.
                    case 1:
                        builder.cache(ParserCacheData.ADAPTER.decode(reader));
                        break;
                    // Each occurrence of a repeated tag appends one element, so the lists keep the
                    // order of the bytes. For example, tags 5, 6, 5 give two jarFingerPrints and
                    // one classFingerPrints.
                    case 3:
                        builder.plugins.add(PluginData.ADAPTER.decode(reader));
                        break;
                    case 5:
                        builder.jarFingerPrints.add(FingerPrintData.ADAPTER.decode(reader));
                        break;
                    case 6:
                        builder.classFingerPrints.add(FingerPrintData.ADAPTER.decode(reader));
                        break;
                    case 7:
                        builder.srcFingerPrints.add(FingerPrintData.ADAPTER.decode(reader));
                        break;
                    case 8:
                        builder.procSources.add(ProtoAdapter.STRING.decode(reader));
                        break;
                    case 9:
                        builder.procArguments.add(StringPair.ADAPTER.decode(reader));
                        break;
                    case 10:
                        builder.previousClassFingerPrints.add(FingerPrintData.ADAPTER.decode(reader));
                        break;
                    case 11:
                        builder.previousNonReloadableJars.add(ProtoAdapter.STRING.decode(reader));
                        break;
                    // Any tag not matched above, including 2 and 4, is read with the generic
                    // reader for its wire encoding and stored in the builder. It is then kept in
                    // unknownFields and written back by encode, so data from a writer with more
                    // fields is not lost on a round trip.
                    default: {
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            // build throws here if tag 1 never arrived, so an incomplete message does not reach
            // the caller.
            return builder.build();
        }

        /**
         * Starts from newBuilder, so the input message stays unchanged and the edits go to copies.
         */
        @Override
        public IncrementalData redact(IncrementalData value) {
            Builder builder = value.newBuilder();
            // The nested cache message is passed through its own adapter's redact.
            if (builder.cache != null) builder.cache = ParserCacheData.ADAPTER.redact(builder.cache);
            // Each element of the message-typed lists is replaced by its adapter's redacted form.
            // The string lists procSources and previousNonReloadableJars are not touched and keep
            // their values.
            Internal.redactElements(builder.plugins, PluginData.ADAPTER);
            Internal.redactElements(builder.jarFingerPrints, FingerPrintData.ADAPTER);
            Internal.redactElements(builder.classFingerPrints, FingerPrintData.ADAPTER);
            Internal.redactElements(builder.srcFingerPrints, FingerPrintData.ADAPTER);
            Internal.redactElements(builder.procArguments, StringPair.ADAPTER);
            Internal.redactElements(builder.previousClassFingerPrints, FingerPrintData.ADAPTER);
            // Unknown fields are dropped entirely, since this adapter has no knowledge of what
            // they contain.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
