/*
 * Models one node of a type hierarchy: a name, an optional superclass node, interface nodes,
 * direct subclass nodes and an APIHash read and updated per fingerprint kind. The query methods
 * walk these links recursively to gather descendants, whole hierarchies or supertype names. The
 * links are set separately, so setSuperNode and addSubNode must both be called to keep the parent
 * and child views in step.
 */
package com.zt.jrebel.android.java.incremental;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ClassNode {
    private final String name;
    private final Set<ClassNode> subNodes = new HashSet<>();
    private ClassNode superNode;
    private final Set<ClassNode> implementedInterfaces = new HashSet<>();

    /**
     * Every node starts with an APIHash built from three nulls, so getAPIHash and updateAPIHash
     * have an object to delegate to even for nodes created without one.
     */
    private APIHash apiHash = new APIHash(null, null, null);

    /**
     * Marked transient, so serializers that honour the modifier leave it out.
     */
    transient int serializedIndex;

    ClassNode(String name, ClassNode superNode) {
        this.name = name;
        this.superNode = superNode;
    }

    ClassNode(String name) {
        this(name, (ClassNode) null);
    }

    ClassNode(String name, APIHash apiHash) {
        this(name, (ClassNode) null);
        this.apiHash = apiHash;
    }

    public String getName() {
        return name;
    }

    public String getAPIHash(APIHash.FingerPrintKind kind) {
        return apiHash.getHash(kind);
    }

    void setSuperNode(ClassNode superNode) {
        this.superNode = superNode;
    }

    /**
     * Replaces the whole interface set with the given elements instead of merging, and keeps its
     * own set rather than the caller's.
     */
    void setImplementedInterfaces(Set<ClassNode> nodes) {
        implementedInterfaces.clear();
        implementedInterfaces.addAll(nodes);
    }

    void addSubNode(ClassNode subNode) {
        this.subNodes.add(subNode);
    }

    public ClassNode getSuperNode() {
        return superNode;
    }

    Set<ClassNode> getSubNodes() {
        return subNodes;
    }

    /**
     * Unions the direct subnodes with each one's recursive result, giving every descendant at any
     * depth.
     */
    public Set<ClassNode> getAllSubNodes() {
        Set<ClassNode> allSubNodes = new HashSet<>();
        allSubNodes.addAll(subNodes);
        for (ClassNode sub : subNodes) {
            allSubNodes.addAll(sub.getAllSubNodes());
        }
        return allSubNodes;
    }

    /**
     * Adds direct subs, walks this node's superclass chain upward, then recurses into each sub;
     * since each sub's own super chain is walked too, this node appears whenever a sub's superNode
     * points back to it.
     */
    public Set<ClassNode> getFullHiearchy() {
        Set<ClassNode> hiearchy = new HashSet<>();
        hiearchy.addAll(subNodes);
        ClassNode zuper = superNode;
        while (zuper != null) {
            hiearchy.add(zuper);
            zuper = zuper.getSuperNode();
        }
        for (ClassNode sub : subNodes) {
            hiearchy.addAll(sub.getFullHiearchy());
        }
        return hiearchy;
    }

    /**
     * Example: C extends B and implements I, B has no super node, gives {C, B, I} plus I's own
     * supertypes; the node's own name is always included.
     */
    public Set<String> getSuperTypes() {
        Set<String> res = new HashSet<>();
        res.add(name);
        if (null != superNode) {
            res.addAll(superNode.getSuperTypes());
        }
        for (ClassNode iface : implementedInterfaces) {
            res.add(iface.getName());
            res.addAll(iface.getSuperTypes());
        }
        return res;
    }

    public Set<String> getSuperTypesNoInterfaces() {
        Set<String> res = new HashSet<>();
        res.add(name);
        if (null != superNode) {
            res.addAll(superNode.getSuperTypesNoInterfaces());
        }
        return res;
    }

    public Set<ClassNode> getImplementedInterfaces() {
        return implementedInterfaces;
    }

    public boolean updateAPIHash(String hash, APIHash.FingerPrintKind kind) {
        return apiHash.updateAPIHash(hash, kind);
    }

    /**
     * getBytes uses the platform default charset; BigInteger with signum 1 keeps the value
     * non-negative and %032x pads leading zeros, so the result is always 32 lowercase hex
     * characters.
     */
    public static String calculateHash(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            return String.format(Locale.US, "%032x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
