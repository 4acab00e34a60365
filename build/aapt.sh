#!/usr/bin/env bash
# Android part of the build, run by Maven in generate-sources (pom.xml):
# unpacks each AAR, puts its classes on the class path (into the compile output),
# runs Debian's aapt over the app's and the AARs' resources (R.java for each package
# and the resource .ap_), and writes Robolectric's test_config.properties.
set -euo pipefail
B="$1"
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aars" "$B/classes" "$B/generated-sources/r" "$B/generated-test-resources/com/android/tools"

for file in "$B"/aar-files/*.aar; do
  dir="$B/aars/$(basename "$file" .aar)"
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
mkdir -p "$B/test-classes-aar"
for file in "$B"/test-aar-files/*.aar; do
  unzip -p "$file" classes.jar > "$B/test-classes-aar/$(basename "$file" .aar).jar"
done

res_args=(-S src/main/res)
packages=()
for aar in "$B"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$B/classes"
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$extra"

cat > "$B/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dornevia.comdex
PROPS
