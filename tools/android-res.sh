#!/usr/bin/env bash
# Build step (phase initialize): copies the sources that compile (src/main/java less
# build-excludes.txt) to target/src-main, unpacks the AAR dependencies, runs aapt on the
# app's and the libraries' resources to make R and the resource package Robolectric reads.
set -euo pipefail
BASE="$1"; PKG="$2"
T="$BASE/target"
cd "$BASE"

# Sources that compile.
rm -rf "$T/src-main"; mkdir -p "$T/src-main"
cp -r src/main/java/. "$T/src-main/"
cp -r stubs/lib/. "$T/src-main/"
if [ -f build-excludes.txt ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' build-excludes.txt | while read -r f; do
    if [ -n "$f" ]; then rm -f "$T/src-main/${f#src/main/java/}"; fi
  done
fi

# AARs: classes onto the class path, resources and assets to aapt.
mkdir -p "$T/aar" "$T/classes" "$T/android/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES_ARGS=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res/values" ] || ls -d "$dir"/res/values* >/dev/null 2>&1; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml 2>/dev/null || true
    fi
    # Debian's framework-res predates android:lStar (API 31), which newer AndroidX resources name.
    grep -rl 'android:lStar' "$dir/res" 2>/dev/null | xargs -r sed -i -E '/<attr name="android:lStar"\s*\/>/d; s# android:lStar="[^"]*"##g' || true

  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes" 
  for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$T/classes" ; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/android/assets/"
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/android/assets/"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A "$T/android/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/android/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/android/assets
android_custom_package=$PKG
PROPS
