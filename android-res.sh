#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs and turns them and the app's res into R classes and
# a resource apk with Debian's aapt, puts each AAR's classes on the class path, merges the assets
# and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/generated-sources/r $T/merged-assets
mkdir -p $T/aar-res $T/generated-sources/r $T/merged-assets $T/classes $T/test-classes/com/android/tools
res_args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for file in $T/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aars/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  dest=$T/classes
  case $name in monitor|espresso-idling-resource) dest=$T/test-classes ;; esac
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d $dest; fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" $T/aar-res/$name
    # This aapt knows no <id name="x"/> tag, and its framework (API 29) has no android:lStar.
    find $T/aar-res/$name -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S $T/aar-res/$name)
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
  if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." $T/merged-assets/; fi
done
cp -r $CAP/assets/. src/main/assets/. $T/merged-assets/
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" -A $T/merged-assets --auto-add-overlay \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
# androidx.core reads ColorStateListItem_android_lStar, dropped above with its attribute.
grep -rl 'int ColorStateListItem_lStar = ' $T/generated-sources/r | xargs -r sed -i -E \
  's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/'
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/merged-assets
android_custom_package=com.norrero.app
PROPS
