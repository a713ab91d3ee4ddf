#!/bin/bash
# Unpacks the AARs copied by Maven (target/aar-files), then links src/main/res with their resources
# by Debian's aapt into R (target/generated-sources/r) and target/resources.ap_ for Robolectric.
# Rerun alone to regenerate R after editing res.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename $f .aar)
  [ -d $d ] && continue
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  find $d -name '*.xml' -path '*/res/values*' | xargs -r sed -i -E \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g'
  find $d -name '*.xml' -path '*/res/layout*' | xargs -r sed -i -E 's#"@id/#"@+id/#g'
done
S=() P=()
for d in $T/aars/*/; do
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  P+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S ${RES:-src/main/res} "${S[@]}" "${A[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages $(IFS=:; echo "${P[*]}") -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.pridalor.nm\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
