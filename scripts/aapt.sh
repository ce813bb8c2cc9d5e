#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies (copied to target/aar by maven-dependency-plugin) and runs
# Debian's aapt over the app's and the libraries' resources: R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aarx" "$T/apklib" "$T/generated-sources/r"
mkdir -p "$T/aarx" "$T/apklib/src" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
for f in "$T"/aar/*.aar; do
  d="$T/aarx/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qq -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && res+=(-A "$d/assets")
  pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
done
for f in "$T"/aar/*.apklib; do
  [ -e "$f" ] || continue
  d="$T/aarx/$(basename "$f" .apklib)"
  unzip -q -o "$f" -d "$d"
  cp -r "$d/src/." "$T/apklib/src/"
  res+=(-S "$d/res")
  pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
