#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges the assets, and has Debian's aapt make
# R.java and target/resources.ap_ from this app's, Capacitor's and each AAR's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/assets
mkdir -p target/aar target/classes target/generated-sources/r target/assets
cp -r "$cap/assets/." src/main/assets/. target/assets/
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$pkgs"
