/*
 * Concrete value class behind Aapt2LinkOptions: it holds the nine option values, returns them from
 * the accessors, and gives value-based toString, equals and hashCode. Its nested Builder starts
 * every optional setting empty, wraps each value it is given, and in build refuses to create an
 * instance while either collection is still unset.
 */
package com.zt.jra.gradle.aapt2;

import com.zt.jra.gradle.SymbolFile;

import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;

final class AutoValue_Aapt2LinkOptions extends Aapt2LinkOptions {

  /**
   * Fields are final and set once in the constructor; the two collections are stored as the
   * caller's references, so later changes to those collections show through the accessors.
   */
  private final Optional<Boolean> debug;
  private final OptionalInt minSdkVersion;
  private final OptionalInt targetSdkVersion;
  private final OptionalInt versionCode;
  private final Optional<String> versionName;
  private final Optional<String> customPackage;
  private final Optional<File> javaOut;
  private final Collection<String> noCompressExtensions;
  private final Collection<SymbolFile> inputSymbols;

  /**
   * Private, so instances come from Builder.build, which has already checked that both collections
   * are non-null.
   */
  private AutoValue_Aapt2LinkOptions(
      Optional<Boolean> debug,
      OptionalInt minSdkVersion,
      OptionalInt targetSdkVersion,
      OptionalInt versionCode,
      Optional<String> versionName,
      Optional<String> customPackage,
      Optional<File> javaOut,
      Collection<String> noCompressExtensions,
      Collection<SymbolFile> inputSymbols) {
    this.debug = debug;
    this.minSdkVersion = minSdkVersion;
    this.targetSdkVersion = targetSdkVersion;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.customPackage = customPackage;
    this.javaOut = javaOut;
    this.noCompressExtensions = noCompressExtensions;
    this.inputSymbols = inputSymbols;
  }

  @Override
  Optional<Boolean> debug() {
    return debug;
  }

  @Override
  OptionalInt minSdkVersion() {
    return minSdkVersion;
  }

  @Override
  OptionalInt targetSdkVersion() {
    return targetSdkVersion;
  }

  @Override
  OptionalInt versionCode() {
    return versionCode;
  }

  @Override
  Optional<String> versionName() {
    return versionName;
  }

  @Override
  Optional<String> customPackage() {
    return customPackage;
  }

  @Override
  Optional<File> javaOut() {
    return javaOut;
  }

  @Override
  Collection<String> noCompressExtensions() {
    return noCompressExtensions;
  }

  @Override
  Collection<SymbolFile> inputSymbols() {
    return inputSymbols;
  }

  @Override
  public String toString() {
    return "Aapt2LinkOptions{"
        + "debug=" + debug + ", "
        + "minSdkVersion=" + minSdkVersion + ", "
        + "targetSdkVersion=" + targetSdkVersion + ", "
        + "versionCode=" + versionCode + ", "
        + "versionName=" + versionName + ", "
        + "customPackage=" + customPackage + ", "
        + "javaOut=" + javaOut + ", "
        + "noCompressExtensions=" + noCompressExtensions + ", "
        + "inputSymbols=" + inputSymbols
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any Aapt2LinkOptions through its accessors, not only this class, so
    // equality rests on the values alone.
    if (o instanceof Aapt2LinkOptions) {
      Aapt2LinkOptions that = (Aapt2LinkOptions) o;
      return (this.debug.equals(that.debug()))
          && (this.minSdkVersion.equals(that.minSdkVersion()))
          && (this.targetSdkVersion.equals(that.targetSdkVersion()))
          && (this.versionCode.equals(that.versionCode()))
          && (this.versionName.equals(that.versionName()))
          && (this.customPackage.equals(that.customPackage()))
          && (this.javaOut.equals(that.javaOut()))
          && (this.noCompressExtensions.equals(that.noCompressExtensions()))
          && (this.inputSymbols.equals(that.inputSymbols()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field's hash is folded in by multiplying the running value by 1000003, with int
    // overflow wrapping, and XOR-ing the field hash: starting from 1, the first step gives 1000003
    // XOR the hash of debug. Field order matters, so swapping two fields' values changes the
    // result.
    int h = 1;
    h *= 1000003;
    h ^= debug.hashCode();
    h *= 1000003;
    h ^= minSdkVersion.hashCode();
    h *= 1000003;
    h ^= targetSdkVersion.hashCode();
    h *= 1000003;
    h ^= versionCode.hashCode();
    h *= 1000003;
    h ^= versionName.hashCode();
    h *= 1000003;
    h ^= customPackage.hashCode();
    h *= 1000003;
    h ^= javaOut.hashCode();
    h *= 1000003;
    h ^= noCompressExtensions.hashCode();
    h *= 1000003;
    h ^= inputSymbols.hashCode();
    return h;
  }

  static final class Builder extends Aapt2LinkOptions.Builder {
    /**
     * Optional settings start empty so build succeeds without them; the collections start null and
     * must be set.
     */
    private Optional<Boolean> debug = Optional.empty();
    private OptionalInt minSdkVersion = OptionalInt.empty();
    private OptionalInt targetSdkVersion = OptionalInt.empty();
    private OptionalInt versionCode = OptionalInt.empty();
    private Optional<String> versionName = Optional.empty();
    private Optional<String> customPackage = Optional.empty();
    private Optional<File> javaOut = Optional.empty();
    private Collection<String> noCompressExtensions;
    private Collection<SymbolFile> inputSymbols;
    Builder() {
    }
    /**
     * Copies every value from an existing options object, giving a builder that rebuilds the same
     * options.
     */
    private Builder(Aapt2LinkOptions source) {
      this.debug = source.debug();
      this.minSdkVersion = source.minSdkVersion();
      this.targetSdkVersion = source.targetSdkVersion();
      this.versionCode = source.versionCode();
      this.versionName = source.versionName();
      this.customPackage = source.customPackage();
      this.javaOut = source.javaOut();
      this.noCompressExtensions = source.noCompressExtensions();
      this.inputSymbols = source.inputSymbols();
    }
    @Override
    public Aapt2LinkOptions.Builder debug(Boolean debug) {
      // Optional.of throws NullPointerException for a null argument, so a null here fails at once
      // rather than in build; the other scalar setters behave the same.
      this.debug = Optional.of(debug);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder minSdkVersion(int minSdkVersion) {
      this.minSdkVersion = OptionalInt.of(minSdkVersion);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder targetSdkVersion(int targetSdkVersion) {
      this.targetSdkVersion = OptionalInt.of(targetSdkVersion);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder versionCode(int versionCode) {
      this.versionCode = OptionalInt.of(versionCode);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder versionName(String versionName) {
      this.versionName = Optional.of(versionName);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder customPackage(String customPackage) {
      this.customPackage = Optional.of(customPackage);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder javaOut(File javaOut) {
      this.javaOut = Optional.of(javaOut);
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder noCompressExtensions(Collection<String> noCompressExtensions) {
      // Kept by reference, and null is accepted here but rejected later by build.
      this.noCompressExtensions = noCompressExtensions;
      return this;
    }
    @Override
    public Aapt2LinkOptions.Builder inputSymbols(Collection<SymbolFile> inputSymbols) {
      this.inputSymbols = inputSymbols;
      return this;
    }
    @Override
    public Aapt2LinkOptions build() {
      // Names of unset collections are appended to one string so a single exception lists all of
      // them; with neither set the message is "Missing required properties: noCompressExtensions
      // inputSymbols".
      String missing = "";
      if (this.noCompressExtensions == null) {
        missing += " noCompressExtensions";
      }
      if (this.inputSymbols == null) {
        missing += " inputSymbols";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Aapt2LinkOptions(
          this.debug,
          this.minSdkVersion,
          this.targetSdkVersion,
          this.versionCode,
          this.versionName,
          this.customPackage,
          this.javaOut,
          this.noCompressExtensions,
          this.inputSymbols);
    }
  }

}
