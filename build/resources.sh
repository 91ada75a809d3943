#!/usr/bin/env bash
# Resource step of the Maven build: links src/main/res with the libraries' res/ through Debian's aapt
# (v1) against the API 29 framework, makes R for the app and, with --extra-packages, for the libraries,
# puts the AARs' classes in target/classes, writes BuildConfig, and hands the compiled resources, manifest and assets to Robolectric.
# Usage: bash build/resources.sh FLAVOR   (run by mvn in generate-sources, after the AARs are unpacked)
set -euo pipefail
flavor=${1:-legendr}
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/target
gen=$out/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$out/test-classes/com/android/tools" "$top/src/main/res" "$top/src/main/assets"

res_args=(-S "$top/src/main/res")
packages=()
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || python3 -m zipfile -e "$file" "$aar"
  [ -f "$aar/AndroidManifest.xml" ] || continue
  # aapt v1 rejects a format on an android: attr inside a declare-styleable, and the <id> tag
  [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's/<id name=/<item type="id" name=/g' {} +
  [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  # the AAR's classes go where the compilers and the tests find them
  if [ ! -f "$aar/.classes-copied" ]; then
    mkdir -p "$out/classes"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] && python3 -m zipfile -e "$jar" "$out/classes"
    done
    touch "$aar/.classes-copied"
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" -A "$top/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$out/resources.ap_"

cat > "$gen/com/torrarix/legendr/BuildConfig.java" <<JAVA
package com.torrarix.legendr;

public final class BuildConfig {
  public static final String FLAVOR = "$flavor";
  public static final java.util.Date BUILD_TIME = new java.util.Date(${BUILD_TIME_MS:-$(date +%s000)}L);
}
JAVA

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.torrarix.legendr
PROPS
