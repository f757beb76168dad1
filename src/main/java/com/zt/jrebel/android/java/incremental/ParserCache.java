/*
 * Holds the lookup tables used for incremental compilation. They map source paths to class names
 * in both directions, each source path to every class name it produces, outer classes to inner
 * class names, class names to class-file paths in both directions, and keep a graph of ClassNode
 * objects linked by super class, subclasses and implemented interfaces. The cache is either built
 * empty or rebuilt from a ParserCacheData snapshot, and toWire() produces such a snapshot; graph
 * links travel as list indexes rather than names. Non-reloadable class names are kept apart from
 * the graph, but exists() treats both as known types. The ignoreRClassAPI flag is not in the
 * snapshot and must be passed to each constructor.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.types.TypeFinder;
import com.zt.jrebel.java.incremental.ClassNodeData;
import com.zt.jrebel.java.incremental.ParserCacheData;
import com.zt.jrebel.java.incremental.StringListPair;
import com.zt.jrebel.java.incremental.StringPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParserCache implements TypeFinder {

    /**
     * Source path to one class name. The reverse map also sends each registered inner class to its
     * outer class's source path.
     */
    private final Map<String, String> javaSourcePathsToClassName;
    private final Map<String, String> classNamesToJavaSourcePath;
    /**
     * Source path to every class name registered for it, inner classes included.
     */
    private final Map<String, Set<String>> javaSourcePathToClassNames;
    /**
     * Top-level class name to inner class names, filled by addSourceFileForInnerClassName.
     */
    private final Map<String, Set<String>> outerToInnerClassNames;
    /**
     * Class name to absolute class-file path; the next map holds the reverse direction.
     */
    private final Map<String, String> classPathsFromClassName;
    private final Map<String, String> classPathToTopLevelClassName;
    private final Map<String, ClassNode> classNodes;
    private final Set<String> nonReloadableClasses;
    /**
     * Transient and not written by toWire(), so the caller supplies it again when rebuilding.
     */
    private final transient boolean ignoreRClassAPI;

    ParserCache(boolean ignoreRClassAPI) {
        this.javaSourcePathsToClassName = new HashMap();
        this.classNamesToJavaSourcePath = new HashMap();
        this.javaSourcePathToClassNames = new HashMap();
        this.outerToInnerClassNames = new HashMap();
        this.classPathsFromClassName = new HashMap();
        this.classNodes = new HashMap();
        this.nonReloadableClasses = new HashSet();
        this.classPathToTopLevelClassName = new HashMap();
        this.ignoreRClassAPI = ignoreRClassAPI;
    }

    /**
     * Copies the flat maps, then rebuilds the graph in two passes: first one ClassNode per
     * ClassNodeData in list order, so that integer references can be resolved by index, then the
     * links. The snapshot's innerToOuterClassNames list fills outerToInnerClassNames, matching the
     * way toWire() writes it.
     */
    ParserCache(ParserCacheData wireData, boolean ignoreRClassAPI) {
        this.javaSourcePathsToClassName = new HashMap<>(wireData.javaSourcePathsToClassName.size());
        for (StringPair pair : wireData.javaSourcePathsToClassName) {
            this.javaSourcePathsToClassName.put(pair.key, pair.value);
        }
        this.classNamesToJavaSourcePath = new HashMap<>(wireData.classNamesToJavaSourcePath.size());
        for (StringPair pair : wireData.classNamesToJavaSourcePath) {
            this.classNamesToJavaSourcePath.put(pair.key, pair.value);
        }
        this.javaSourcePathToClassNames = new HashMap<>(wireData.javaSourcePathToClassNames.size());
        for (StringListPair listPair : wireData.javaSourcePathToClassNames) {
            this.javaSourcePathToClassNames.put(listPair.key, new HashSet<String>(listPair.values));
        }
        this.outerToInnerClassNames = new HashMap<>(wireData.innerToOuterClassNames.size());
        for (StringListPair listPair : wireData.innerToOuterClassNames) {
            this.outerToInnerClassNames.put(listPair.key, new HashSet<String>(listPair.values));
        }
        this.classPathsFromClassName = new HashMap<>(wireData.classPathsFromClassName.size());
        for (StringPair pair : wireData.classPathsFromClassName) {
            this.classPathsFromClassName.put(pair.key, pair.value);
        }
        this.classPathToTopLevelClassName = new HashMap<>(wireData.classPathToTopLevelClassName.size());
        for (StringPair pair : wireData.classPathToTopLevelClassName) {
            this.classPathToTopLevelClassName.put(pair.key, pair.value);
        }
        List<ClassNode> nodes = new ArrayList<>(wireData.classNodes.size());
        for (ClassNodeData nodeData : wireData.classNodes) {
            APIHash apiHash = new APIHash(
                    nodeData.publicAPIHash,
                    nodeData.protectedAPIHash,
                    nodeData.packagePrivateAPIHash
            );
            nodes.add(new ClassNode(nodeData.name, apiHash));
        }

        // Assign superNode, subNodes, and implementedInterfaces
        this.classNodes = new HashMap<>(nodes.size());
        // Indexes in superNode, implementedInterfaces and subNodes are positions in
        // wireData.classNodes, so nodes must keep that order. An index out of range throws
        // IndexOutOfBoundsException.
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            ClassNodeData nodeData = wireData.classNodes.get(i);
            ClassNode node = nodes.get(i);
            if (nodeData.superNode != null) {
                node.setSuperNode(nodes.get(nodeData.superNode));
            }
            for (Integer implementedInterface : nodeData.implementedInterfaces) {
                // Adds to the node's existing interface set rather than replacing it.
                node.getImplementedInterfaces().add(nodes.get(implementedInterface));
            }
            for (Integer subNode : nodeData.subNodes) {
                node.addSubNode(nodes.get(subNode));
            }
            // put into new cache
            this.classNodes.put(node.getName(), node);
        }
        this.nonReloadableClasses = new HashSet<>(wireData.nonReloadableClasses.size());
        this.nonReloadableClasses.addAll(wireData.nonReloadableClasses);
        this.ignoreRClassAPI = ignoreRClassAPI;
    }

    /**
     * Returns the stored set itself rather than a copy, or an immutable empty set when no inner
     * classes are recorded.
     */
    public Set<String> getInnerNames(String topLevelClassName) {
        return this.outerToInnerClassNames.containsKey(topLevelClassName)
                ? this.outerToInnerClassNames.get(topLevelClassName)
                : Collections.<String>emptySet();
    }

    public String getClassNameFromJavaSourcePath(String path) {
        return this.javaSourcePathsToClassName.get(path);
    }

    public String getSourcePathFromClassName(String className) {
        return this.classNamesToJavaSourcePath.get(className);
    }

    public String getClassPathFromClassName(String className) {
        return this.classPathsFromClassName.get(className);
    }

    public String getClassNameFromClassPath(String path) {
        return this.classPathToTopLevelClassName.get(path);
    }

    public ClassNode getClassNode(String name) {
        return this.classNodes.get(name);
    }

    /**
     * Stores the absolute path in both directions, so lookups by path must use the absolute form.
     */
    void addClassPathFromClassName(String className, File path) {
        this.classPathsFromClassName.put(className, path.getAbsolutePath());
        this.classPathToTopLevelClassName.put(path.getAbsolutePath(), className);
    }

    /**
     * Inner classes already recorded for className through addSourceFileForInnerClassName are
     * mapped to the same source path. This should therefore run after the inner names are added;
     * inner names recorded later are not mapped to the path.
     */
    void addJavaSourcePathToClassName(String path, String className) {
        this.javaSourcePathsToClassName.put(path, className);
        this.classNamesToJavaSourcePath.put(className, path);
        Set<String> innerNames = this.outerToInnerClassNames.get(className);
        if (innerNames != null) {
            for (String inner : innerNames) {
                this.classNamesToJavaSourcePath.put(inner, path);
                this.mapClassNameToJavaSourcePath(inner, path);
            }
        }
        this.mapClassNameToJavaSourcePath(className, path);
    }

    private void mapClassNameToJavaSourcePath(String className, String sourcePath) {
        Set<String> classNames = this.javaSourcePathToClassNames.get(sourcePath);
        if (classNames == null) {
            classNames = new HashSet<String>();
            this.javaSourcePathToClassNames.put(sourcePath, classNames);
        }
        classNames.add(className);
    }

    /**
     * Records innerClassName under className in outerToInnerClassNames only; no source path map is
     * touched.
     */
    void addSourceFileForInnerClassName(String className, String innerClassName) {
        Set<String> innerNames = this.outerToInnerClassNames.get(className);
        if (innerNames == null) {
            innerNames = new HashSet();
            this.outerToInnerClassNames.put(className, innerNames);
        }
        innerNames.add(innerClassName);
    }

    /**
     * Returns the stored set itself, or an immutable empty set.
     */
    public Set<String> getClassNamesFromSourcePath(String sourcePath) {
        Set<String> classNames = this.javaSourcePathToClassNames.get(sourcePath);
        if (classNames == null) {
            classNames = Collections.emptySet();
        }
        return classNames;
    }

    /**
     * Returns the existing node or creates a bare one, so a class seen only as a super class or
     * interface still gets a node.
     */
    ClassNode addClassNode(String name) {
        ClassNode node = this.classNodes.get(name);
        if (node == null) {
            node = new ClassNode(name);
            this.classNodes.put(name, node);
        }
        return node;
    }

    /**
     * A null name is ignored, and a null superName leaves the node with no super node. Interface
     * names are converted from '/' to '.', while name and superName are used as given. The node's
     * interface set is replaced on each call.
     */
    void addClassNode(String name, String superName, String[] interfaces) {
        if (name == null) {
            return;
        }
        ClassNode superNode = (superName == null) ? null : this.addClassNode(superName);
        ClassNode node = this.addClassNode(name);
        node.setSuperNode(superNode);
        if (superNode != null) {
            superNode.addSubNode(node);
        }
        Set<ClassNode> itfs = new HashSet<ClassNode>();
        for (String interfaceName : interfaces) {
            itfs.add(this.addClassNode(interfaceName.replace('/', '.')));
        }
        node.setImplementedInterfaces(itfs);
    }

    /**
     * Unlike addClassNode, this moves the node from its old super node to the new one. Interface
     * names are converted from '/' to '.' as in addClassNode; superName is used as given.
     */
    void updateClassNode(String className, String superName, String[] interfaces) {
        ClassNode node = this.classNodes.get(className);
        ClassNode superNode = this.classNodes.get(superName);
        // Handles four cases. A known node with a known super node is moved only if the super
        // changed. A known node with an unknown super gets a newly registered super node. An
        // unknown node gets a super node created when needed, and the node is created under it.
        if (node != null) {
            if (superNode != null) {
                if (superNode != node.getSuperNode()) {
                    // Move the node from its previous super node to the new one
                    ClassNode oldSuperNode = node.getSuperNode();
                    if (oldSuperNode != null) {
                        oldSuperNode.getSubNodes().remove(node);
                    }
                    superNode.addSubNode(node);
                    node.setSuperNode(superNode);
                }
            } else {
                superNode = new ClassNode(superName);
                superNode.addSubNode(node);
                node.setSuperNode(superNode);
                this.classNodes.put(superName, superNode);
            }
        } else {
            if (superNode == null) {
                superNode = new ClassNode(superName);
                this.classNodes.put(superName, superNode);
            }
            node = new ClassNode(className, superNode);
            superNode.addSubNode(node);
            this.classNodes.put(className, node);
        }
        Set<ClassNode> itfs = new HashSet<ClassNode>();
        for (String interfaceName : interfaces) {
            itfs.add(this.addClassNode(interfaceName.replace('/', '.')));
        }
        node.setImplementedInterfaces(itfs);
    }

    /**
     * Removes the node from the graph and its source mappings. classPathToTopLevelClassName and
     * outerToInnerClassNames are left unchanged.
     */
    void cleanupRemovedSource(String className) {
        // The node is detached from its super node's subclasses. Its own subclasses still hold it
        // as their super node.
        ClassNode node = this.classNodes.get(className);
        if (node != null) {
            if (node.getSuperNode() != null) {
                node.getSuperNode().getSubNodes().remove(node);
            }
            this.classNodes.remove(className);
        }
        // The whole class-name set for that source path is dropped, including any inner class
        // names mapped to it.
        String sourcePath = this.classNamesToJavaSourcePath.remove(className);
        if (sourcePath != null) {
            this.javaSourcePathsToClassName.remove(sourcePath);
            this.javaSourcePathToClassNames.remove(sourcePath);
        }
        this.classPathsFromClassName.remove(className);
    }

    /**
     * Flattens each map into lists of pairs, and the graph into ClassNodeData records that refer
     * to each other by index.
     */
    ParserCacheData toWire() {
        ParserCacheData.Builder builder = new ParserCacheData.Builder();

        // Simple maps
        for (Map.Entry<String, String> entry : this.javaSourcePathsToClassName.entrySet()) {
            builder.javaSourcePathsToClassName.add(new StringPair(entry.getKey(), entry.getValue()));
        }
        for (Map.Entry<String, String> entry : this.classNamesToJavaSourcePath.entrySet()) {
            builder.classNamesToJavaSourcePath.add(new StringPair(entry.getKey(), entry.getValue()));
        }
        for (Map.Entry<String, Set<String>> entry : this.javaSourcePathToClassNames.entrySet()) {
            builder.javaSourcePathToClassNames.add(new StringListPair(entry.getKey(), new ArrayList<String>(entry.getValue())));
        }
        for (Map.Entry<String, Set<String>> entry : this.outerToInnerClassNames.entrySet()) {
            builder.innerToOuterClassNames.add(new StringListPair(entry.getKey(), new ArrayList<String>(entry.getValue())));
        }
        for (Map.Entry<String, String> entry : this.classPathsFromClassName.entrySet()) {
            builder.classPathsFromClassName.add(new StringPair(entry.getKey(), entry.getValue()));
        }
        for (Map.Entry<String, String> entry : this.classPathToTopLevelClassName.entrySet()) {
            builder.classPathToTopLevelClassName.add(new StringPair(entry.getKey(), entry.getValue()));
        }

        // Class nodes
        List<ClassNode> nodes = new ArrayList<>(this.classNodes.values());
        // Set serializedIndex for cross references
        int n = nodes.size();
        // serializedIndex is set on every node before any record is built, because a node's super
        // class, subclasses or interfaces may come later in the list.
        for (int i = 0; i < n; i++) {
            nodes.get(i).serializedIndex = i;
        }
        List<ClassNodeData> nodeDatas = new ArrayList<>(nodes.size());
        // Create data
        for (ClassNode node : nodes) {
            ClassNodeData.Builder data = new ClassNodeData.Builder();
            data.name(node.getName());
            // A null hash is written as an empty string.
            String publicApiHash = node.getAPIHash(APIHash.FingerPrintKind.PUBLIC);
            if (publicApiHash == null) {
                publicApiHash = "";
            }
            String protectedApiHash = node.getAPIHash(APIHash.FingerPrintKind.PROTECTED);
            if (protectedApiHash == null) {
                protectedApiHash = "";
            }
            String packageApiHash = node.getAPIHash(APIHash.FingerPrintKind.PACKAGEPRIVATE);
            if (packageApiHash == null) {
                packageApiHash = "";
            }
            data.publicAPIHash(publicApiHash);
            data.protectedAPIHash(protectedApiHash);
            data.packagePrivateAPIHash(packageApiHash);
            // Save the serializedIndex for cross references
            if (node.getSuperNode() != null) {
                data.superNode(node.getSuperNode().serializedIndex);
            }
            List<Integer> subNodes = new ArrayList<Integer>(node.getSubNodes().size());
            for (ClassNode classNode : node.getSubNodes()) {
                subNodes.add(classNode.serializedIndex);
            }
            data.subNodes(subNodes);
            List<Integer> interfaces = new ArrayList<Integer>(node.getImplementedInterfaces().size());
            for (ClassNode classNode : node.getImplementedInterfaces()) {
                interfaces.add(classNode.serializedIndex);
            }
            data.implementedInterfaces(interfaces);
            nodeDatas.add(data.build());
        }
        builder.classNodes(nodeDatas);
        // Non reloadable classes
        builder.nonReloadableClasses(new ArrayList(this.nonReloadableClasses));
        return builder.build();
    }

    void addNonReloadableClass(String className) {
        this.nonReloadableClasses.add(className);
    }

    @Override
    public boolean exists(String fullTypeName) {
        // Counts non-reloadable classes and every graph node, including placeholder nodes created
        // only as super classes or interfaces.
        return (this.nonReloadableClasses.contains(fullTypeName) || this.classNodes.containsKey(fullTypeName));
    }

    public boolean isNonReloadableClass(String className) {
        return this.nonReloadableClasses.contains(className);
    }

    public boolean ignoreRClassAPI() {
        return this.ignoreRClassAPI;
    }
}
