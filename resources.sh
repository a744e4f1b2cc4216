#!/bin/bash
# Does what Gradle's Android plugin would, with Debian's aapt (v1): unpacks each AAR that
# copy-dependencies put in target/aar into a folder of its own, adds its classes to target/classes,
# makes R and target/app.ap_ from the app's resources and assets, and one apk of the same resources
# for each test asset set, target/NAME.ap_ from src/test/assets/NAME.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-unpacked
res=()
pkgs=
for aar in $t/aar/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done

pack() {
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
        --extra-packages "${pkgs#:}" "$@"
}
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
pack -J $t/generated-sources/r -F $t/app.ap_ $([ ! -d src/main/assets ] || echo -A src/main/assets)
for set in src/test/assets/*/; do
    [ ! -d "$set" ] || pack -F "$t/$(basename "$set").ap_" -A "$set"
done
# Robolectric finds the app's resources and assets through this file
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
