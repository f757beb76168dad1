/*
 * Runs aapt2 compile and link on real resources to check resource-id pinning across builds. The
 * first test builds an app once, then adds, reorders and removes resources. It expects
 * JRebelPinResids to write a public file that pins every old id. It also expects
 * UnflagPublicResources to clear the public flags and to record the final symbol map beside the
 * package. The second test links a library, then an app that shifts the library's ids. It checks
 * that SymbolTable remaps the library's R.txt onto the app's ids when the library's R.java is
 * rewritten. Helpers wrap compiling, linking, reading symbols and checking public flags with aapt.
 */
package com.zt.jra.gradle.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zt.jra.gradle.SymbolFile;
import com.zt.jra.gradle.aapt2.Aapt2;
import com.zt.jra.gradle.aapt2.Aapt2LinkOptions;
import com.zt.jra.gradle.pinning.IdDescriptor;
import com.zt.jra.gradle.pinning.Pinner;
import com.zt.jra.gradle.syms.SymbolTable;
import com.zt.shaded.org.apache.commons.io.IOUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Resource ids through the real aapt2 (the stand-in in stubs/), linked against Debian's framework-res.apk. */
public class ResourceIdsTest {
  /**
   * Resolved against the working directory, so the test must run from a folder beside stubs.
   */
  static final Path AAPT2 = Paths.get("../stubs/aapt2").toAbsolutePath();
  /**
   * Every link uses this framework package as the -I include, so android: references such as
   * android:text resolve.
   */
  static final File FRAMEWORK = new File("/usr/share/android-framework-res/framework-res.apk");
  /**
   * %s is where extra views go; root and title are ids created with @+id inside the layout, not
   * defined in values.
   */
  static final String LAYOUT = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/root\">"
      + "<TextView android:id=\"@+id/title\" android:text=\"@string/hello\"/>%s</LinearLayout>";
  /**
   * %s inserts extra values before the attr. Box refers to the local attr shade and the framework
   * attr android:text, so the styleable array mixes both kinds of id.
   */
  static final String VALUES = "<resources><string name=\"hello\">Hello</string>%s<attr name=\"shade\" format=\"color\"/>"
      + "<declare-styleable name=\"Box\"><attr name=\"shade\"/><attr name=\"android:text\"/></declare-styleable></resources>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pinnedIdsSurviveAddedAndRemovedResources() throws Exception {
    File res = tmp.newFolder("res"), compiled = tmp.newFolder("compiled"), gen = tmp.newFolder("gen");
    File pkg = new File(tmp.getRoot(), "resources.ap_"), processed = new File(tmp.getRoot(), "processed.ap_");
    File proto = new File(tmp.getRoot(), "resources.ap_.syms.proto");
    write(new File(res, "values/strings.xml"), String.format(VALUES, "<string name=\"bye\">Bye</string>"));
    write(new File(res, "layout/main.xml"), String.format(LAYOUT, ""));

    compileAll(res, compiled);
    // Nothing has been linked yet, so there are no earlier ids to pin.
    JRebelPinResids pin = new JRebelPinResids(res, pkg, AAPT2.toString(), compiled, true);
    pin.execute(null);
    // With no earlier package there is nothing to pin, so no public file is written.
    assertFalse(pin.getJrebelPublicFile().exists());
    link(compiled, pkg, gen, Collections.emptyList());
    assertTrue(new File(gen, "com/example/app/R.java").isFile());
    // The same processed path is reused later; pkg itself is what symbols and isPublic read
    // afterwards.
    new UnflagPublicResources(pin.getJrebelPublicFile(), pin.getDefinedImplicitIds(), pkg, processed).execute(null);
    Map<IdDescriptor, Integer> first = symbols(pkg);
    // The proto file beside the package must hold the same type/name-to-id map that the package
    // itself gives.
    assertEquals(first, Pinner.readSyms(proto));

    // Resources sorting before the old ones, a new type (color) and a removed string would all move ids.
    write(new File(res, "values/strings.xml"), String.format(VALUES, "<string name=\"a_new\">A</string><color name=\"accent\">#f00</color>"));
    write(new File(res, "layout/main.xml"), String.format(LAYOUT, "<Button android:id=\"@+id/a_button\"/>"));
    // Every file is recompiled into the same folder, and link takes whatever flat files are there.
    compileAll(res, compiled);
    pin = new JRebelPinResids(res, pkg, AAPT2.toString(), compiled, true);
    // The package from the first build now exists, so its ids are read and written into the public
    // file.
    pin.execute(null);
    String pub = new String(Files.readAllBytes(pin.getJrebelPublicFile().toPath()), StandardCharsets.UTF_8);
    // %08x prints the id as eight zero-padded hex digits, matching the format the public file
    // uses.
    assertTrue(pub, pub.contains(String.format("<public type=\"string\" name=\"hello\" id=\"0x%08x\" />", first.get(new IdDescriptor("string", "hello")))));
    // bye no longer exists in the sources, but it is still declared as an @null string, so the
    // name keeps its entry in the public file.
    assertTrue(pub, pub.contains("<item type=\"string\" name=\"bye\">@null</item>"));
    // aapt 1 takes a public id only with a definition, and "@+id/" in a layout is none
    assertTrue(pub, pub.contains("<item type=\"id\" name=\"root\" />"));
    // The defined implicit ids are exactly the first build's @+id ids, root and title, widened to
    // long; the new a_button is not among them.
    assertEquals(new HashSet<>(Arrays.asList((long) first.get(new IdDescriptor("id", "root")), (long) first.get(new IdDescriptor("id", "title")))),
        pin.getDefinedImplicitIds());
    link(compiled, pkg, gen, Collections.emptyList());
    Map<IdDescriptor, Integer> second = symbols(pkg);
    assertTrue(second.containsKey(new IdDescriptor("color", "accent")) && second.containsKey(new IdDescriptor("id", "a_button")));
    // Restricted to the keys of the first build, the second map must equal the first, so no
    // surviving resource changed id even though a_new sorts before them.
    assertEquals(first, second.entrySet().stream().filter(e -> first.containsKey(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    // Pinning leaves the public flag set in the linked package until UnflagPublicResources runs.
    assertTrue(isPublic(pkg));

    // This second run deletes the public file, clears the flags and rewrites the proto with the
    // current ids, all without changing any id.
    new UnflagPublicResources(pin.getJrebelPublicFile(), pin.getDefinedImplicitIds(), pkg, processed).execute(null);
    assertFalse(pin.getJrebelPublicFile().exists());
    assertFalse(isPublic(pkg));
    assertEquals(second, symbols(pkg));
    assertEquals(second, Pinner.readSyms(proto));
  }

  @Test
  public void libraryRjavaGetsTheLinkedIds() throws Exception {
    File libRes = tmp.newFolder("lib"), libCompiled = tmp.newFolder("libCompiled"), libOut = tmp.newFolder("libOut");
    write(new File(libRes, "values/strings.xml"), String.format(VALUES, ""));
    write(new File(libRes, "layout/main.xml"), String.format(LAYOUT, ""));
    File libPkg = new File(libOut, "lib.ap_"), rTxt = new File(libOut, "R.txt");
    compileAll(libRes, libCompiled);
    File manifest = manifest("com.example.lib");
    // The library is linked by hand so that --output-text-symbols writes R.txt, which later serves
    // both as the expected ids and as input to the app link.
    List<String> cmd = new ArrayList<>(Arrays.asList(AAPT2.toString(), "link", "-I", FRAMEWORK.getPath(), "--manifest",
        manifest.getPath(), "-o", libPkg.getPath(), "--output-text-symbols", rTxt.getPath()));
    Files.list(libCompiled.toPath()).forEach(p -> cmd.add(p.toString()));
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    Map<IdDescriptor, Integer> fromRtxt = new HashMap<>();
    for (String line : Files.readAllLines(rTxt.toPath())) {
      String[] f = line.split(" ");
      // R.txt lines read "int <type> <name> <hex>". Plain styleable entries are skipped, and array
      // lines are skipped too, since their first field is "int[]" and not "int". For example, "int
      // string hello 0x…" gives the key (string, hello), with the hex value parsed by
      // Integer.decode.
      if (f[0].equals("int") && !f[1].equals("styleable")) {
        fromRtxt.put(new IdDescriptor(f[1], f[2]), Integer.decode(f[3]));
      }
    }
    // The ids read back from the library package must agree with its own R.txt.
    assertEquals(fromRtxt, symbols(libPkg));

    // The app adds resources that sort first, so each of the library's resources gets another id.
    File res = tmp.newFolder("res"), compiled = tmp.newFolder("compiled"), gen = tmp.newFolder("gen");
    File pkg = new File(tmp.getRoot(), "app.ap_");
    // a_app and a_attr sort before hello and shade, so each library resource takes a different id
    // inside the app.
    write(new File(res, "values/strings.xml"), String.format(VALUES, "<string name=\"a_app\">A</string><attr name=\"a_attr\"/>"));
    write(new File(res, "layout/main.xml"), String.format(LAYOUT, "<Button android:id=\"@+id/a_button\"/>"));
    compileAll(res, compiled);
    // Passing the library's R.txt as an input symbol file makes the link generate R.java for
    // com.example.lib as well.
    link(compiled, pkg, gen, Collections.singletonList(new SymbolFile("com.example.lib", rTxt)));
    Path libR = gen.toPath().resolve("com/example/lib/R.java");
    assertTrue(Files.isRegularFile(libR));
    Map<IdDescriptor, Integer> app = symbols(pkg);
    // The library's original R.txt ids are replaced by the app's ids for the same type and name,
    // then written over the generated R.java.
    SymbolTable.read(rTxt.toPath()).remap(app).writeRjava(libR, "com.example.lib");
    String r = new String(Files.readAllBytes(libR), StandardCharsets.UTF_8);
    for (IdDescriptor sym : fromRtxt.keySet()) {
      assertTrue(r, r.contains(String.format("int %s = 0x%08x;", sym.name, app.get(sym))));
    }
    // The styleable array keeps the framework attribute's id as its first element and gets the
    // app's id for shade.
    assertTrue(r, r.contains(String.format("int[] Box = { 0x0101014f, 0x%08x };", app.get(new IdDescriptor("attr", "shade")))));
    // Only the library's own symbols are written; app-only resources must not leak into its
    // R.java.
    assertFalse(r, r.contains("a_app"));
  }

  private void link(File compiled, File pkg, File gen, List<SymbolFile> libraries) throws Exception {
    List<Path> flats = Files.list(compiled.toPath()).collect(Collectors.toList());
    // The link always uses the app manifest, debug mode and gen as the Java output; libraries adds
    // symbol files for extra R classes.
    Aapt2.link(AAPT2, FRAMEWORK, manifest("com.example.app"), pkg, flats,
        Aapt2LinkOptions.builder().javaOut(gen).debug(true).inputSymbols(libraries).build());
  }

  private static void compileAll(File res, File compiled) throws Exception {
    // Walking the tree reaches the files inside values/ and layout/; directories are filtered out
    // because aapt2 compiles single files.
    for (Path file : Files.walk(res.toPath()).filter(Files::isRegularFile).collect(Collectors.toList())) {
      Aapt2.compile(AAPT2, file, compiled.toPath());
    }
  }

  /** Aapt2PostAction's reading of a package: ResTable.getAllSymbols over its resources.arsc. */
  private static Map<IdDescriptor, Integer> symbols(File pkg) throws Exception {
    Map<IdDescriptor, Integer> syms = new HashMap<>();
    JRebelPinResids.readSymbolsFromResourcePackage(pkg, syms);
    return syms;
  }

  /** aapt's dump shows the type spec flags (SPEC_PUBLIC 0x40000000) and "(PUBLIC)" for a value's flag. */
  private static boolean isPublic(File pkg) throws Exception {
    // stderr is merged into stdout so that a failing dump still reports its message through the
    // assertion.
    Process p = new ProcessBuilder("/usr/bin/aapt", "dump", "resources", pkg.getPath()).redirectErrorStream(true).start();
    String dump = new String(IOUtils.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(dump, 0, p.waitFor());
    // (?s) lets .* cross line breaks. flags=0x followed by 4 through 7 matches a type spec whose
    // top hex digit has the 0x4 bit set, so flags=0x40000000 counts as public and flags=0x00000000
    // does not.
    return dump.contains("(PUBLIC)") || dump.matches("(?s).*flags=0x[4-7].*");
  }

  private File manifest(String pkg) throws Exception {
    // The file is named after the package, so the app and library manifests don't overwrite each
    // other in the temporary root.
    File manifest = new File(tmp.getRoot(), pkg + ".xml");
    write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
    return manifest;
  }

  private static void write(File file, String text) throws Exception {
    // This creates the values/ or layout/ folders on first use, since Files.write does not create
    // parents.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
