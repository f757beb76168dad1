/*
 * Scans one class to decide whether it uses AutoValue or one of the AutoParcel variants, and
 * whether it declares a static Moshi or Gson adapter method, then records the results in three
 * marker managers. The visit methods only set flags, so postProcess must run after every visit for
 * the class. The flags are never reset, so each instance serves a single class. Moshi and Gson
 * marks are granted only together with the AutoValue mark.
 */
package com.zt.jrebel.android.java.incremental.plugins.autovalue;

import com.zt.jrebel.android.java.incremental.info.ClassInfo;
import com.zt.jrebel.android.java.incremental.info.ClassInfoVisitor;
import com.zt.jrebel.android.java.incremental.info.ConstructorInfo;
import com.zt.jrebel.android.java.incremental.info.FieldInfo;
import com.zt.jrebel.android.java.incremental.info.MethodInfo;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatcher;
import com.zt.jrebel.android.java.incremental.plugins.AnnotationMatchers;
import com.zt.jrebel.android.java.incremental.plugins.MarkedClassManager;

import java.util.List;

public class AutoValueClassVisitor implements ClassInfoVisitor {

    /**
     * Turns each '|' into '.', e.g. "a|b.C" becomes "a.b.C", so the full type names below are
     * built when the class initializes.
     */
    private static String shadeGuard(String nonShaded) {
        return nonShaded.replace('|', '.');
    }

    /**
     * A class counts as AutoValue if it carries any one of the three annotations.
     */
    private static final AnnotationMatcher AUTOVALUE_MATCHER = AnnotationMatchers.union(
            AnnotationMatchers.specific(shadeGuard("com|google.auto.value.AutoValue")),
            AnnotationMatchers.specific("auto.parcel.AutoParcel"),
            AnnotationMatchers.specific("auto.parcelgson.AutoParcelGson"));
    private static final String MOSHI_PARAM_TYPE = shadeGuard("com|squareup.moshi.Moshi");
    private static final String MOSHI_RETURN_TYPE = shadeGuard("com|squareup.moshi.JsonAdapter");
    private static final String GSON_PARAM_TYPE = shadeGuard("com|google.gson.Gson");
    private static final String GSON_RETURN_TYPE = shadeGuard("com|google.gson.TypeAdapter");

    private final String className;
    private final MarkedClassManager autoValueClasses;
    private final MarkedClassManager moshiClasses;
    private final MarkedClassManager gsonClasses;

    private boolean autoValueDetected = false;
    private boolean moshiDetected = false;
    private boolean gsonDetected = false;

    AutoValueClassVisitor(String className, MarkedClassManager autoValueClasses, MarkedClassManager moshiClasses, MarkedClassManager gsonClasses) {
        this.className = className;
        this.autoValueClasses = autoValueClasses;
        this.moshiClasses = moshiClasses;
        this.gsonClasses = gsonClasses;
    }

    @Override
    public void visitClassInfo(ClassInfo ci) {
        // check class-level annotations for @AutoValue
        if (ci.hasAnnotation(AUTOVALUE_MATCHER)) {
            autoValueDetected = true;
        }
    }

    @Override
    public void visitFieldInfo(FieldInfo fi) {
        // don't care
    }

    @Override
    public void visitConstructorInfo(ConstructorInfo ci) {
        // don't care
    }

    @Override
    public void visitMethodInfo(MethodInfo mi) {
        // check if has a method like `public static <T> JsonAdapterType<T> <method-name> (TypeAdapterType x)` where type adapterType is moshi or gson
        List<String> params = mi.getResolvedParamTypes();
        // Only static methods with exactly one parameter qualify; instance methods and methods
        // with zero or several parameters are ignored.
        if (!mi.isStatic() || params.size() != 1) {
            return;
        }

        // The return type is compared by its raw type, so a generic return such as
        // JsonAdapter<Foo> still matches, while the parameter is compared by its resolved name.
        // The Gson pair is tested only when the Moshi pair fails.
        if (MOSHI_RETURN_TYPE.equals(mi.getReturnType().getRawType())
                && MOSHI_PARAM_TYPE.equals(params.get(0))) {
            moshiDetected = true;
        } else if (GSON_RETURN_TYPE.equals(mi.getReturnType().getRawType())
                && GSON_PARAM_TYPE.equals(params.get(0))) {
            gsonDetected = true;
        }
    }

    @Override
    public void postProcess() {
        // Every class is set explicitly marked or unmarked, e.g. a class with a static JsonAdapter
        // method taking Moshi but no AutoValue annotation ends up unmarked in all three managers.
        autoValueClasses.setMarked(className, autoValueDetected);
        moshiClasses.setMarked(className, autoValueDetected && moshiDetected);
        gsonClasses.setMarked(className, autoValueDetected && gsonDetected);
    }

}
