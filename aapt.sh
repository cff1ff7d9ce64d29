#!/usr/bin/env bash
# Compiles the app's resources, every AAR's resources and the assets with Debian's aapt into
# target/resources.ap_ (which Robolectric reads through test_config.properties), writes the
# libraries' R classes, and unpacks each AAR's classes into target/classes for javac and the tests.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aars/x" "$t/generated-sources/r"
mkdir -p "$t/aars/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name=…/> shorthand; <item type="id" name=…/> is the same resource.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_" -J "$t/aars/x" --custom-package R
# R.java of com.dortelin.app is hand-written; each library reads the same table from its own R.
for p in "${pkgs[@]}"; do
  mkdir -p "$t/generated-sources/r/${p//.//}"
  sed "s/^package .*/package $p;/" "$t/aars/x/R.java" > "$t/generated-sources/r/${p//.//}/R.java"
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
