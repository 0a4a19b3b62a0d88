#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied, puts their classes on the class path and makes R and the
# resource package with Debian's aapt (see BUILD-NOTES: aapt v1 and API 29 need two rewrites in the copies).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
rm -rf "$aar" "$target/generated-sources/r"
mkdir -p "$aar/main" "$aar/test" "$aar/res" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # <aar file> <folder> <classes folder>
    unzip -qo "$1" -d "$2"
    [ -f "$2/classes.jar" ] && unzip -qo "$2/classes.jar" -d "$3"
    for jar in "$2"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$3"; done
    return 0
}

packages=()
overlays=()
for file in "$target"/aars/main/*.aar; do
    name=$(basename "$file" .aar)
    unpack "$file" "$aar/main/$name" "$target/classes"
    if [ -s "$aar/main/$name/R.txt" ] && [ -d "$aar/main/$name/res" ]; then
        cp -r "$aar/main/$name/res" "$aar/res/$name"
        find "$aar/res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#\s*android:lStar="[^"]*"##g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        overlays+=(-S "$aar/res/$name")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/main/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
for file in "$target"/aars/test/*.aar; do
    name=$(basename "$file" .aar)
    [ -e "$target/aars/main/$name.aar" ] || unpack "$file" "$aar/test/$name" "$target/test-classes"
done

# Robolectric reads the packaged manifest; it adds ui-test-manifest's ComponentActivity, as a merge would.
mkdir -p "$target/test-manifest" "$target/test-classes/com/android/tools"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$root/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$target/test-manifest/AndroidManifest.xml" \
    -S "$root/src/main/res" "${overlays[@]}" "${assets[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.fenvebex.vpn
PROPS
