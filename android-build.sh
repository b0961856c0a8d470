#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the aar libraries into target/classes,
# unpacks the test-only ones into target/test-classes, generates the R classes of the app and its libraries with aapt, and points Robolectric at the
# resource table. Run by maven-antrun-plugin in generate-sources; $1 is framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=target
rm -rf $t/aars/unpacked $t/aars/res $t/generated-sources/aapt
mkdir -p $t/aars/unpacked $t/aars/res $t/classes $t/generated-sources/aapt $t/test-classes/com/android/tools
res_args=()
packages=()
for aar in $t/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Android 10's aapt rejects <id name="x"/> and the API 31 attribute android:lStar.
    cp -r "$dir/res" "$t/aars/res/$name"
    find "$t/aars/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#android:lStar="[^"]*"##g' -e "/<attr name=\"android:lStar\"\/>/d" {} +
    res_args+=(-S "$t/aars/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Test-only aars (Robolectric's androidx.test) go to the test classes.
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] && continue
  dir=$t/aars/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I "$framework" -F $t/resources.ap_ \
  -J $t/generated-sources/aapt --extra-packages "$extra"
# The app's own R.java is hand-written; res/values/public.xml keeps aapt's ids equal to it.
rm -f $t/generated-sources/aapt/net/fenmeno/zappy/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.fenmeno.zappy
PROPS
