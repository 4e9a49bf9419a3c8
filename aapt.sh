#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, then makes R for the app and
# its libraries with Debian's aapt and packages the resources for Robolectric.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/*/*/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=classes; [[ $aar == aar/test/* ]] && classes=test-classes
    mkdir -p $classes && unzip -qo "$dir/classes.jar" -d $classes
    if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 does not read <id name="x"/>.
        sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J generated-sources/r --custom-package com.valdatra.autoCallServ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
