/*
 * Compiles a set of Java sources in one of two ways: through an incremental compiler kept for each
 * output directory, or through a single full javac run when the detected annotation processors
 * include unsupported kinds. The public compile method first scans the javac options for the -s
 * output directory and for -processorpath, -processor and -A arguments. It then finds processor
 * class names on the processor path, from service files and from explicitly named classes, and
 * classifies them with AnnotationProcessorType. These results, plus a string built from the
 * relevant -A values, go into a CompilerSpec and a CompilerInput. Incremental compilers live in a
 * static map keyed by the absolute classes output path, so repeated calls for the same output
 * reuse one instance.
 */
package com.zt.jrebel.android.java.incremental;

import com.zt.jrebel.android.java.incremental.tools.Javac;
import com.zt.shaded.org.apache.commons.lang3.StringUtils;
import com.zt.shaded.org.slf4j.Logger;
import com.zt.shaded.org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class JavaCompiler {

    static final Logger log = LoggerFactory.getLogger(JavaCompiler.class);

    /**
     * Keyed by classesOut.getAbsolutePath(). An entry is created on first use and never removed
     * here, so every later call with the same output path gets the same JavaIncrementalCompiler
     * instance.
     */
    private static final Map<String, JavaIncrementalCompiler> COMPILER_CACHE = new HashMap<>();

    /**
     * The discovered processor class names are appended to the result on both paths. An
     * IOException from the incremental compiler is rethrown wrapped in a RuntimeException.
     */
    public static CompilerResult compile(String jrebelVersion,
                                         Set<File> sources,
                                         Set<File> bootClassPath,
                                         Set<File> nonReloadableClassPath,
                                         Set<File> reloadableClasspath,
                                         File classesOut,
                                         List<String> origJavacOpts,
                                         String encoding,
                                         boolean ignoreRclassesApi,
                                         boolean usesKotlin,
                                         boolean syncSerialization,
                                         boolean traceLogging) {
        // Copied so that adding -s below does not change the caller's list; the non-incremental
        // path still passes origJavacOpts unchanged.
        List<String> javacOpts = new ArrayList<>(origJavacOpts);
        File realProcOutput = classesOut;
        boolean foundProcOutputOption = false;
        // Takes the argument right after the first -s as the generated-source directory and
        // converts backslashes to the platform separator; for example, "-s", "gen\src" becomes
        // gen/src on Unix. Without -s, classesOut is kept.
        for (String option : javacOpts) {
            if (foundProcOutputOption) {
                realProcOutput = new File(option.replace('\\', File.separatorChar));
                break;
            } else if (option.equals("-s")) {
                foundProcOutputOption = true;
            }
        }
        // Null means there was no -processorpath option. In that case every compile classpath
        // entry, reloadable or not, is searched for processors.
        Set<File> procCp = getProcessorPath(javacOpts);
        if (procCp == null) {
            procCp = new HashSet<>();
            procCp.addAll(nonReloadableClassPath);
            procCp.addAll(reloadableClasspath);
        }
        List<String> explicitProcs = getExplicitProcessors(javacOpts);
        log.debug("Explicit procs: {}", explicitProcs);
        Set<ProcessorPathItem> procPathWithProcessors = detectAnnotationProcessors(procCp, explicitProcs);
        List<String> procClasses = procPathWithProcessors.stream().flatMap(p -> p.processors().stream()).collect(Collectors.toList());
        List<String> unknownProcClasses = new ArrayList<>();
        // Class names that map to no known type are collected into unknownProcClasses, which is
        // only logged.
        Set<AnnotationProcessorType> procs = AnnotationProcessorType.fromProcClasses(procClasses, unknownProcClasses);
        Map<String, String> procArgs = extractProcessorArguments(javacOpts);
        log.debug("Unknown processors: {}", unknownProcClasses);
        String procArgsHash = getProcArgsHash(procs, procArgs);
        CompilerSpec spec = CompilerSpec.create(jrebelVersion, bootClassPath, nonReloadableClassPath,
                procPathWithProcessors, classesOut, realProcOutput, procs, ignoreRclassesApi, procArgsHash, encoding);

        // Builds a comma-separated list of the unsupported types. A type whose toString() is ABC
        // gives "Abc", and two such types give "Abc, Xyz detected"; the last two characters are
        // deleted to drop the trailing ", ".
        if (spec.hasUnsupportedProcessors()) {
            StringBuilder reason = new StringBuilder();
            for (AnnotationProcessorType type : spec.processors()) {
                if (!type.isSupported()) {
                    reason.append(StringUtils.capitalize(type.toString().toLowerCase()));
                    reason.append(", ");
                }
            }
            reason.delete(reason.length() - 2, reason.length());
            reason.append(" detected");
            CompilerInput input = new CompilerInput(spec, sources, reloadableClasspath, origJavacOpts,
                    procArgs, traceLogging, syncSerialization, usesKotlin);
            CompilerResult result = compileNonIncrementally(input, reason.toString());
            result.getAnnotationProcessors().addAll(procClasses);
            return result;
        }
        // -s is added only on the incremental path, and only when the caller gave none, so that
        // javac writes generated sources to spec.procOutput().
        if (!foundProcOutputOption) {
            javacOpts.add("-s");
            javacOpts.add(spec.procOutput().getAbsolutePath());
        }
        // Safe to call when the directory already exists, since mkdirs then just returns false.
        spec.procOutput().mkdirs();

        CompilerInput input = new CompilerInput(spec, sources, reloadableClasspath, javacOpts,
                procArgs, traceLogging, syncSerialization, usesKotlin);
        JavaIncrementalCompiler compiler = COMPILER_CACHE.computeIfAbsent(
                classesOut.getAbsolutePath(), k -> new JavaIncrementalCompiler());
        try {
            CompilerResult result = compiler.compile(input);
            result.getAnnotationProcessors().addAll(procClasses);
            return result;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Compiles all sources in a single javac call, sorted by absolute path so the argument order
     * does not depend on set iteration order. The returned result carries only the reason string.
     */
    private static CompilerResult compileNonIncrementally(CompilerInput input, String reason) {
        List<String> sources = new ArrayList<>(input.getSourceFiles().size());
        for (File file : input.getSourceFiles()) {
            sources.add(file.getAbsolutePath());
        }
        Collections.sort(sources);
        Javac.compile(input.getClassPath(), input.getClassesOutput(), input.getJavacOptions(), sources,
                input.getSourceEncoding(), true, false, input.isTraceLogging());
        CompilerResultImpl result = new CompilerResultImpl();
        result.setNonIncrementalReason(reason);
        return result;
    }

    /**
     * Concatenates key and value for each -A argument that any detected processor type lists in
     * getEffectiveArgs(). The TreeMap sorts by key, so the output does not depend on set or map
     * order; effective keys b and a with -Ab=2 -Aa=1 give "a1b2". Keys with no value are skipped,
     * and with no processors the result is "".
     */
    private static String getProcArgsHash(Set<AnnotationProcessorType> procs, Map<String, String> procArgs) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> effectiveArgs = new TreeMap<>();
        for (AnnotationProcessorType proc : procs) {
            for (String key : proc.getEffectiveArgs()) {
                String value = procArgs.get(key);
                if (value != null) {
                    effectiveArgs.put(key, value);
                }
            }
        }
        for (Map.Entry<String, String> entry : effectiveArgs.entrySet()) {
            sb.append(entry.getKey());
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Parses -Akey=value options. The split limit of 2 keeps any further '=' in the value, so
     * -Ax=a=b maps x to a=b. An option without '=', such as -Aflag, is ignored, and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> extractProcessorArguments(List<String> javacOptions) {
        Map<String, String> result = new HashMap<>();
        for (String string : javacOptions) {
            if (string.startsWith("-A") && string.length() > 2) {
                String stripped = string.substring(2);
                String[] split = stripped.split("=", 2);
                if (split.length == 2) {
                    result.put(split[0], split[1]);
                }
            }
        }
        return result;
    }

    /**
     * Returns the entries of the first -processorpath option, split on the platform path
     * separator, or null if the option is absent.
     */
    private static Set<File> getProcessorPath(List<String> javacOptions) {
        Iterator<String> it = javacOptions.iterator();
        while (it.hasNext()) {
            String arg = it.next();
            if ("-processorpath".equals(arg)) {
                String paths = it.next();
                Set<File> procCp = new HashSet<File>();
                for (String path : paths.split(File.pathSeparator)) {
                    procCp.add(new File(path));
                }
                return procCp;
            }
        }
        return null;
    }

    @NotNull
    private static List<String> getExplicitProcessors(List<String> javacOptions) {
        Iterator<String> it = javacOptions.iterator();
        while (it.hasNext()) {
            String arg = it.next();
            if ("-processor".equals(arg)) {
                return Arrays.asList(it.next().split(","));
            }
        }
        return Collections.emptyList();
    }

    /**
     * 获取classpath中所有jar文件及目录中的Annotation Processor类
     *
     * @param processorPaths 需要检测的classpath
     * @param directClasses  显式指定的处理类
     * @return 注解处理类
     */
    private static Set<ProcessorPathItem> detectAnnotationProcessors(Set<File> processorPaths, List<String> directClasses) {
        Set<ProcessorPathItem> processorPathItems = new HashSet<>();
        // 遍历每个classpath
        for (File file : processorPaths) {
            List<String> processorClasses = new ArrayList<>();
            // Jar entries are looked up with '/' separators, directories with the platform
            // separator. A path that is neither a .jar nor an existing directory still yields an
            // item, with no processors.
            if (file.getName().endsWith(".jar")) {
                try (ZipFile jar = new ZipFile(file)) {
                    ZipEntry entry = jar.getEntry("META-INF/services/javax.annotation.processing.Processor");
                    if (entry != null) {
                        processorClasses.addAll(getProcClassesFromFile(jar.getInputStream(entry)));
                    }
                    // An explicit class is recorded only for the path element that holds its
                    // .class file. A class both listed in the service file and named explicitly
                    // appears twice in processorClasses; the set built in ProcessorPathItem.create
                    // collapses it.
                    for (String directClass : directClasses) {
                        entry = jar.getEntry(directClass.replace('.', '/') + ".class");
                        if (entry != null) {
                            processorClasses.add(directClass);
                        }
                    }
                } catch (IOException ex) {
                    // A jar that cannot be read is only logged, and its item keeps whatever names
                    // were collected before the failure.
                    log.debug("IOException while detecting processors for {}", file);
                }
            } else if (file.exists() && file.isDirectory()) {
                Path root = file.toPath();
                Path processorFile = root.resolve("META-INF/services/javax.annotation.processing.Processor");
                if (Files.exists(processorFile)) {
                    try {
                        processorClasses.addAll(getProcClassesFromFile(Files.newInputStream(processorFile)));
                    } catch (IOException ex) {
                        log.debug("IOException while detecting processors in directory for {}", file);
                    }
                }
                for (String directClass : directClasses) {
                    if (Files.exists(root.resolve(directClass.replace('.', File.separatorChar) + ".class"))) {
                        processorClasses.add(directClass);
                    }
                }
            }
            // Added for every path element, even when no processors were found.
            processorPathItems.add(ProcessorPathItem.create(file, processorClasses));
        }
        return processorPathItems;
    }

    /**
     * Reads a service file with the platform default charset and skips blank lines and lines that
     * start with '#' after trimming. Kept lines are stored untrimmed. Closing the reader also
     * closes the given stream.
     */
    private static List<String> getProcClassesFromFile(InputStream is) throws IOException {
        ArrayList<String> foundClasses = new ArrayList<>();
        try (BufferedInputStream bis = new BufferedInputStream(is); BufferedReader reader = new BufferedReader(new InputStreamReader(bis))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("#") && !line.trim().isEmpty()) {
                    foundClasses.add(line);
                }
            }
        }
        return foundClasses;
    }

}
