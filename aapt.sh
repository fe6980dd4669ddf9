#!/usr/bin/env bash
# Part of the build (pom.xml runs it at generate-sources with Maven's target folder).
# Unpacks each AAR that Maven copied to target/aars into its own folder, puts its classes.jar on
# the class paths (the support library's into target/classes, the test AARs' into
# target/test-classes), and runs Debian's aapt over the app's resources and the AARs' res/ to
# write R for the app's two packages and every AAR package, and the .ap_ that Robolectric reads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=com.downloader.fb.downloader.app
for aar in $(cd "$target/aars" && find * -name '*.aar' | sort); do
    dir=$target/aar/${aar%.aar}
    mkdir -p "$dir"
    unzip -q -o "$target/aars/$aar" -d "$dir"
    case $aar in
        androidx/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/app.ap_"
echo "android_resource_apk=$(cd "$target" && pwd)/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
