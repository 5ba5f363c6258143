#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: it unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes) and has Debian's aapt write R for the app
# and for every library package, and the packaged resources that Robolectric loads (target/app.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen"
res_args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # Debian's aapt (version 1) reads ids only as <item type="id">, and its framework lacks android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
done
# Its framework (API 29) also lacks the foreground service type specialUse (API 34).
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" "${res_args[@]}" -A src/main/assets -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/app.apk"
