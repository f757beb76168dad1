/*
 * Immutable set of settings for an aapt2 link, read by Aapt2 through package-private accessors and
 * made through the Builder that builder() returns. Unset scalar options are empty Optionals and
 * add no flag.
 */
package com.zt.jra.gradle.aapt2;

import com.zt.jra.gradle.SymbolFile;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Options for the `aapt2 link` command.
 */
public abstract class Aapt2LinkOptions {

  abstract Optional<Boolean> debug();

  abstract OptionalInt minSdkVersion();

  abstract OptionalInt targetSdkVersion();

  abstract OptionalInt versionCode();

  abstract Optional<String> versionName();

  abstract Optional<String> customPackage();

  abstract Optional<File> javaOut();

  abstract Collection<String> noCompressExtensions();

  abstract Collection<SymbolFile> inputSymbols();


  /**
   * Returns a fresh builder on each call; inputSymbols has no default, so build() still throws
   * unless it is set.
   */
  public static Builder builder(){
    Builder builder =  new AutoValue_Aapt2LinkOptions.Builder();
    // Default so that build() succeeds when no extensions are set
    builder.noCompressExtensions(Collections.emptyList());
    return builder;
  }


  /**
   * Setters return the builder for chaining; each call replaces the earlier value for that option.
   */
  public abstract static class Builder {
    public abstract Builder debug(Boolean debug);

    public abstract Builder minSdkVersion(int minSdkVersion);

    public abstract Builder targetSdkVersion(int targetSdkVersion);

    public abstract Builder versionCode(int versionCode);

    public abstract Builder versionName(String versionName);

    public abstract Builder customPackage(String customPackage);

    public abstract Builder javaOut(File javaOut);

    public abstract Builder noCompressExtensions(Collection<String> collection);

    public abstract Builder inputSymbols(Collection<SymbolFile> symbols);

    public abstract Aapt2LinkOptions build();
  }
}
