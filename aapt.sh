#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into TARGET/aar and TARGET/test-aar, puts their classes on the
# class paths (TARGET/classes, TARGET/test-aar-classes) and links the app's resources with theirs
# into TARGET/resources.ap_ and R.java (TARGET/generated-sources/r).
set -eu
target=$1
base=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res")
for kind in aar test-aar; do
    classes=$target/classes
    [ "$kind" = test-aar ] && classes=$target/test-aar-classes
    mkdir -p "$classes"
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$kind" = aar ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview \
    -F "$target/resources.ap_"
