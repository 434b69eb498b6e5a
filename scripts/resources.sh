#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): compiles src/main/res with the res/ of every AAR
# into target/glassbrowser.ap_ for Robolectric, writes the libraries' R classes into
# target/generated-sources/r and unpacks the AARs' classes into the class folders.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar-deps/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt knows no <id name="x"/> (an aapt2 form): write it as <item type="id">.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --output-text-symbols "$out" -F "$out/glassbrowser.ap_"
# The app's own R is the hand-written src/main/java/com/zennorel/glassbrowser/R.java.
rm "$out/generated-sources/r/com/zennorel/glassbrowser/R.java"
