#!/usr/bin/env bash
# Puts the support library AARs to use, since Maven puts no AAR on a class path: unpacks each one
# that copy-dependencies left in AAR_DIR, puts its classes into CLASSES_DIR and links the app's
# resources with theirs through Debian's aapt into R.java files (R_DIR) and a resource APK.
# Usage: android-resources.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK
set -euo pipefail
aar_dir=$(realpath "$1"); classes_dir=$(realpath -m "$2"); r_dir=$(realpath -m "$3"); apk=$(realpath -m "$4")
cd "$(dirname "$0")/.."
unpacked="$aar_dir/unpacked"
rm -rf "$unpacked" "$r_dir"
mkdir -p "$unpacked" "$classes_dir" "$r_dir"

resource_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes_dir" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resource_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra_packages=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resource_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$r_dir" \
    -F "$apk" \
    --extra-packages "$extra_packages"
