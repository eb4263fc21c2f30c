#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt (called by pom.xml in generate-sources).
# Every AAR that Maven resolved (copied to target/aar-files) is unpacked under target/aars; the
# classes of its jars go to target/classes, its res/ goes to aapt and gets its R class under the
# package its AndroidManifest.xml names. Per flavour it writes the
# manifest (${applicationId} filled in), a resources apk with the assets, and the
# com/android/tools/test_config.properties that points Robolectric at both.
# Usage: tools/resources.sh <basedir> <target dir>
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
for aar in "$target"/aar-files/*.aar; do
  d=$target/aars/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d" "$target/classes"
  (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j" && rm -rf META-INF)
  done
done
libres=() pkgs=()
for d in "$target"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  libres+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")

# flavour <name> <applicationId> <overlay res dir or ''> <write R: yes|no>
flavour() {
  local out=$target/flavours/$1 appid=$2 overlay=$3
  mkdir -p "$out/classpath/com/android/tools"
  sed "s/\${applicationId}/$appid/g" "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
  local args=(package -f --auto-add-overlay -M "$out/AndroidManifest.xml")
  [ -n "$overlay" ] && args+=(-S "$overlay")
  args+=(-S "$base/src/main/res" "${libres[@]}" -A "$base/src/main/assets" -I "$fw"
         --custom-package com.elbedor.android.lib --extra-packages "$extra" -F "$out/resources.apk")
  if [ "$4" = yes ]; then
    mkdir -p "$target/generated-sources/r"
    args+=(-m -J "$target/generated-sources/r")
  fi
  aapt "${args[@]}"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$out/AndroidManifest.xml" "$out/resources.apk" > "$out/classpath/com/android/tools/test_config.properties"
}
flavour full com.elbedor.android.citymaps2gofull '' yes
flavour guide com.elbedor.android.playgoa "$base/src/guide/res" no
