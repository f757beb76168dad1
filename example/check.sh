#!/usr/bin/env bash
# Builds this example Android project as users do (Debian's gradle 4.4.1, AGP 2.3.0, the stand-in SDK
# of stubs/make-sdk.sh, this build's plugin jar) and checks what the plugin wrote. Prints
# "N passed, N failed"; exits non-zero when a check failed. Needs the plugin jar
# (plugin/target/plugin-1.0-SNAPSHOT.jar, from `mvn install`) and the packages gradle, aapt, aidl,
# zipalign, android-framework-res. Works on a copy in target/e2e/; the SDK is cached in target/sdk.
set -uo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
out=$repo/target/e2e
sdk=$repo/target/sdk
ex=$out/example
app=$ex/app/build
classes=$app/intermediates/classes/debug
respkg=$app/intermediates/res/resources-debug.ap_
pass=0 fail=0

check() { # check <description> <command...>: passes when the command succeeds
  local what=$1; shift
  if "$@" >/dev/null 2>&1; then pass=$((pass + 1)); echo "PASS $what"; else fail=$((fail + 1)); echo "FAIL $what"; fi
}
layout_has() { # layout_has <layout json> <python expression over j, the layout>
  python3 -c 'import json,sys; j=json.load(open(sys.argv[1])); sys.exit(0 if eval(sys.argv[2]) else 1)' "$1" "$2"
}
build() { # build <name> <gradle args...>: runs gradle on the copy, output in target/e2e/<name>.log
  gradle -p "$ex" --info -PjraPluginJar="$repo/plugin/target/plugin-1.0-SNAPSHOT.jar" "${@:2}" > "$out/$1.log" 2>&1
}
res_ids() { # "<id> <type>/<name>" of the app package's own resources
  aapt dump resources "$1" 2>/dev/null | sed -n 's/^ *resource \(0x7f[0-9a-f]*\) com\.example\.app:\([a-z]*\/[A-Za-z0-9_]*\):.*/\1 \2/p' | sort -u
}
ids_kept() { [ -s "$out/ids-first.txt" ] && [ -z "$(comm -23 "$out/ids-first.txt" "$out/ids-now.txt")" ]; }
only_main_recompiled() { [ "$(cd "$classes" && find . -name '*.class' -newer "$out/marker")" = ./com/example/app/MainActivity.class ]; }
newer() { [ "$1" -nt "$out/marker" ]; }
has_flat() { ls "$app"/intermediates/jrebel/aapt2/debug/*.flat; }
passed_on() { find "$app/intermediates/transforms/jrebel/debug" -name MainActivity.class | grep -q .; }

mkdir -p "$out"
"$repo/stubs/make-sdk.sh" "$sdk" || { echo "0 passed, 1 failed"; exit 1; }
rm -rf "$ex" && cp -r "$repo/example" "$ex" && rm -rf "$ex"/.gradle "$ex"/*/build "$ex/local.properties"
echo "sdk.dir=$sdk" > "$ex/local.properties"
export ANDROID_SDK_HOME=$out/android-home  # AGP writes its debug keystore there
mkdir -p "$ANDROID_SDK_HOME"
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')

# The stand-in service of stubs/service records each call it receives.
java -cp "$repo/plugin/target/plugin-1.0-SNAPSHOT.jar:$repo/stubs/service/target/service-stub-1.0-SNAPSHOT.jar" \
  com.talnolio.jrebel.android.service.StandInService "$port" > "$out/service.log" 2>&1 &
service_pid=$!
trap 'kill $service_pid' EXIT
for i in $(seq 50); do grep -q Serving "$out/service.log" && break; sleep 0.2; done

jra=(-Pcom.zt.jrebel.android.modulePath=:app -Pcom.zt.jrebel.android.incrementaljavac=true)
svc=(-Pcom.zt.jrebel.android.service.port="$port")

# 0. With the Android plugin alone: shows the host (SDK, Gradle, AGP) is right.
check "plain AGP build (-PapplyJra=false) succeeds" build plain -PapplyJra=false assembleDebug
check "plain AGP build made the APK" test -f "$app/outputs/apk/app-debug.apk"
rm -rf "$ex"/*/build

# 1. First build with the plugins.
L=$out/layout-first.json
check "first build succeeds" build first "${jra[@]}" "${svc[@]}" -Pcom.zt.jrebel.android.layout="$L" assembleDebug jrebelDebug
check "layout JSON written" test -s "$L"
check "layout names the variant" layout_has "$L" "j['applicationVariant'] == 'debug'"
check "layout names the application id" layout_has "$L" "j['applicationId'] == 'com.example.app'"
check "layout names the moved APK" layout_has "$L" \
  "any('/build/jrebel/outputs/debug/' in a['path'] and __import__('os').path.isfile(a['path']) for a in j['apks'])"
check "app classes reloadable" layout_has "$L" \
  "any(e['archivePath'].endswith('app/build/intermediates/classes/debug') and e['type'] == 'RELOADABLE' for e in j['classPath'])"
check "library module reloadable" layout_has "$L" \
  "any('/lib/' in e['archivePath'] and e['type'] == 'RELOADABLE' for e in j['classPath'])"
check "Maven dependency jars not reloadable" layout_has "$L" \
  "{e['type'] for e in j['classPath'] if 'auto-value' in e['archivePath'] or '/modules-2/' in e['archivePath']} == {'NONRELOADABLE'}"
check "annotation processors found" layout_has "$L" "any('AutoValueProcessor' in p for p in j['annotationProcessors'])"
check "timings have Configuration and Total" layout_has "$L" \
  "{'Configuration', 'Total'} <= set(t['type'] for t in j['gradleTimings'])"
check "layout says jrebelCompile" layout_has "$L" "j['jrebelCompile'] is True"
check "jrIncrementalize task ran (app)" grep -q ':app:jrIncrementalizeCompileDebugJavaWithJavac' "$out/first.log"
check "jrIncrementalize task ran (lib)" grep -q ':lib:jrIncrementalizeCompileDebugJavaWithJavac' "$out/first.log"
check "javac went through the incremental compiler" grep -q 'Executing incremental compilation for module app' "$out/first.log"
check "symbols saved next to the package" test -f "$respkg.syms.proto"
check "service recorded gradleTasksFinished" grep -q gradleTasksFinished "$out/service.log"
check "jrebel transform passes the app classes on" passed_on
res_ids "$respkg" > "$out/ids-first.txt"

# 2. One method body changed: only that class is compiled again.
sed -i 's|setContentView(R.layout.main);|&\n        getWindow().setTitle("changed");|' "$ex/app/src/main/java/com/example/app/MainActivity.java"
touch "$out/marker"; sleep 1
check "build after a method body change succeeds" build body "${jra[@]}" "${svc[@]}" assembleDebug jrebelDebug
check "only the changed class recompiled" only_main_recompiled

# 2b. A property added to the @AutoValue class: AutoValue_Greeting is generated again with it.
g=$ex/app/src/main/java/com/example/app/Greeting.java
sed -i 's|public abstract String text();|&\n    public abstract int size();|; s|new AutoValue_Greeting(text)|new AutoValue_Greeting(text, 1)|' "$g"
check "build after adding an AutoValue property succeeds" build autovalue "${jra[@]}" "${svc[@]}" assembleDebug jrebelDebug
check "AutoValue_Greeting regenerated with the new accessor" \
  grep -q 'int size()' "$app/generated/source/apt/debug/com/example/app/AutoValue_Greeting.java"

# 3. A resource added in front of the others: the first build's ids stay.
sed -i 's|<resources>|&\n    <string name="aaa_added">Added</string>|' "$ex/app/src/main/res/values/strings.xml"
check "build after adding a resource succeeds" build resource "${jra[@]}" "${svc[@]}" assembleDebug jrebelDebug
res_ids "$respkg" > "$out/ids-now.txt"
check "second build pinned the earlier ids" grep -q 'Wrote pinning information' "$out/resource.log"
check "second build keeps the first build's resource ids" ids_kept

# 4. Resources compiled and linked by aapt2 (stubs/aapt2 hands on to Debian's aapt2).
touch "$out/marker"; sleep 1
check "aapt2 build succeeds" build aapt2 "${jra[@]}" "${svc[@]}" -Pcom.zt.jrebel.android.aapt2.binary="$repo/stubs/aapt2" assembleDebug jrebelDebug
check "aapt2 compile task wrote .flat files" has_flat
check "aapt2 linked the package" newer "$respkg"

# 5. No service port, incremental javac not asked for.
L=$out/layout-noport.json
check "build without the service port succeeds" build noport -Pcom.zt.jrebel.android.modulePath=:app -Pcom.zt.jrebel.android.layout="$L" assembleDebug jrebelDebug
check "layout names the disabled reason" layout_has "$L" "j.get('disabledIncReason')"

echo "$pass passed, $fail failed"
[ "$fail" -eq 0 ]
