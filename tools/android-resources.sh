#!/usr/bin/env bash
# Build step run by Maven (pom.xml, phase initialize): unpacks the AARs that the dependency
# plugin copied into $1 and puts their classes into $3 (the build's output folder, which is on
# every class path of the build, as Maven puts no AAR there), links src/main/res with the AARs' resources through Debian's aapt
# into $2/app.ap_ (the resource apk that Robolectric loads) and writes the libraries' R classes
# to $2/generated-sources/r. The app's own R.java is first-commit source and keeps its ids
# (res/values/public.xml), so aapt's copy of it is dropped.
set -euo pipefail
aar=$(realpath "$1") out=$(realpath "$2") classes=$(realpath -m "$3")
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/generated-sources/r" && mkdir -p "$classes" "$out/generated-sources/r"
packages=() resdirs=()
for f in "$aar"/*.aar; do
  n=$aar/$(basename "$f" .aar)
  rm -rf "$n" && mkdir -p "$n"
  unzip -qqo "$f" 'classes.jar' 'res/*' 'libs/*' 'AndroidManifest.xml' -d "$n" 2>/dev/null || [ $? -eq 11 ]
  for j in "$n"/classes.jar "$n"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF'); fi
  done
  # SmartRefreshLayout's support-library classes: their resources repeat androidx's, so only
  # the classes are wanted.
  [[ $n == */support-* ]] && continue
  if [ -d "$n/res" ]; then
    # Debian's aapt knows ids only in the older <item type="id"> form.
    find "$n/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    resdirs+=(-S "$n/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" --auto-add-overlay \
  -I "$framework" -F "$out/app.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"
rm -f "$out/generated-sources/r/com/meldenix/czurwma/R.java"
config=$out/robolectric-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=com.meldenix.czurwma
PROPS
