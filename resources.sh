#!/usr/bin/env bash
# Build step run by Maven (generate-sources): compiles src/main/res and the AARs' resources with
# Debian's aapt into target/resources.ap_ and the R classes of the libraries, puts the AARs'
# classes.jar contents into target/classes and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")"
out=target
gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$out/classes/com/android/tools"
args=() packages=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qqo "$file" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$aar" >/dev/null || true
  # aapt (v1) knows ids only as <item type="id">.
  # ... and not android:lStar (API 31), which framework-res lacks: R gets that index below.
  [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
  [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null || true
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  if [ -f "$aar/R.txt" ] && [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res (API 29) lacks the newer foreground service types: aapt gets the manifest
# without them; Robolectric and Android read the whole file.
mkdir -p "$out/aapt" && sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/aapt/AndroidManifest.xml" -S src/main/res "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
# R.java of the app itself is the first commit's own, with the same ids (res/values/public.xml).
rm "$gen/br/com/alvotec/fone/R.java"
find "$gen" -name R.java -exec sed -i -E \
  's/^( *public static (final )?int ColorStateListItem_)lStar( ?= ?[0-9]+;)/&\n\1android_lStar\3/' {} +
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=br.com.alvotec.fone
PROPS
