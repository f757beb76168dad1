#!/usr/bin/env bash
# Stand-in Android SDK, assembled for building the example here: no SDK is served whole, so this puts
# together, in the folder given as argument, what Android Gradle Plugin 2.3.0 checks for and what its
# tasks run, from Debian's packages (aapt, aapt2, aidl, zipalign) and Maven Central
# (com.google.android:android:4.1.1.4, the API 16 classes with their resources.arsc).
# Usage: stubs/make-sdk.sh <sdk dir>. Does nothing if the folder is already complete.
set -euo pipefail
sdk=$(mkdir -p "$1" && cd "$1" && pwd)
api=16 tools=25.0.0
jar="$sdk/platforms/android-$api/android.jar"
[ -f "$jar" ] && [ -f "$sdk/build-tools/$tools/source.properties" ] && exit 0

# build-tools: Debian's binaries. The compile*Renderscript tasks fail with "llvm-rs-cc is missing"
# without it, but run it only for RenderScript sources, which the example has none of. Dexing needs no
# dx here: AGP 2.3.0 dexes in-process with the dx its builder jar holds.
bt="$sdk/build-tools/$tools"
mkdir -p "$bt"
for t in aapt aapt2 aidl zipalign; do ln -sf "$(command -v $t)" "$bt/$t"; done
printf '#!/bin/sh\necho "llvm-rs-cc: not available in the stand-in SDK" >&2\nexit 1\n' > "$bt/llvm-rs-cc"
chmod +x "$bt/llvm-rs-cc"
printf 'Pkg.Revision=%s\nPkg.Desc=Android SDK Build-Tools %s (stand-in)\n' $tools $tools > "$bt/source.properties"

# platform: android.jar = the Maven Central jar (android.* API classes, binary AndroidManifest.xml of
# package android, resources.arsc) + java.*/javax.* of the running JDK's java.base, because AGP hands
# android.jar to javac as the boot class path. Without build.prop AGP finds no target 'android-16'.
pf="$sdk/platforms/android-$api"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mvn -B -q -ntp -Dstyle.color=never org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy \
  -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory="$work"
mkdir -p "$work/jar"
(cd "$work/jar" && unzip -q ../android-4.1.1.4.jar)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
"$java_home/bin/jimage" extract --dir "$work/jdk" --include 'regex:/java\.base/javax?/.*' "$java_home/lib/modules"
cp -r "$work/jdk/java.base/." "$work/jar/"
mkdir -p "$pf"
printf 'Pkg.Revision=1\nPkg.Desc=Android SDK Platform 4.1.1 (stand-in)\nAndroidVersion.ApiLevel=%s\nPlatform.Version=4.1.1\nLayoutlib.Api=9\nLayoutlib.Revision=1\n' $api > "$pf/source.properties"
printf 'ro.build.version.sdk=%s\nro.build.version.release=4.1.1\nro.build.version.codename=REL\n' $api > "$pf/build.prop"
# Stored uncompressed: aapt2 warns "resources.arsc ... is compressed" otherwise.
(cd "$work/jar" && zip -q -r -X "$work/android.jar" . -x resources.arsc && zip -q -0 -X "$work/android.jar" resources.arsc)
# Last, so that an interrupted run is done again.
mv "$work/android.jar" "$jar"
echo "stand-in SDK in $sdk"
