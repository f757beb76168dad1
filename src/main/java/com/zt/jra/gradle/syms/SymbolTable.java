/*
 * Loads an R.txt-style symbol list into plain int symbols and styleables, can rebuild it with new
 * ids, and writes it out as R.java source. read parses the file line by line through readSym,
 * taking each styleable's int[] line plus one int line per attr. remap returns a new table and
 * leaves this one unchanged. writeRjava prints whichever table it is called on.
 */
package com.zt.jra.gradle.syms;

import com.zt.jra.gradle.pinning.IdDescriptor;
import com.zt.shaded.org.apache.commons.lang3.StringUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SymbolTable {
  static final Logger log = LoggerFactory.getLogger(SymbolTable.class);
  private final List<Symbol> syms;
  private final List<Styleable> styleables;

  private SymbolTable(List<Symbol> syms, List<Styleable> styleables) {
    this.syms = syms;
    this.styleables = styleables;
  }

  /**
   * Each line is field type, resource type, name and value. A line such as "int[] styleable Foo {
   * 0x7f010001, 0x7f010002 }" must be followed by exactly two lines like "int styleable Foo_bar
   * 1"; malformed input throws IllegalStateException.
   */
  public static SymbolTable read(Path rTxtPath) throws IOException {


    List<Symbol> syms = new ArrayList<>();
    List<Styleable> styleables = new ArrayList<>();
    try (BufferedReader br = Files.newBufferedReader(rTxtPath)) {
      SymbolLine line;
      while ((line = readSym(br)) != null) {
        if (line.resourceType.equals("styleable")) {
          if (!"int[]".equals(line.fieldType)) {
            throw new IllegalStateException("Unexpected field type " + line.fieldType + " in " + line + " while reading syms from " + rTxtPath);
          }
          Integer[] attrIds = readAttrIds(line.value);
          Symbol[] attrs = new Symbol[attrIds.length];
          for (int i = 0; i < attrIds.length; i++) {
            SymbolLine attrLine = readSym(br);
            if (attrLine == null) {
              throw new IllegalStateException("Unexpected EOF while reading styleable " + line);
            }
            if (!attrLine.fieldType.equals("int")) {
              throw new IllegalStateException("Unexpected field type " + attrLine.fieldType + " in " + attrLine + " while reading syms from " + rTxtPath);
            }
            if (!attrLine.resourceType.equals("styleable")) {
              throw new IllegalStateException("Unexpected resource type " + attrLine.resourceType + " in " + attrLine + " while reading syms from " + rTxtPath);
            }
            if (!attrLine.name.startsWith(line.name + "_")) {
              throw new IllegalStateException("Unexpected styleable name " + attrLine.name + " in " + attrLine + " while reading syms from " + rTxtPath);
            }
            int pos = Integer.parseInt(attrLine.value);
            if (pos < 0 || pos >= attrs.length) {
              throw new IllegalStateException("Unexpected attr position " + pos + " in " + attrLine + " while reading ysms from " + rTxtPath);
            }
            // The child value is a slot index, so Foo_bar with value 1 takes attrIds[1] and
            // becomes attr "bar" once the "Foo_" prefix is cut; slots are filled by that index,
            // not by read order.
            attrs[pos] = new Symbol(new IdDescriptor("attr", attrLine.name.substring(line.name.length() + 1)), attrIds[pos]);
          }
          styleables.add(new Styleable(new IdDescriptor(line.resourceType, line.name), attrs));
        } else {
          if (!"int".equals(line.fieldType)) {
            throw new IllegalStateException("Unknown field type " + line.fieldType + " in " + line + " while reading syms from " + rTxtPath);
          }
          syms.add(new Symbol(new IdDescriptor(line.resourceType, line.name), intValue(line.value)));
        }
      }
    }
    return new SymbolTable(syms, styleables);
  }

  /**
   * Symbols absent from newIds are dropped and logged at debug, while absent styleable attrs keep
   * their old value.
   */
  public SymbolTable remap(Map<IdDescriptor, Integer> newIds) {
    List<Symbol> newSyms = new ArrayList<>(syms.size());
    List<Styleable> newStyleables = new ArrayList<>(styleables.size());
    for (Symbol sym : syms) {
      Integer newValue = newIds.get(sym.id);
      if (newValue == null) {
        log.debug("Ignoring nonexistent sym {}", sym);
        continue;
      }
      newSyms.add(new Symbol(sym.id, newValue));
    }
    for (Styleable styleable : styleables) {
      Symbol[] newAttrs = new Symbol[styleable.attrs.length];
      for (int i = 0; i < styleable.attrs.length; i++) {
        Integer newValue = newIds.get(styleable.attrs[i].id);
        if (newValue == null) {
          newAttrs[i] = styleable.attrs[i];
        } else {
          newAttrs[i] = new Symbol(styleable.attrs[i].id, newValue);
        }
      }
      // Sorting by id reorders the attrs, so writeRjava's index constants follow ascending ids;
      // attrs read as 0x7f010005 then 0x7f010002 end up at indexes 1 and 0.
      Arrays.sort(newAttrs, Comparator.comparing(o -> o.value));
      newStyleables.add(new Styleable(styleable.name, newAttrs));
    }
    return new SymbolTable(newSyms, newStyleables);
  }

  /**
   * Creates parent directories first, then writes one nested class per resource type, plus a
   * styleable class holding each int[] and its index constants.
   */
  public void writeRjava(Path rJavaPath, String packageName) throws IOException {
    Files.createDirectories(rJavaPath.getParent());
    try (PrintWriter r = new PrintWriter(Files.newBufferedWriter(rJavaPath))) {
      r.println("package " + packageName + ";");
      r.println("public final class R {");
      // groupingBy collects into a HashMap, so the order of the type classes in the output does
      // not follow the read order.
      syms.stream().collect(Collectors.groupingBy(s -> s.id.type)).forEach((type, syms) -> {
        r.println("  public static class " + type + " {");
        for (Symbol sym : syms) {
          // Locale.US and %08x give zero-padded ids such as 0x7f010001.
          r.printf(Locale.US, "    public static final int %s = 0x%08x;\n", sym.id.name, sym.value);
        }
        r.println("  }");
      });
      if (!styleables.isEmpty()) {
        r.println("  public static class styleable {");
        for (Styleable styleable : styleables) {
          String arrValue = Stream.of(styleable.attrs).map(s -> s.value).map(i -> Integer.toString(i, 16)).map(s -> StringUtils.leftPad(s, 8, '0')).map(s -> "0x" + s).collect(Collectors.joining(", ", "{ ", " }"));
          r.println("    public static final int[] " + styleable.name.name + " = " + arrValue + ";");
          for (int i = 0; i < styleable.attrs.length; i++) {
            Symbol attr = styleable.attrs[i];
            // The constant holds the attr's array index, e.g. Foo_bar = 1 for the second attr.
            r.println("    public static final int " + styleable.name.name + "_" + attr.id.name + " = " + i + ";");
          }
        }
        r.println("}");
      }
      r.println("}");
    }
  }


  /**
   * A limit of 4 keeps the rest of the line, spaces included, as the value, which braced lists
   * need; null signals end of input, and fewer than four parts throws
   * ArrayIndexOutOfBoundsException.
   */
  private static SymbolLine readSym(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    if (line == null) {
      return null;
    }
    String[] parts = line.split(" ", 4);
    return new SymbolLine(parts[0], parts[1], parts[2], parts[3]);
  }

  private static class SymbolLine {

    final String fieldType;
    final String resourceType;
    final String name;
    final String value;

    private SymbolLine(String fieldType, String resourceType, String name, String value) {
      this.fieldType = fieldType;
      this.resourceType = resourceType;
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      return "SymbolLine{" +
              "fieldType='" + fieldType + '\'' +
              ", resourceType='" + resourceType + '\'' +
              ", name='" + name + '\'' +
              ", value='" + value + '\'' +
              '}';
    }
  }
  /**
   * Accepts "0x"-prefixed hex or plain decimal; other text throws NumberFormatException.
   */
  private static Integer intValue(String str) {
    if (str.startsWith("0x")) {
      return Integer.valueOf(str.substring(2), 16);
    }
    else {
      return Integer.valueOf(str);
    }
  }
  // Parses a braced, comma-separated list of ids; strips the leading "{ " and trailing " }".
  private static Integer[] readAttrIds(String str) {
    // Anything shorter than four characters, such as "{ }", has no ids and yields an empty array.
    if (str.length() < 4) {
      return new Integer[0];
    }
    // "{ 0x7f010001, 12 }" becomes "0x7f010001, 12" and splits into two entries.
    String[] ints = str.substring(2, str.length()-2).split(", ");
    Integer[] ret = new Integer[ints.length];
    for (int i = 0; i < ints.length; i++) {
      ret[i] = intValue(ints[i]);
    }
    return ret;
  }

}
