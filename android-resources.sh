#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks the AAR dependencies that copy-dependencies
# left in target/aars, puts their classes on Maven's class path, links every resource with Debian's
# aapt into tv.fennerio.preview.R, the libraries' R classes and target/resources.ap_, and tells
# Robolectric where to find that package.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$scope" != test ] && [ -d "$dir/res" ] || continue
  # Debian's aapt knows API 29: drop API 30+ folders and rewrite the two forms it cannot read.
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar" */>#<attr format="float" name="android_lStar"/>#g' {} +
  resources+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is a source file of the app.
  [ "$package" = androidx.viewpager ] || packages+=:$package
done
cp -r "$capacitor"/assets/. src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
  -A "$target/assets" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
PROPERTIES
