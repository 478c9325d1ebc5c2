#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar onto the class path and builds R and the
# resource package with Debian's aapt.
set -e
cd "$(dirname "$0")"
S=""; P=""
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  case "$(basename "$d")" in monitor*|junit*|core|runner*) out=target/test-classes ;; *) out=target/classes ;; esac
  mkdir -p "$out"; [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then S="$S -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); [ -n "$p" ] && P="$P:$p"
done
mkdir -p target/generated-sources/r target/res
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/res/resources.ap_ --extra-packages "${P#:}"
