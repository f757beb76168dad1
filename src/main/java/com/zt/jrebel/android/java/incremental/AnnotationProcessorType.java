/*
 * Maps annotation processor class names to the processor families that use them, and records
 * whether each family is supported and which option names it takes. A static index, built once
 * from every constant's class list, lets fromProcClasses turn a collection of class names into a
 * set of families in one pass. Any name it cannot match is added to a collection the caller
 * supplies. A class name can be listed by more than one family, so one name may add several
 * constants. Names lying directly in the __gen package count as KAPT instead of being looked up.
 */
package com.zt.jrebel.android.java.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum AnnotationProcessorType {

	/**
	 * All four DAGGER1 classes are also listed by INJECT, so any one of them resolves to both
	 * constants.
	 */
	DAGGER1("dagger.internal.codegen.ValidationProcessor", "dagger.internal.codegen.InjectAdapterProcessor",
			"dagger.internal.codegen.ModuleAdapterProcessor", "dagger.internal.codegen.GraphAnalysisProcessor"),
	DAGGER2("dagger.internal.codegen.ComponentProcessor"),
	BUTTERKNIFE("butterknife.internal.ButterKnifeProcessor", "butterknife.compiler.ButterKnifeProcessor", "butterknife.internal.InjectViewProcessor"),
	PARCELER("org.parceler.ParcelAnnotationProcessor"),
	ICEPICK("icepick.processor.IcepickProcessor"),
	INJECT("dagger.internal.codegen.ValidationProcessor", "dagger.internal.codegen.InjectAdapterProcessor", "dagger.internal.codegen.ModuleAdapterProcessor", "dagger.internal.codegen.GraphAnalysisProcessor", "dagger.internal.codegen.ComponentProcessor"),
	DEEPLINK("com.airbnb.deeplinkdispatch.DeepLinkProcessor"),
	EVENTBUS("org.greenrobot.eventbus.annotationprocessor.EventBusAnnotationProcessor", "de.greenrobot.event.annotationprocessor.EventBusAnnotationProcessor"),
	AUTOVALUE("com.google.auto.value.processor.AutoAnnotationProcessor", "com.google.auto.value.processor.AutoValueBuilderProcessor", "com.google.auto.value.processor.AutoValueProcessor", "com.ryanharter.auto.value.gson.AutoValueGsonAdapterFactoryProcessor", "com.ryanharter.auto.value.moshi.AutoValueMoshiAdapterFactoryProcessor", "auto.parcelgson.processor.AutoParcelBuilderProcessor", "auto.parcelgson.processor.AutoParcelProcessor"),
	DART("com.f2prateek.dart.internal.InjectExtraProcessor", "com.f2prateek.dart.processor.InjectExtraProcessor"),
	HENSON("com.f2prateek.dart.henson.processor.HensonExtraProcessor"),
	EPOXY("com.airbnb.epoxy.EpoxyProcessor"),
	ROBOGUICE("roboguice.roboblender.RoboGuiceAnnotationProcessor"),
	ACTIVITYROUTER("com.github.mzule.activityrouter.compiler.RouterProcessor"),
	/**
	 * The two antlr classes are shared with ANTLR4, so either name yields both DATABINDING and
	 * ANTLR4.
	 */
	DATABINDING("android.databinding.annotationprocessor.ProcessDataBinding", "org.antlr.v4.runtime.misc.NullUsageProcessor", "org.antlr.v4.runtime.misc.RuleDependencyProcessor"),
	ANDROID_ANNOTATIONS("org.androidannotations.internal.AndroidAnnotationProcessor", "org.androidannotations.AndroidAnnotationProcessor") {
		@Override
		public String[] getEffectiveArgs() {
			// Only this constant overrides the default, which returns an empty array.
			return new String[]{"Trace", "androidManifestFile", "resourcePackageName", "logFile", "logLevel", "logAppenderConsole", "logAppenderFile", "threadControl", "classSuffix", "generateFinalClasses", "library", "encoding"};
		}
	},
	AUTOSERVICE("com.google.auto.service.processor.AutoServiceProcessor"),
	REALM("io.realm.processor.RealmProcessor"),
	ANTLR4("org.antlr.v4.runtime.misc.NullUsageProcessor", "org.antlr.v4.runtime.misc.RuleDependencyProcessor"),
	PERMISSIONS("permissions.dispatcher.processor.PermissionsProcessor"),
	AUTOFACTORY("com.google.auto.factory.processor.AutoFactoryProcessor"),
	FRAGMENTARGS("com.hannesdorfmann.fragmentargs.processor.ArgProcessor"),
	MPERMISSIONS("com.zhy.m.permission.PermissionProcessor"),
	LOGANSQUARE("com.bluelinelabs.logansquare.processor.JsonAnnotationProcessor"),
	STORIOSQLLITE("com.pushtorefresh.storio.sqlite.annotations.processor.StorIOSQLiteProcessor"),
	REQUERY("io.requery.processor.EntityProcessor"),
	DBFLOW("com.raizlabs.android.dbflow.processor.DBFlowProcessor"),
	LOMBOK("lombok.core.AnnotationProcessor", "lombok.launch.AnnotationProcessorHider$AnnotationProcessor", "lombok.launch.AnnotationProcessorHider$ClaimingProcessor") {

		// LOMBOK names still resolve through the lookup like any other constant; only this flag
		// tells them apart.
		@Override
		public boolean isSupported() {
			return false;
		}
	},
	/**
	 * KAPT lists no classes, so the index never points to it; fromProcClasses adds it only through
	 * the __gen check.
	 */
	KAPT {
		@Override
		public boolean isSupported() {
			return false; // Kotlin annotation processing plugin.
		}
	};

	/**
	 * Filled only by the static block below during class initialisation and only read afterwards.
	 * Each value is a list because several constants can share one class name.
	 */
	private static final Map<String, List<AnnotationProcessorType>> lookup = new HashMap<>();

	static {
		// map each processor class to the types that use it
		for (AnnotationProcessorType type : AnnotationProcessorType.values()) {
			for (String procClass : type.getProcessorClasses()) {
				List<AnnotationProcessorType> typeList = lookup.get(procClass);
				if (typeList == null) {
					typeList = new ArrayList<AnnotationProcessorType>();
					lookup.put(procClass, typeList);
				}
				// Lists keep declaration order, e.g. "dagger.internal.codegen.ComponentProcessor"
				// maps to [DAGGER2, INJECT].
				typeList.add(type);
			}
		}

	}

	private final String[] procClasses;

	AnnotationProcessorType(String... procClasses) {
		this.procClasses = procClasses;
	}

	public String[] getEffectiveArgs() {
		return new String[0];
	}

	/**
	 * Returns the stored array itself rather than a copy, so writing into it changes what this
	 * constant reports.
	 */
	public final String[] getProcessorClasses() {
		return procClasses;
	}

	public boolean isSupported() {
		return true;
	}

	/**
	 * Known names add their constants to a HashSet, which drops repeats when several names resolve
	 * to the same constant. Unknown names go into unknownClassesOut in input order, repeats
	 * included.
	 */
	public static Set<AnnotationProcessorType> fromProcClasses(Collection<String> procClasses,
			Collection<String> unknownClassesOut) {
		Set<AnnotationProcessorType> processorTypes = new HashSet<>();

		for (String procClass : procClasses) {
			if (!isKaptWrappedProc(procClass)) {
				List<AnnotationProcessorType> types = lookup.get(procClass);
				if (types != null) {
					processorTypes.addAll(types);
				} else {
					unknownClassesOut.add(procClass);
				}
			} else {
				processorTypes.add(KAPT);
			}
		}
		return processorTypes;
	}

	/**
	 * Checks whether the processor class lies directly in the {@code __gen} package.
	 *
	 * @param procClass        the incoming java.proc string
	 * @return                 true if the processor is wrapped by KAPT
	 */
	private static boolean isKaptWrappedProc(String procClass) {
		// The prefix "__gen." is six characters long, so substring(6) is what follows it. For
		// example, "__gen.Wrapper" matches, but "__gen.a.Wrapper" does not, because a dot remains.
		return procClass.startsWith("__gen.") && procClass.substring(6).indexOf('.') == -1;
	}
}
