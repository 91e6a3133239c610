#!/usr/bin/env bash
# Android steps Maven has no plugin for: unpacks the AAR and apklib dependencies, compiles the
# AIDL interfaces with Debian's aidl and links the resources with Debian's aapt (R classes and
# the resource APK that Robolectric reads).
set -euo pipefail
archives=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$archives/unpacked
mkdir -p "$archives/compile" "$archives/test" "$unpacked" "$target/classes" "$target/test-classes"
for scope in compile test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for archive in "$archives/$scope"/*; do
        [ -f "$archive" ] || continue
        dir=$unpacked/$(basename "${archive%.*}")
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$archive" -d "$dir" -x 'libs/android-support-v4.jar'
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
    done
done

aidl_out=$target/generated-sources/aidl
mkdir -p "$aidl_out"
for file in "$base"/src/main/aidl/com/cyrotor/update/aidl/*.aidl; do
    aidl -I"$base/src/main/aidl" -o"$aidl_out" "$file"
done

r_out=$target/generated-sources/r
mkdir -p "$r_out"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$unpacked/com.android.support.appcompat-v7/res" \
    -S "$unpacked/com.github.chrisbanes.pulltorefresh.library/res" \
    -S "$unpacked/com.viewpagerindicator.library/res" \
    -A "$base/src/main/assets" -I "$framework" \
    --extra-packages android.support.v7.appcompat:com.handmark.pulltorefresh.library:com.viewpagerindicator \
    -J "$r_out" -F "$target/resources.ap_"
