#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AARs that copy-dependencies put
# in target/aars, compiles the resources with Debian's aapt into target/resources.ap_ with the
# libraries' R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
t=$1
res=() packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t/aars/$scope"/*.aar; do
    d=$t/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    # aapt knows neither aapt2's <id name="x"/> nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  done
done

r=$t/generated-sources/r
rm -rf "$r" && mkdir -p "$r" "$t/tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The hand-written R.java stays the app's R
rm "$r/com/bribenor/bribenor/R.java"
find "$r" -name R.java -exec sed -i \
  's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +

config=$t/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bribenor.bribenor
EOF
