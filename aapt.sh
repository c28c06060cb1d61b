#!/bin/bash
# Run by Maven (pom.xml) with the path of each AAR that the build depends on: unpacks each AAR,
# puts its classes in target/classes, and has aapt make R for the app and for the libraries, and
# the resources apk that Robolectric loads (named in test_config.properties).
set -e
mkdir -p target/aar target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=()
for aar in "$@"; do
    artifact=${aar%/*/*}
    dir=target/aar/$(basename "${artifact%/*}")-$(basename "$artifact")
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
echo "android_resource_apk=$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
