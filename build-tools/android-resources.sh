#!/usr/bin/env bash
# Puts the support library AARs' classes on the class path and runs Debian's aapt once: R classes
# for the app and every AAR package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"

res_dirs=()
packages=()
for scope in main test; do
    [ "$scope" = main ] && out="$target/classes" || out="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test scope holds the main AARs too: they are on the class path already.
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            # An AAR with no classes (support-v4) has an empty classes.jar: unzip exits 11.
            [ -e "$jar" ] && { unzip -q -o "$jar" -d "$out" || [ $? -eq 11 ]; }
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.prilarex.trains
PROPS
