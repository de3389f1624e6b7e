#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the classes of each AAR that
# maven-dependency-plugin copied to target/aars into target/classes, then makes R and
# target/resources.ap_ with aapt from the app's res and each AAR's res, for Robolectric to load.
set -e
cd "$(dirname "$0")"
T=target
X=$T/aar-unpacked
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $X
res=()
pkgs=()
for aar in $T/aars/*.aar; do
    d=$X/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        # The first commit holds these R classes with fixed numbers: they are never generated.
        case "$package" in me.dm7.*|pt.aldalor.backend) ;; *) pkgs+=("$package") ;; esac
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
