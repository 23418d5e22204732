#!/usr/bin/env bash
# Android steps of the Maven build, run from pom.xml by antrun.
#   main FRAMEWORK_RES JAVA_HOME: unpack the AARs' classes into target/classes, make R and the resource apk
#                       with aapt, build the JNI stand-ins from stubs/native into target/native.
#   test:               unpack the test AARs' classes into target/test-classes and write
#                       Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

case "$1" in
main)
    rm -rf "$T/aar" "$T/generated-sources/r"
    mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native"
    res=() assets=() packages=()
    for aar in "$T"/aars/*.aar; do
        dir="$T/aar/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$T/classes"
        done
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
        [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets "${assets[@]}" \
        -I "$2" -J "$T/generated-sources/r" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
    for c in stubs/native/*.c; do
        gcc -shared -fPIC -O2 -I"$3/include" -I"$3/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
    done
    ;;
test)
    mkdir -p "$T/test-classes/com/android/tools"
    for aar in "$T"/test-aars/*.aar; do
        dir="$T/aar/test/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$T/test-classes"
    done
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syneren.tunneling
EOF
    ;;
esac
