#!/usr/bin/env bash
# Pak die AARs uit (klasse na target/classes, toets-AARs na target/test-classes), skakel alle
# hulpbronne met Debian se aapt tot een hulpbron-apk en skryf Robolectric se toetsopstelling.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-uit" "$T/generated-sources/aapt"
mkdir -p "$T/aar-uit" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
S=(-S src/main/res -S "$CAP/res")
PAKKETTE=()
for aar in "$T"/aar/*.aar "$T"/aar-toets/*.aar; do
    d=$T/aar-uit/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    case "$aar" in */aar-toets/*) klasse=$T/test-classes ;; *) klasse=$T/classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$klasse"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 ken nie <id name="…"/> nie
        grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'
        S+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        PAKKETTE+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${S[@]}" \
    -A "$CAP/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${PAKKETTE[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<KLAAR
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
KLAAR
