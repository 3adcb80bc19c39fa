#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, or into
# target/test-classes for test-scope ones) and links this project's resources and assets with
# theirs in one aapt run: R for agreementui, recorderui and each library, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=agreementui:recorderui
for aar in aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aar/x/$name" && mkdir -p "aar/x/$name" && unzip -qo "$aar" -d "aar/x/$name"
    out=classes
    [ -e "aar/main/$name.aar" ] || out=test-classes
    for jar in "aar/x/$name"/classes.jar "aar/x/$name"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = classes ] && [ -d "aar/x/$name/res" ]; then
        res+=(-S "aar/x/$name/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/x/$name/AndroidManifest.xml" | head -n 1)
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$packages"
