#!/bin/bash
# Run by Maven in generate-sources: unpacks the support libraries' AARs (copied to target/aars by
# maven-dependency-plugin) into the class output folders, makes R with Debian's aapt, and writes
# the config that Robolectric reads to find the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
res=() packages=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar/$name
  rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
  dest=$T/test-classes
  if [ -e "$T/aars/main/$name.aar" ]; then
    dest=$T/classes
    if [ -n "$(ls -A "$out/res" 2>/dev/null)" ]; then
      res+=(-S "$out/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
  fi
  for jar in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/app.ap_ --extra-packages "$extra"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.Talvotix.djtiktokterbaru2021
PROPS
