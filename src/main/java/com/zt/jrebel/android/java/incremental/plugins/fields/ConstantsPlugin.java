/*
 * Keeps two maps between builds: constants, filled from bytecode by the visitor from
 * createBytecodeVisitor, and references, filled from parsed sources by the adapter from
 * createSourceVisitor. Every update goes through replace, which saves the first prior value of
 * this build, so rollBack can put it back and commit can drop it. getClassesToRecompile first
 * treats classes whose source file vanished as having lost all constants. It then returns every
 * source whose references meet changedConstants. toWire flattens both maps into pairs, and the
 * second constructor rebuilds them, splitting each key at its last dot.
 */
package com.zt.jrebel.android.java.incremental.plugins.fields;

import com.zt.jrebel.android.java.incremental.ClassNode;
import com.zt.jrebel.android.java.incremental.ClassNodeUpdater;
import com.zt.jrebel.android.java.incremental.ParserCache;
import com.zt.jrebel.android.java.incremental.TypeResolver;
import com.zt.jrebel.android.java.incremental.plugins.AbstractCompilerPlugin;
import com.zt.jrebel.android.java.incremental.plugins.PluginAdapter;
import com.zt.jrebel.java.incremental.StringListPair;
import com.zt.jrebel.java.incremental.StringPair;
import com.zt.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zt.shaded.com.github.javaparser.ast.ImportDeclaration;
import com.zt.shaded.com.github.javaparser.ast.Node;
import com.zt.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zt.shaded.com.github.javaparser.ast.expr.FieldAccessExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.NameExpr;
import com.zt.shaded.com.github.javaparser.ast.expr.QualifiedNameExpr;
import com.zt.shaded.okio.ByteString;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.objectweb.asm.FieldVisitor;
import com.zt.shaded.org.objectweb.asm.Opcodes;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * javac copies the value of a compile-time constant into each class that uses it, so its users
 * keep no reference to the constant's class in their bytecode. This plugin records the constants
 * of each class from its bytecode and the constants each source refers to, and asks to recompile
 * the users of a constant whose value changed or that was removed.
 */
public class ConstantsPlugin extends AbstractCompilerPlugin {

    private final static Logger log = LoggerFactory.getLogger(ConstantsPlugin.class);

    public final static String ID = "constantfields";

    /**
     * Supplies the supertypes of a class and the source path a class came from.
     */
    private final ParserCache cache;
    /**
     * Class name to its non-private static final constants: field name to descriptor and value.
     */
    private final Map<String, Map<String, String>> constants = new HashMap<>();
    /**
     * Top-level class name of a source to the constants of other sources it refers to, each as
     * "<class>.<field>".
     */
    private final Map<String, Set<String>> references = new HashMap<>();
    /**
     * Entries as they were before this build first replaced them (null when absent), put back by
     * rollBack.
     */
    private final Map<String, Map<String, String>> previousConstants = new HashMap<>();
    /**
     * Same role as previousConstants, for the references map.
     */
    private final Map<String, Set<String>> previousReferences = new HashMap<>();
    /**
     * Constants changed or removed in this build, as "<class>.<field>".
     */
    private final Set<String> changedConstants = new HashSet<>();

    /**
     * Starts empty, so nothing counts as changed until a class is read a second time.
     */
    public ConstantsPlugin(ParserCache cache) {
        this.cache = cache;
    }

    public ConstantsPlugin(ParserCache cache, ByteString bytes) throws IOException {
        // A decode failure surfaces as IOException before any field is filled.
        final ConstantsPluginData constantsPluginData = ConstantsPluginData.ADAPTER.decode(bytes);
        this.cache = cache;
        for (StringPair pair : constantsPluginData.constants) {
            // Field names hold no dot, so the class name is everything before the last one.
            int dot = pair.key.lastIndexOf('.');
            // For key com.a.B$C.MAX the class is com.a.B$C and the field is MAX.
            String className = pair.key.substring(0, dot);
            // Pairs of the same class are grouped into one map.
            Map<String, String> fields = constants.get(className);
            if (fields == null) {
                fields = new HashMap<>();
                constants.put(className, fields);
            }
            fields.put(pair.key.substring(dot + 1), pair.value);
        }
        for (StringListPair pair : constantsPluginData.references) {
            // Each source gets a fresh HashSet, so duplicates in the saved list collapse.
            references.put(pair.key, new HashSet<>(pair.values));
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void commit() {
        // Accepts the build: the saved old values are dropped, so a later rollBack cannot undo it.
        previousConstants.clear();
        previousReferences.clear();
        changedConstants.clear();
    }

    @Override
    public void rollBack() {
        // Puts back every entry touched since the last commit, removing entries that did not exist
        // before.
        restore(constants, previousConstants);
        restore(references, previousReferences);
        // The changed set is not restored; the changes of a rolled-back build are discarded.
        changedConstants.clear();
    }

    @Override
    public void classNameRemoved(String className) {
        // Both removals go through replace, so rollBack can bring them back; dropping constants
        // this way does not add them to changedConstants.
        replace(references, previousReferences, className, null);
        replace(constants, previousConstants, className, null);
    }

    @Override
    public ClassVisitor createBytecodeVisitor(ClassVisitor cv, final String className) {
        // A pass-through visitor that collects constants as the class is read and stores them all
        // at visitEnd, one map per class read.
        return new ClassVisitor(Opcodes.ASM5, cv) {
            // Buffer for this class only; a class with no constants ends with an empty map, which
            // removes its entry.
            private final Map<String, String> fields = new HashMap<>();

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                // A private constant is only used in its own source, which is compiled with it.
                if (value != null && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_PRIVATE))
                        == (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) {
                    // Descriptor and value together, e.g. public static final int MAX = 10 is
                    // stored as "I 10", so turning the int into a long with the same value also
                    // counts as a change.
                    fields.put(name, desc + " " + value);
                }
                return super.visitField(access, name, desc, signature, value);
            }

            @Override
            public void visitEnd() {
                // Runs once per class, after all its fields, comparing them against the previous
                // snapshot.
                updateConstants(className, fields);
                super.visitEnd();
            }
        };
    }

    /**
     * Records references by the simple names and qualified field accesses of a source. A simple
     * name may be a constant of an enclosing class or of what it inherits, or a static import.
     * Only constants already known from bytecode count, so the source's own classes must have
     * been read first.
     */
    @Override
    public PluginAdapter createSourceVisitor(final TypeResolver resolver, final String className) {
        // One adapter per source file: its fields cache imports and supertypes for this file only,
        // and collect the found references until postProcess stores them.
        return new PluginAdapter() {
            private final Set<String> found = new HashSet<>();
            private final Map<String, String> importedFields = new HashMap<>();
            private final List<String> importedClasses = new ArrayList<>();
            private final Map<String, Set<String>> superTypes = new HashMap<>();

            @Override
            public void visit(CompilationUnit n, Object arg) {
                for (ImportDeclaration anImport : n.getImports()) {
                    if (!anImport.isStatic()) {
                        continue;
                    }
                    if (anImport.isAsterisk()) {
                        // For import static a.b.C.* the resolved name of C is kept, and every
                        // simple name in the file is then tried against C.
                        importedClasses.add(resolver.resolve(n, anImport.getName().toStringWithoutComments()));
                    } else if (anImport.getName() instanceof QualifiedNameExpr) {
                        QualifiedNameExpr name = (QualifiedNameExpr) anImport.getName();
                        // For import static a.b.C.MAX, MAX is mapped to the resolved name of
                        // a.b.C.
                        importedFields.put(name.getName(), resolver.resolve(n, name.getQualifier().toStringWithoutComments()));
                    }
                }
            }

            @Override
            public void visit(NameExpr n, Object arg) {
                // The field name of a qualified access is handled with its scope.
                if (n.getParentNode() instanceof FieldAccessExpr && ((FieldAccessExpr) n.getParentNode()).getFieldExpr() == n) {
                    return;
                }
                String name = n.getName();
                // A name that is not statically imported yields null, which addReferences ignores.
                addReferences(importedFields.get(name), name);
                for (String importedClass : importedClasses) {
                    addReferences(importedClass, name);
                }
                // Walks outward through every enclosing type declaration, so inside B.Inner a bare
                // MAX is tried against B.Inner and then B, each with its supertypes.
                for (Node node = n; node != null; node = node.getParentNode()) {
                    if (node instanceof TypeDeclaration) {
                        addReferences(ClassNodeUpdater.buildFqcn(node), name);
                    }
                }
            }

            @Override
            public void visit(FieldAccessExpr n, Object arg) {
                // Only a name can be the scope of a class, e.g. B.FIELD or a.b.B.FIELD.
                if (n.getScope() instanceof NameExpr || n.getScope() instanceof FieldAccessExpr) {
                    // For a.b.B.MAX the scope a.b.B is resolved, and MAX is checked against that
                    // class and its supertypes.
                    addReferences(resolver.resolve(n, n.getScope().toStringWithoutComments()), n.getField());
                }
            }

            @Override
            public void postProcess(File source) {
                // An empty set removes the source's entry. A full set replaces the old one, so
                // references dropped from the source disappear.
                replace(references, previousReferences, className, found.isEmpty() ? null : found);
            }

            /**
             * Adds the field of the type or of any of its supertypes, if it is a constant of
             * another source.
             */
            private void addReferences(String type, String field) {
                // Null comes from a simple name with no static import behind it.
                if (type == null) {
                    return;
                }
                // Supertypes are looked up at most once per type within this file.
                Set<String> types = superTypes.get(type);
                if (types == null) {
                    ClassNode node = cache.getClassNode(type);
                    // A type the cache does not know is checked only under its own name.
                    types = node == null ? Collections.singleton(type) : node.getSuperTypes();
                    superTypes.put(type, types);
                }
                for (String owner : types) {
                    Map<String, String> fields = constants.get(owner);
                    if (fields != null && fields.containsKey(field)
                            && !owner.equals(className) && !owner.startsWith(className + "$")) {
                        found.add(owner + "." + field);
                    }
                }
            }
        };
    }

    /**
     * A constant whose value or type differs, or that is gone, counts as changed. New constants
     * have no users yet.
     */
    private void updateConstants(String className, Map<String, String> fields) {
        // With no earlier snapshot, nothing counts as changed.
        Map<String, String> old = constants.get(className);
        if (old != null) {
            for (Map.Entry<String, String> entry : old.entrySet()) {
                // Compares the "descriptor value" strings: "I 10" against "I 11", or against null
                // for a removed field, flags B.MAX.
                if (!entry.getValue().equals(fields.get(entry.getKey()))) {
                    changedConstants.add(className + "." + entry.getKey());
                }
            }
        }
        // An empty result removes the class's entry, so a class that lost all its constants is no
        // longer looked up.
        replace(constants, previousConstants, className, fields.isEmpty() ? null : fields);
    }

    /**
     * The constants of a class whose source is gone count as removed. Returns the top-level
     * classes whose sources refer to a changed constant.
     */
    @Override
    public Set<String> getClassesToRecompile() {
        // Copies the key set, since updateConstants removes entries during the loop.
        for (String className : new ArrayList<>(constants.keySet())) {
            String sourcePath = cache.getSourcePathFromClassName(className);
            // A class with no known source path is left alone; only a known but missing file
            // counts as deletion.
            if (sourcePath != null && !new File(sourcePath).exists()) {
                updateConstants(className, Collections.<String, String>emptyMap());
            }
        }
        Set<String> toRecompile = new HashSet<>();
        // With no changed constants, no reference needs checking.
        if (changedConstants.isEmpty()) {
            return toRecompile;
        }
        log.debug("Changed constants {}", changedConstants);
        for (Map.Entry<String, Set<String>> entry : references.entrySet()) {
            // One shared "<class>.<field>" string is enough: references {B.MAX} meeting changed
            // {B.MAX, C.MIN} add that source.
            if (!Collections.disjoint(entry.getValue(), changedConstants)) {
                toRecompile.add(entry.getKey());
            }
        }
        log.debug("Recompile deps from constants plugin {}", toRecompile.size());
        return toRecompile;
    }

    @Override
    public byte[] toWire() {
        // One pair per field, keyed "<class>.<field>", the form the second constructor splits at
        // the last dot.
        List<StringPair> constantList = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : constants.entrySet()) {
            for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                constantList.add(new StringPair(entry.getKey() + "." + field.getKey(), field.getValue()));
            }
        }
        List<StringListPair> referenceList = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : references.entrySet()) {
            // The set is copied into a list in whatever order the HashSet yields.
            referenceList.add(new StringListPair(entry.getKey(), new ArrayList<>(entry.getValue())));
        }

        return new ConstantsPluginData.Builder()
                .constants(constantList)
                .references(referenceList)
                .build()
                .encode();
    }

    /**
     * Sets or, for null, removes the entry, keeping its first value of this build for rollBack.
     * Stored values are replaced, never changed in place.
     */
    private static <V> void replace(Map<String, V> map, Map<String, V> previous, String key, V value) {
        // Only the first replacement of a key in a build is saved, so rollBack returns to the
        // state at the last commit even after several updates; a saved null means the key was
        // absent.
        if (!previous.containsKey(key)) {
            previous.put(key, map.get(key));
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    private static <V> void restore(Map<String, V> map, Map<String, V> previous) {
        for (Map.Entry<String, V> entry : previous.entrySet()) {
            // Null marks an entry that did not exist before this build.
            if (entry.getValue() == null) {
                map.remove(entry.getKey());
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // Cleared so that a second rollBack does nothing.
        previous.clear();
    }
}
