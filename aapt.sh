#!/bin/bash
# Unpacks the AARs that Maven copied to aar/ in the build folder (argument 1, default target)
# onto the class path, and builds R and the resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=${1:-target}
S=""; P=""
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  case "$(basename "$d")" in monitor*|junit*|core|runner*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  mkdir -p "$out"; [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then S="$S -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); [ -n "$p" ] && P="$P:$p"
done
mkdir -p $T/generated-sources/r $T/res
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/res/resources.ap_ --extra-packages "${P#:}"
