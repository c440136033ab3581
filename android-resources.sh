#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's aars, makes R with aapt for the
# app package and for com.dalrerio.browser, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/unpacked" "$target/r"
mkdir -p "$target/unpacked" "$target/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=com.dalrerio.browser
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == */test-aars/* ]] && classes=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ $aar == */aars/* ]]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalrerio.web.browser.internet.privacy.browser.pro
PROPS
