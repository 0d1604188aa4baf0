#!/usr/bin/env bash
# Unpacks the androidx aars copied by maven-dependency-plugin, puts their classes on the
# classpath and runs Debian's aapt to generate R.java and the resource apk read by Robolectric.
#   $1 target directory, $2 framework-res.apk
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

resdirs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        case "$name" in
            monitor-*|espresso-idling-resource-*) classes=$target/test-classes ;;
            *) classes=$target/classes ;;
        esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        # aapt refuses a format on attributes the framework already defines
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i -E 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' "$dir/res/values/values.xml"
        fi
    fi
    case "$name" in
        monitor-*|espresso-idling-resource-*) ;;
        *) [ -d "$dir/res" ] && resdirs+=(-S "$dir/res") ;;
    esac
done

aapt package -f -m --auto-add-overlay \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.constraintlayout.widget:androidx.recyclerview \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
