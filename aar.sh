#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/, merges their
# classes for the class paths, and runs Debian's aapt for R (the app's package and each library's)
# and for the resource APK that Robolectric reads.
set -euo pipefail
pkg=$1
base=$(pwd)
t=$base/target
rm -rf "$t/aar" "$t/aar-classes" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-config/com/android/tools"
res=()
packages=()
# $1: the folder of copied .aar files; $2: where their classes go
unpack() {
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d=$t/aar/$(basename "$f" .aar)
        mkdir -p "$d"
        (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
        packages+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
    done
}
unpack "$t/aar-deps" "$t/aar-classes"
extra=$(IFS=:; echo "${packages[*]}")
unpack "$t/aar-test-deps" "$t/test-aar-classes"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --custom-package "$pkg" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
