#!/usr/bin/env bash
# The part of an Android build that Maven has no plugin for, run by Maven before the compile:
# the classes of each unpacked AAR go into target/classes (target/test-classes for test AARs),
# Debian's aapt compiles the app's, the stubs' and the AARs' resources into target/resources.ap_
# and makes the R classes, and gcc builds the stand-in native library into target/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
gen=$target/generated-sources/r
fixed=$target/aar-res
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$fixed" "$target/native"

for aar in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
for jar in "$target"/test-aar/*/classes.jar; do
  unzip -qo "$jar" -d "$target/test-classes" -x 'META-INF/*'
done

packages=()
sources=(-S "$base/src/main/res")
[ -d "$base/stubs/res" ] && sources+=(-S "$base/stubs/res")
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x "META-INF/*"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id"/>, no format on android: attrs in declare-styleable, and @+id/ for forward ids
    rm -rf "${fixed:?}/$name" && cp -r "$dir/res" "$fixed/$name"
    find "$fixed/$name" -path '*/values*/*.xml' -exec perl -pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
    find "$fixed/$name" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    sources+=(-S "$fixed/$name")
  fi
  # assets go into the APK too (libphonenumber's metadata, read by the country code picker)
  if [ -d "$dir/assets" ]; then sources+=(-A "$dir/assets"); fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  "${sources[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
python3 "$base/scripts/swap-type-ids.py" "$target/resources.ap_" "$gen"
# the committed R classes keep their ids (res/values/public.xml) and are built once
rm -f "$gen/com/lanvitro/remote/R.java" "$gen/androidx/recyclerview/R.java" "$gen/sh/tyy/wheelpicker/R.java"

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libnative-lib.so" "$base/stubs/native/native-lib.c"
