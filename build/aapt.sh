#!/bin/bash
# Build step: unpacks every AAR that Maven copied into target/aars (classes onto the class path,
# res/ into the one aapt run that makes R for the app, each AAR's package and the two in-house ones).
set -e
base=$1; target=$2; fw=$3
ex=$target/aar-extracted; gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$ex"
resargs=(); pkgs=com.example.update:com.example.rabbit_mq
for aar in "$target"/aars/*.aar; do
  d=$ex/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" -J "$gen" \
  -F "$target/resources.ap_" -S "$base/src/main/res" "${resargs[@]}" -A "$base/src/main/assets" \
  --extra-packages "$pkgs"
# the app's own Manifest class (src/main/java) holds the custom permission; drop aapt's copy of it
rm -f "$gen/com/example/misrobot/futuredoctor/Manifest.java"
