/*
 * After the resource-processing task finishes, reads the resource IDs actually assigned in the
 * built package's resources.arsc, then for each symbol file rewrites that library's symbols with
 * those IDs and writes an R.java for it under the generated source folder. Any failure in reading
 * or writing stops the task as a RuntimeException.
 */
package com.zt.jra.gradle.actions;

import com.android.build.gradle.tasks.ProcessAndroidResources;
import com.zt.jra.gradle.Compat;
import com.zt.jra.gradle.SymbolFile;
import com.zt.jra.gradle.pinning.IdDescriptor;
import com.zt.jra.gradle.syms.SymbolTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Task;

public class Aapt2PostAction implements Action<Task> {

	@Override
	public void execute(Task task) {
        ProcessAndroidResources processTask = (ProcessAndroidResources) task;
        File resourcePackage = processTask.getPackageOutputFile();
        List<SymbolFile> inputFiles = Compat.SYMBOLS.getSymbolFiles(processTask);
        File genFolder = processTask.getSourceOutputDir();

        Map<IdDescriptor, Integer> syms = new HashMap<IdDescriptor, Integer>();

        try {
            // If the package has no resources.arsc entry, nothing is added and syms stays empty.
            JRebelPinResids.readSymbolsFromResourcePackage(resourcePackage, syms);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        for (SymbolFile symbolFile : inputFiles) {
            try {
                SymbolTable table = SymbolTable.read(symbolFile.symbols.toPath());
                SymbolTable remapped = table.remap(syms);
                String libraryAppId = symbolFile.packageName;
                // The package name becomes a folder path: "com.example.lib" resolves to
                // genFolder/com/example/lib/R.java where the separator is '/'.
                Path rJava = genFolder.toPath().resolve(libraryAppId.replace('.', File.separatorChar)).resolve("R.java");
                remapped.writeRjava(rJava, libraryAppId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
	}
}
