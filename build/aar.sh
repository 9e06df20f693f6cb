#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes (Maven puts no AAR on a class path), and aapt links the app's res with the res
# of the libraries whose code reads its own R at run time. Robolectric finds the linked apk
# through com/android/tools/test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for f in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -x 'jni/*' 'prefab/*' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$t/classes"
  done
done
sed -i '/android:lStar/d' "$t"/aar/core-1.*/res/values/values.xml
libs=(core-1 media-1 media3-exoplayer-1 media3-session-1 media3-ui-1)
res=()
for l in "${libs[@]}"; do res+=(-S "$(ls -d "$t"/aar/$l*/res)"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages androidx.core:androidx.media:androidx.media3.exoplayer:androidx.media3.session:androidx.media3.ui \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calteto.nynashamn
P
