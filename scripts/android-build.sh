#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom at generate-sources:
# puts each unpacked aar's classes.jar on the classpath, runs Debian's aapt over the app's
# res and every aar's res (R classes and the resource .ap_ that Robolectric loads),
# builds the resproxy JNI stand-in with gcc, and writes Robolectric's test_config.properties.
# Usage: android-build.sh <project dir> <build dir> <java.home>
set -euo pipefail
base=$1 target=$2 jdk=$3

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in "$target"/aars/*/classes.jar; do unzip -qo "$jar" -d "$target/classes"; done
for jar in "$target"/test-aars/*/classes.jar; do unzip -qo "$jar" -d "$target/test-classes"; done

res=() packages=()
for aar in "$target"/aars/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/resproxy.c" -o "$target/native/libresproxy.so"

printf 'android_resource_apk=%s\nandroid_custom_package=com.evrivio.lobby\n' "$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
