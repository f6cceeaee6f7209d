#!/bin/sh
# Build step run by the pom (generate-sources): takes the class jars out of the AARs (Maven puts no
# AAR on a class path), then packs the
# resources once per store variant with aapt, makes R, and writes Robolectric's test_config.properties
# for each variant.  Usage: resources.sh <basedir> <target> <framework-res.apk>
set -e
base=$1; target=$2; framework=$3
for a in multidex support-compat monitor; do
    unzip -p "$target/aar/$a.aar" classes.jar > "$target/aar/$a.jar"
done
# the support libraries' classes go where Maven's compile and test class paths already look
mkdir -p "$target/classes"
for a in multidex support-compat; do
    unzip -qo "$target/aar/$a.jar" -d "$target/classes"
done
manifest=$base/src/main/AndroidManifest.xml
for variant in google onestore onestoreex; do
    out=$target/variants/$variant
    mkdir -p "$out/config/com/android/tools" "$out/r"
    store=${variant%ex}
    sed "s/package=\"com\.belvavik\.forceage\.google\"/package=\"com.belvavik.forceage.$store\"/" "$manifest" > "$out/AndroidManifest.xml"
    overlay=
    [ -d "$base/src/$variant/res" ] && overlay="-S $base/src/$variant/res"
    aapt package -f -m -J "$out/r" -M "$out/AndroidManifest.xml" $overlay -S "$base/src/main/res" --auto-add-overlay \
        -I "$framework" --custom-package com.dranoto.sdk --extra-packages com.naver.glink.android.sdk \
        -F "$out/app.ap_"
    cat > "$out/config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$out/AndroidManifest.xml
android_custom_package=com.dranoto.sdk
PROPS
done
# every variant holds the same resource names, so their R ids agree: one R serves the code
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources"
cp -r "$target/variants/google/r" "$target/generated-sources/r"
# the app's BuildConfig, as the Android build makes it for each manifest package (AppUtils reads it by
# name), and the SDK library's (Logger reads its build type)
for pkg in com.belvavik.forceage.google com.belvavik.forceage.onestore com.dranoto.sdk; do
    dir=$target/generated-sources/r/$(echo "$pkg" | tr . /)
    mkdir -p "$dir"
    printf 'package %s;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n    public static final String BUILD_TYPE = "release";\n}\n' "$pkg" > "$dir/BuildConfig.java"
done
