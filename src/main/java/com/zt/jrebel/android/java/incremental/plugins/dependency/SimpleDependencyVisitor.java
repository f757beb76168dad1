/*
 * Sits in an ASM visitor chain and calls DependencyPlugin.registerDependency for every type named
 * in one class's header, members and annotations. The returned field and method visitors are
 * wrapped in anonymous subclasses to catch their annotations. Every annotation visitor is wrapped
 * again by annotationValues, so nested values are walked to any depth. Generic signatures go
 * through SignatureReader to reach type arguments that the erased descriptors hide. All calls
 * forward to the next visitor, so the class passes through unchanged.
 */
package com.zt.jrebel.android.java.incremental.plugins.dependency;

import com.zt.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zt.shaded.org.objectweb.asm.ClassVisitor;
import com.zt.shaded.org.objectweb.asm.FieldVisitor;
import com.zt.shaded.org.objectweb.asm.MethodVisitor;
import com.zt.shaded.org.objectweb.asm.Opcodes;
import com.zt.shaded.org.objectweb.asm.Type;
import com.zt.shaded.org.objectweb.asm.TypePath;
import com.zt.shaded.org.objectweb.asm.signature.SignatureReader;
import com.zt.shaded.org.objectweb.asm.signature.SignatureVisitor;

/**
 * Registers the classes a class depends on through its declarations: super class, interfaces,
 * field and method types, thrown exceptions, type arguments of generic signatures, and the
 * annotations with the classes and enums given in them. ConstantPoolReader has already dropped
 * the class's earlier dependencies and added the ones of its bodies.
 */
class SimpleDependencyVisitor extends ClassVisitor {

    private final DependencyPlugin plugin;
    private final String className;

    SimpleDependencyVisitor(DependencyPlugin plugin, ClassVisitor cv, String className) {
        super(Opcodes.ASM5, cv);
        this.plugin = plugin;
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // superName is null only for java.lang.Object, which has no super class.
        if (superName != null) {
            register(Type.getObjectType(superName));
        }
        if (interfaces != null) {
            for (String itf : interfaces) {
                register(Type.getObjectType(itf));
            }
        }
        // A class signature <T:Ljava/lang/Number;>Ljava/lang/Object;Ljava/lang/Comparable<TT;>;
        // adds Number, Object and Comparable; the erased header alone would miss Number.
        registerSignature(signature);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return annotation(desc, super.visitAnnotation(desc, visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
        // Type annotations on the class, e.g. on a type parameter, are handled like plain ones.
        return annotation(desc, super.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        register(Type.getType(desc));
        registerSignature(signature);
        FieldVisitor fv = super.visitField(access, name, desc, signature, value);
        // Field annotations can only be seen by wrapping the returned visitor. If no visitor
        // follows, fv is null; ASM's base methods then return null, and the wrapper still records
        // types.
        return new FieldVisitor(Opcodes.ASM5, fv) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                return annotation(desc, super.visitAnnotation(desc, visible));
            }

            @Override
            public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
                return annotation(desc, super.visitTypeAnnotation(typeRef, typePath, desc, visible));
            }
        };
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // For (Ljava/util/List;[Ljava/lang/String;)V this registers List and String (the array
        // unwrapped); the void return type is then passed on too.
        for (Type argument : Type.getArgumentTypes(desc)) {
            register(argument);
        }
        register(Type.getReturnType(desc));
        if (exceptions != null) {
            for (String exception : exceptions) {
                register(Type.getObjectType(exception));
            }
        }
        registerSignature(signature);
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Besides annotations on the method itself, this catches those on each parameter and the
        // default value of an annotation element.
        return new MethodVisitor(Opcodes.ASM5, mv) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                return annotation(desc, super.visitAnnotation(desc, visible));
            }

            @Override
            public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
                return annotation(desc, super.visitTypeAnnotation(typeRef, typePath, desc, visible));
            }

            @Override
            public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
                return annotation(desc, super.visitParameterAnnotation(parameter, desc, visible));
            }

            @Override
            public AnnotationVisitor visitAnnotationDefault() {
                // There is no annotation type here, only the default value, e.g. Class<?> value()
                // default Foo.class registers Foo.
                return annotationValues(super.visitAnnotationDefault());
            }
        };
    }

    /**
     * Registers the annotation type, then returns a wrapper so each value the reader reports is
     * checked as well.
     */
    private AnnotationVisitor annotation(String desc, AnnotationVisitor av) {
        register(Type.getType(desc));
        return annotationValues(av);
    }

    /**
     * Class literals, enum constants and nested annotations given as values, arrays included.
     */
    private AnnotationVisitor annotationValues(AnnotationVisitor av) {
        return new AnnotationVisitor(Opcodes.ASM5, av) {
            @Override
            public void visit(String name, Object value) {
                // Only class literals arrive as Type; primitives, strings and primitive arrays
                // pass through unrecorded.
                if (value instanceof Type) {
                    register((Type) value);
                }
                super.visit(name, value);
            }

            @Override
            public void visitEnum(String name, String desc, String value) {
                // The enum's own class counts as a dependency, not just the annotation that uses
                // it.
                register(Type.getType(desc));
                super.visitEnum(name, desc, value);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String name, String desc) {
                // A nested annotation is both a dependency and a source of further values, so it
                // goes through annotation() again.
                return annotation(desc, super.visitAnnotation(name, desc));
            }

            @Override
            public AnnotationVisitor visitArray(String name) {
                // Array elements come back through the returned wrapper, so {A.class, B.class}
                // registers both A and B.
                return annotationValues(super.visitArray(name));
            }
        };
    }

    private void registerSignature(String signature) {
        // Null when no generics are involved; the descriptor-based registration has already
        // covered those types.
        if (signature == null) {
            return;
        }
        // The reader calls visitClassType for each class type in the signature: bounds, super
        // types, parameters, return types and type arguments.
        new SignatureReader(signature).accept(new SignatureVisitor(Opcodes.ASM5) {
            @Override
            public void visitClassType(String name) {
                register(Type.getObjectType(name));
            }
        });
    }

    /**
     * Arrays count as their element type.
     */
    private void register(Type type) {
        // [[Ljava/lang/String; becomes String, as getElementType strips every dimension.
        if (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        plugin.registerDependency(className, type);
    }
}
