#!/bin/bash
# Run by Maven (generate-sources) with the build folder: unpacks the AARs that maven-dependency-plugin
# copied to $T/aars, puts their classes on the class path (androidx.test ones on the test class
# path), makes R and resources.ap_ with aapt from the app's and the AARs' resources, and writes
# Robolectric's test_config.properties.
set -e
T=$1
gen=$T/generated-sources/r
rm -rf $T/aar
mkdir -p $T/tmp $T/aar $T/classes $T/test-classes/com/android/tools $gen
res=(); pkgs=()
for f in $T/aars/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n
  unzip -qo $f -d $d
  case $n in androidx.test*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*'; fi
  done
  if [ -d $d/res ]; then
    # aapt 1 rejects the <id name="x"/> shorthand.
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S $d/res)
  fi
  p=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then pkgs+=($p); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $gen \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.milenex.ref.countries.free\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets > $T/test-classes/com/android/tools/test_config.properties
