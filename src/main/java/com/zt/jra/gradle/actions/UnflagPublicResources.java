/*
 * After the package is built, collects the IDs listed in public elements of the given pin XML and
 * deletes that file. It then copies the resource package entry by entry into
 * processedResourcePackage, passing resources.arsc through ResTable so that those IDs lose their
 * public flag, and copies the result back over the original package. The symbols read from the
 * table are written to a .syms.proto file beside the package, which JRebelPinResids reads as the
 * previous build's IDs. IOExceptions are logged, not rethrown.
 */
package com.zt.jra.gradle.actions;

import com.zt.jra.gradle.pinning.IdDescriptor;
import com.zt.jra.gradle.pinning.Pinner;
import com.zt.jra.gradle.res.IO;
import com.zt.jra.gradle.res.ResTable;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnflagPublicResources implements Action<Task> {

	public static final Logger log = LoggerFactory.getLogger(UnflagPublicResources.class);
    private final File ztPublicXml;
    private final File resourcePackage;
    private final File processedResourcePackage;
    private final File protoSyms;
    private final Set<Long> implicitIds;

    public UnflagPublicResources(File ztPublicXml, Set<Long> implicitIds, File resourcePackage, File processedResourcePackage) {
        this.ztPublicXml = ztPublicXml;
        this.implicitIds = implicitIds;
        this.resourcePackage = resourcePackage;
        this.processedResourcePackage = processedResourcePackage;
        // Same naming as the proto file JRebelPinResids looks for: the package file name plus
        // ".syms.proto", in the same folder.
        this.protoSyms = new File(resourcePackage.getParentFile(), resourcePackage.getName() + ".syms.proto");
    }

	@Override
	public void execute(Task task) {
        try {
            Map<IdDescriptor, Integer> syms = executeInternal();
            // The symbols are written even when the map is empty, for example when the package
            // does not exist.
            Pinner.writeSyms(syms, protoSyms);
        } catch (IOException ioe) {
            // Only IOException is caught, so the build continues after a failed rewrite, while
            // other runtime errors still propagate.
            log.warn("Resource post-processing failed", ioe);
        }
	}

    private Map<IdDescriptor, Integer> executeInternal() throws IOException {
        Map<IdDescriptor, Integer> result = new HashMap<IdDescriptor, Integer>();
        // A missing package yields no symbols and leaves every file untouched, including the pin
        // XML.
        if (resourcePackage == null || !resourcePackage.exists()) {
            return result;
        }

        final Set<Long> resIds = new HashSet<Long>();
        if (ztPublicXml != null && ztPublicXml.exists()) {
            try {
                final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                parser.parse(ztPublicXml, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (!"public".equals(qName)) {
                            return;
                        }
                        String id = attributes.getValue("id");
                        if (id == null || id.length() == 0) {
                            return;
                        }
                        if (id.startsWith("0x")) {
                            id = id.substring(2);
                        }
                        // A leading "0x" is stripped and the rest is parsed as base 16, so
                        // "0x7f010000" becomes 2130771968. Long also accepts values above
                        // 0x7fffffff, which an int parse would reject.
                        resIds.add(Long.valueOf(id, 16));
                    }
                });
            } catch (SAXException | ParserConfigurationException saxe) {
                throw new IOException(saxe);
            } finally {
                // The pin XML is deleted whether or not parsing succeeded.
                if (ztPublicXml.exists()) {
                    ztPublicXml.delete();
                }
            }
        }

        try (ZipFile zf = new ZipFile(resourcePackage);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(processedResourcePackage), 8192))) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry inEntry = entries.nextElement();
                ZipEntry outEntry = new ZipEntry(inEntry.getName());
                // Method and size are copied from the source entry. A STORED entry must carry its
                // CRC before it is written, so that CRC is copied as well.
                outEntry.setMethod(inEntry.getMethod());
                outEntry.setSize(inEntry.getSize());
                if (inEntry.getMethod() == ZipEntry.STORED) {
                    outEntry.setCrc(inEntry.getCrc());
                }
                InputStream in = zf.getInputStream(inEntry);
                if ("resources.arsc".equals(inEntry.getName())) {
                    if (inEntry.getSize() > Integer.MAX_VALUE) {
                        throw new IOException(inEntry.getName() + " is too large (" + inEntry.getSize() + ") bytes");
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream((int)inEntry.getSize());
                    IO.copy(in, baos);
                    byte[] resourceTableBytes = baos.toByteArray();
                    // process returns an array of the same length as its input, so the size copied
                    // onto outEntry still matches the rewritten bytes.
                    resourceTableBytes = process(resourceTableBytes, resIds, result);
                    CRC32 crc = new CRC32();
                    // The table bytes may have changed, so the CRC is recomputed from the new
                    // contents rather than copied.
                    crc.update(resourceTableBytes);
                    outEntry.setCrc(crc.getValue());
                    ByteArrayInputStream bais = new ByteArrayInputStream(resourceTableBytes);
                    out.putNextEntry(outEntry);
                    IO.copy(bais, out);
                } else {
                    out.putNextEntry(outEntry);
                    IO.copy(in, out);
                }
            }
        }
        // The rewritten package replaces the original, which leaves processedResourcePackage as a
        // leftover copy.
        Files.copy(processedResourcePackage.toPath(), resourcePackage.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return result;
    }

    /**
     * Works on a copy, because ResTable edits the array in place. If anything throws, the
     * untouched input is returned and the package is written back unchanged. Symbols are collected
     * before any flags are cleared.
     */
    private byte[] process(byte[] resourceTableBytes, Set<Long> resIds, Map<IdDescriptor, Integer> syms) {
        try {
            byte[] processed = new byte[resourceTableBytes.length];
            System.arraycopy(resourceTableBytes, 0, processed, 0, resourceTableBytes.length);

            ResTable table = new ResTable(processed);
            syms.putAll(table.getAllSymbols());

            // If there are no public resources, don't unset public flag.
            if (!resIds.isEmpty()) {
                table.unsetPublicFlags(resIds, implicitIds);
            }

            return processed;
        } catch (Exception e) {
            // Failures here are logged and absorbed, so syms may stay empty and the rest of the
            // package is still copied.
            log.warn("Resource post-processing failed. Please report this to android@support.example.", e);
            return resourceTableBytes;
        }
    }
}
