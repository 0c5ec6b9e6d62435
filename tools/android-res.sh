#!/bin/sh
# Android build steps Maven has no plugin for; run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR into
# target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  1. unzips each AAR's classes.jar into target/classes (test AARs: target/test-classes),
#     which puts them on Maven's compile and test class paths;
#  2. aapt2-compiles the app's and every AAR's res/ into target/android/resources.ap_
#     and generates R.java for the app and for every AAR package, javac'd beside them;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric to
#     load that resource APK (and so the app's package, manifest, resources and assets).
# usage: android-res.sh <project dir> <framework-res.apk> ["attr attr..." to strip]
set -eu
BASE=$1; FRAMEWORK=$2; STRIP_ATTRS=${3:-}
T=$BASE/target; OUT=$T/android; GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# unzip is much faster than one JVM per archive; jar (from the JDK) is the fallback
if command -v unzip >/dev/null 2>&1; then x() { unzip -qo "$@"; }; else x() { jar xf "$@"; }; fi
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n1; }

main_pkgs=""; test_pkgs=""; flats=""
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in $(find "$T/aar/$scope" -name '*.aar' 2>/dev/null | sort); do
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && x "$aar" AndroidManifest.xml classes.jar R.txt 'res/*' 2>/dev/null || true)
    [ -f "$d/classes.jar" ] && (cd "$dest" && x "$d/classes.jar" && rm -f META-INF/MANIFEST.MF)
    if [ -d "$d/res" ]; then
      # framework attributes newer than the framework-res.apk linked against (API 29)
      for a in $STRIP_ATTRS; do
        grep -rl "android:$a" "$d/res" | xargs -r sed -i -e "/<attr name=\"android:$a\"/d" -e "s/ android:$a=\"[^\"]*\"//g"
      done
      aapt2 compile --dir "$d/res" -o "$d/res.flata"
      flats="$flats -R $d/res.flata"
    fi
    if [ -s "$d/R.txt" ]; then  # the library's code uses its own R class
      if [ "$scope" = main ]; then main_pkgs="$main_pkgs $(pkg_of "$d")"; else test_pkgs="$test_pkgs $(pkg_of "$d")"; fi
    fi
  done
done
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/app.flata"

# The APK's manifest: the app's, plus what ui-test-manifest would merge in, so that
# createAndroidComposeRule<ComponentActivity>() can start a ComponentActivity, and
# lifecycle-process's startup provider, which starts ProcessLifecycleOwner. The API 29
# framework has no foregroundServiceType "specialUse" (API 34), so that attribute stays out,
# nor "microphone" and "camera" (API 30), which are dropped from a service's list of types.
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  -e 's#</application>#    <provider android:name="androidx.startup.InitializationProvider" android:authorities="org.taltanex.chat.androidx-startup" android:exported="false"><meta-data android:name="androidx.lifecycle.ProcessLifecycleInitializer" android:value="androidx.startup" /></provider>\n    </application>#' \
  -e 's#android:foregroundServiceType="specialUse"##' \
  -e '/foregroundServiceType/ s/|microphone\||camera//g' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"

extra=$(echo $main_pkgs $test_pkgs | tr ' ' :)
# -R is overlay semantics, the last wins: libraries first, the app last
# shellcheck disable=SC2086
aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" --manifest "$OUT/AndroidManifest.xml" --warn-manifest-validation \
  --java "$GEN" --extra-packages "$extra" --auto-add-overlay --no-version-vectors $flats -R "$OUT/app.flata" \
  -A "$BASE/src/main/assets"

r_java() { for p in "$@"; do printf '%s ' "$GEN/$(echo "$p" | tr . /)/R.java"; done; }
# shellcheck disable=SC2046
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(r_java "$(pkg_of "$BASE/src/main")" $main_pkgs)
# shellcheck disable=SC2046
[ -z "$test_pkgs" ] || javac -nowarn -encoding UTF-8 --release 17 -d "$T/test-classes" $(r_java $test_pkgs)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(pkg_of "$BASE/src/main")
PROPS
