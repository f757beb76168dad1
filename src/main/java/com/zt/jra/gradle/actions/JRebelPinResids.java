/*
 * Before resources are compiled, takes the resource IDs from the previous build and writes a
 * values XML file that pins every still-present resource to its earlier ID through public
 * declarations. Previous IDs come first from a .syms.proto file beside the previous package, and
 * otherwise from that package's resources.arsc. Current resources are found by scanning the merged
 * res folder, and XML files outside values folders are scanned for "@+id/" references. When an
 * aapt2 path is given, the pin file is also compiled into the aapt2 output folder. The IDs of
 * pinned implicit ids are kept in a set that execute refills and getDefinedImplicitIds exposes,
 * and the static package reader is also used by Aapt2PostAction.
 */
package com.zt.jra.gradle.actions;

import com.zt.jra.gradle.aapt2.Aapt2;
import com.zt.jra.gradle.pinning.IdDescriptor;
import com.zt.jra.gradle.pinning.PinnedId;
import com.zt.jra.gradle.pinning.Pinner;
import com.zt.jra.gradle.res.IO;
import com.zt.jra.gradle.res.ResTable;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class JRebelPinResids implements Action<Task> {
    private static final Logger log = LoggerFactory.getLogger(JRebelPinResids.class);

    /**
     * Name of the generated pin file; readMergedResources skips files with this name, so the file
     * never counts as a user resource.
     */
    private static final String JREBEL_PUB_FILE = "com_zt_jra_pub.xml";
    /**
     * Attribute values starting with this prefix declare an id inline, for example
     * android:id="@+id/button".
     */
    private static final String IMPLICIT_ID_MARKER = "@+id/";
    private static final int IMPLICIT_ID_MARKER_LENGTH = IMPLICIT_ID_MARKER.length();

    private final File mergedResFolder;
    private final File previousResourcePackage;
    private final String aapt2Binary;
    private final File aapt2CompileOut;
    private final File jrebelPubFile;
    /**
     * Filled by execute with the numeric IDs of pinned implicit ids; the getter hands out this
     * same instance.
     */
    private final Set<Long> implicitIdDefinitions;
    private final boolean traceLogging;

    public JRebelPinResids(File mergedResFolder, File previousResourcePackage, String aapt2Binary, File aapt2CompileOut, boolean traceLogging) {
        this.mergedResFolder = mergedResFolder;
        this.previousResourcePackage = previousResourcePackage;
        this.aapt2Binary = aapt2Binary;
        this.aapt2CompileOut = aapt2CompileOut;
        // The pin file sits in the merged values folder, so it is compiled along with the other
        // values resources.
        this.jrebelPubFile = new File(new File(mergedResFolder, "values"), JREBEL_PUB_FILE);
        this.implicitIdDefinitions = new HashSet<Long>();
        this.traceLogging = traceLogging;
    }

    public File getJrebelPublicFile() {
        return jrebelPubFile;
    }

    /**
     * Returns the live set rather than a copy, so its contents change on every later execute.
     */
    public Set<Long> getDefinedImplicitIds() {
        return implicitIdDefinitions;
    }

	@Override
	public void execute(Task task) {
        // Cleared first so that a run that skips or fails pinning leaves the set empty rather than
        // holding the IDs of an earlier run.
        implicitIdDefinitions.clear();
        log.info("Performing resid pinning");
        Set<IdDescriptor> explicitIds = new HashSet<IdDescriptor>();
        Set<IdDescriptor> implicitIds = new HashSet<IdDescriptor>();
        try {
            Map<IdDescriptor, Integer> symbolResIds = new HashMap<IdDescriptor, Integer>();
            // For a previous package named "resources.ap_", this looks for
            // "resources.ap_.syms.proto" in the same folder, which is the name
            // UnflagPublicResources writes its symbols to.
            File protoFile = new File(previousResourcePackage.getParentFile(), previousResourcePackage.getName() + ".syms.proto");
            if (protoFile.exists()) {
                symbolResIds.putAll(Pinner.readSyms(protoFile));
                log.info("Read previous build symbols from previous run, found {} resids", symbolResIds.size());
            }
            // Falls back to parsing the package only when the proto file is missing or yielded no
            // entries.
            if (symbolResIds.isEmpty() && previousResourcePackage.exists()) {
                readSymbolsFromResourcePackage(previousResourcePackage, symbolResIds);
                log.info("Read previous build symbols from resource package, found {} resids", symbolResIds.size());
            }

            // With no earlier IDs there is nothing to pin, so the method returns before the old
            // pin file is touched.
            if (symbolResIds.isEmpty()) {
                log.info("Skipping resid pinning as we couldn't find any previous symbols");
                return;
            }

            File pubFile = getJrebelPublicFile();
            pubFile.getParentFile().mkdirs();
            if (pubFile.exists()) {
                log.info("Deleting previous pinning file");
                // The old pin file is removed before scanning. If a later step throws, no new pin
                // file replaces it.
                pubFile.delete();
            }

            readMergedResources(explicitIds, implicitIds);
            log.info("Found {} existing resources and {} implicit IDs", explicitIds.size(), implicitIds.size());
            // Drops implicit entries equal to explicitly declared resources, so a name defined in
            // values is not also counted as an inline id.
            implicitIds.removeAll(explicitIds);

            Set<IdDescriptor> foundResources = new HashSet<IdDescriptor>();
            foundResources.addAll(explicitIds);
            foundResources.addAll(implicitIds);
            List<PinnedId> pinnings = Pinner.getPinnings(symbolResIds, foundResources);
            for (PinnedId pinning : pinnings) {
                // Only pinnings whose key was found as an "@+id/" reference are recorded; their
                // int IDs are widened to long for the set.
                if (pinning.key().implicit) {
                    implicitIdDefinitions.add((long)(pinning.value()));
                }
            }
            writePublicFile(pubFile, pinnings);
            log.info("Wrote pinning information to {}", pubFile);
            if (aapt2Binary != null) {
                Aapt2.compile(Paths.get(aapt2Binary), pubFile.toPath(), aapt2CompileOut.toPath());
            }
        } catch (Exception e) {
            // A malformed resource XML only logs the message and skips pinning for this build. Any
            // other exception fails the task.
            if (e instanceof SAXParseException) {
                log.error("Resource ID pinning skipped: {}", e.getMessage());
            } else {
                log.error("Resource ID pinning failed", e);
                throw new RuntimeException("Resource ID pinning failed", e);
            }
        }
	}

    /**
     * Writes one resources document in UTF-8. For each pinning it writes an optional definition
     * line, then a public line; for example type "string", name "app_name" and value 0x7f0e001b
     * give <public type="string" name="app_name" id="0x7f0e001b" />.
     */
    private void writePublicFile(File pubFile, List<PinnedId> pinnings) throws IOException {
        try (OutputStream fileOut = new FileOutputStream(pubFile);
             BufferedOutputStream bufOut = new BufferedOutputStream(fileOut);
             Writer writer = new BufferedWriter(new OutputStreamWriter(bufOut, StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(writer, false)) {
            out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            out.println("<resources>");
            for (PinnedId id : pinnings) {
                // When the pinning asks for a definition, a placeholder resource is emitted before
                // the public line: an empty item for ids, and an @null item for every other type.
                if (id.needsDefinition()) {
                    if (traceLogging) {
                        log.debug("Defining {}", id.key());
                    }
                    if (id.key().type.equals("id")) {
                        out.println("  <item type=\"id\" name=\""+id.key().name+"\" />");
                    } else {
                        out.println(String.format(Locale.US, "  <item type=\"%s\" name=\"%s\">@null</item>", id.key().type, id.key().name));
                    }
                }
                if (traceLogging) {
                    log.debug("Pinning {} to {}", id.key(), String.format(Locale.US, "%08x", id.value()));
                }
                // Locale.US keeps the formatted hex digits ASCII whatever the default locale is;
                // %08x pads the value to eight digits.
                out.println(String.format(Locale.US, "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />",
                        id.key().type, id.key().name, id.value()));
            }
            out.println("</resources>");
        }
    }

    /**
     * Walks every file under the merged res folder. In values* folders, every named element is
     * recorded as a resource. In other folders, each file is recorded as one resource; if the file
     * is XML, its attribute values are also searched for inline id declarations.
     */
    private void readMergedResources(final Set<IdDescriptor> foundResources, final Set<IdDescriptor> implicitIds) throws Exception {
        IO.eachFileRecurse(mergedResFolder, new IO.FileVisitor() {
            @Override
            public void visitFile(final File resFile) throws Exception {
                if (resFile.isDirectory()) {
                    return;
                }
                if (JREBEL_PUB_FILE.equals(resFile.getName())) {
                    return; // Was inserted by us
                }
                File folder = resFile.getParentFile();
                // A new factory and parser are built for each visited file, including files that
                // are never parsed.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Resource files may come from dependencies; don't resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                // Matches "values" and qualified folders such as "values-en" or "values-v21".
                if (folder.getName().startsWith("values")) {
                    if (resFile.getName().endsWith(".xml")) {
                        if (traceLogging) {
                            log.debug("Parsing values xml file {}", resFile);
                        }
                        parser.parse(resFile, new DefaultHandler() {
                            @Override
                            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                                String name = attributes.getValue("name");
                                // Elements with no name attribute, and names carrying the
                                // framework prefix, are not resources of this app.
                                if (name == null || name.startsWith("android:")) {
                                    return;
                                }
                                String type = attributes.getValue("type");
                                // The type attribute takes precedence over the tag name, so <item
                                // type="id" name="x"/> gives ("id", "x"), while <string
                                // name="app_name"> gives ("string", "app_name").
                                if (type == null) {
                                    type = qName;
                                }
                                // The check applies only after type resolution, so it drops items
                                // without a type attribute, such as style and array children, and
                                // styleable groups; typed items pass through.
                                if (type.equals("item") || type.equals("declare-styleable")) {
                                    // not exactly a resource
                                    return;
                                }
                                // Single-bit flags and enums are defined as IDs.
                                if (type.equals("flag") || type.equals("enum")) {
                                    type = "id";
                                }
                                IdDescriptor resId = new IdDescriptor(type, name);
                                if (traceLogging) {
                                    log.debug("Found resource {}", resId);
                                }
                                foundResources.add(resId);
                            }
                        });
                    }
                } else {
                    // The type is the folder name before its first qualifier, so "drawable-hdpi"
                    // gives "drawable".
                    String type = folder.getName().split("-")[0];
                    String name = resFile.getName();
                    // The name is cut at the first dot, so "icon.9.png" gives "icon".
                    int dotPos = name.indexOf(".");
                    if (dotPos != -1) {
                        name = name.substring(0, dotPos);
                    }
                    foundResources.add(new IdDescriptor(type, name));
                    if (resFile.getName().endsWith(".xml")) {
                        if (traceLogging) {
                            log.debug("Looking for implicit IDs in {}", resFile);
                        }
                        parser.parse(resFile, new DefaultHandler() {
                            @Override
                            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                                int n = attributes.getLength();
                                for (int i = 0; i < n; i++) {
                                    String value = attributes.getValue(i);
                                    // Only values that begin exactly with "@+id/" match;
                                    // "@+id/button" yields the implicit descriptor ("id",
                                    // "button").
                                    if (value.startsWith(IMPLICIT_ID_MARKER)) {
                                        IdDescriptor implicitId = new IdDescriptor("id", value.substring(IMPLICIT_ID_MARKER_LENGTH), true);
                                        if (traceLogging) {
                                            log.debug("Found implicit ID {} from value {}", implicitId, value);
                                        }
                                        implicitIds.add(implicitId);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads the resources.arsc entry of a zip package fully into memory, parses it with ResTable,
     * and adds all of its symbols to out, overwriting equal keys. A package without that entry
     * leaves out unchanged.
     */
    static void readSymbolsFromResourcePackage(File resourcePackage, Map<IdDescriptor, Integer> out) throws Exception {
        try (ZipFile zipFile = new ZipFile(resourcePackage)) {
            ZipEntry tableEntry = zipFile.getEntry("resources.arsc");
            if (tableEntry == null) {
                return;
            }
            // The entry must fit into one byte array, which is indexed by int.
            if (tableEntry.getSize() > Integer.MAX_VALUE) {
               throw new IOException(tableEntry.getName() + " is too large (" + tableEntry.getSize() + ") bytes");
            }
            try (InputStream zipIn = zipFile.getInputStream(tableEntry);
                 InputStream tableIn = new BufferedInputStream(zipIn)) {
                // The entry size is used as the buffer's starting capacity, so copying rarely has
                // to grow it.
                ByteArrayOutputStream tableBytes = new ByteArrayOutputStream((int)tableEntry.getSize());
                IO.copy(tableIn, tableBytes);
                ResTable table = new ResTable(tableBytes.toByteArray());
                out.putAll(table.getAllSymbols());
            }
        }
    }
}
