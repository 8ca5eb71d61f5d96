#!/usr/bin/env bash
# Build step (Maven, generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes) and runs Debian's aapt over the app's resources and
# theirs, giving R.java for the app and each library package and the resource package that
# Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=(-S ../src/main/res)
pkgs=
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$d/res" ] || continue
  # Rewrites that Debian's aapt (Android 10) needs in the libraries' resources.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr (format="[^"]*" name="android:[^"]*"|name="android:[^"]*" format="[^"]*")\s*\/>/d' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets "${res[@]}" \
  --extra-packages "$pkgs" -J generated-sources/r -F resources.ap_
