#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the AARs' classes on the class paths, makes R
# for the app and every library package with Debian's aapt, packs the resources apk and writes the
# test_config.properties through which Robolectric loads the manifest and that apk.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
res_args=()
packages=()
rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

# unpack_aars KIND CLASSES_DIR: unzip each AAR of target/aars/KIND and its jars into CLASSES_DIR
unpack_aars() {
    local aar dir jar package
    for aar in "$target/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$1/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        if [ "$1" = main ]; then
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$package" ] && packages+=("$package")
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
        fi
    done
    return 0
}
unpack_aars main "$target/classes"
unpack_aars test "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --custom-package ch.tordevia.passsecurium \
    --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ch.tordevia.passsecurium
PROPS
