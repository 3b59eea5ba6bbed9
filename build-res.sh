#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res beside the app's) and runs
# aapt over the app's manifest, res and assets: it writes R for the app and every AAR with
# resources, and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars
packages=()
res=()
for aar in "$out"/*/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    classes=target/classes
    [[ "$aar" == "$out"/test/* ]] && classes=target/test-classes
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes" && jar xf "../../$dir/classes.jar")
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/torlera.ap_
