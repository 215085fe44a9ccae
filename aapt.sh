#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project base dir, after
# maven-dependency-plugin copied every AAR to target/aar/<scope>/<groupId>.<artifactId>.aar
# $1 = the app's own extra R packages, colon separated (here com.obrerio.compass)
set -euo pipefail
T=target GEN=target/generated-sources/r
rm -rf "$GEN" $T/aar-unpacked && mkdir -p "$GEN" $T/classes $T/test-classes

PKGS=("$1") RES=() ASSETS=()
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qq "$aar" -d "$d"
  # AAR code: classes.jar (+ libs/*.jar) unzipped into an output dir, which Maven puts on the class path
  if [ "$scope" = test ]; then dest=$T/test-classes; else dest=$T/classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$dest"; fi
  done
  [ "$scope" = test ] && continue
  # AAR resources: its package (from its manifest) gets an R class; its res/ is an extra -S (overlay)
  PKGS+=("$(tr '\n' ' ' < "$d"/AndroidManifest.xml | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  if [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then RES+=(-S "$d"/res); fi
done
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" \
  -F $T/resources.ap_
