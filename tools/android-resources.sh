#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes onto target/classes, res/ for aapt)
# and runs Debian's aapt to make R.java for the app, the packages whose R the code imports and
# each AAR's own package, and the resource apk that Robolectric loads.
set -e
base="$1"; target="$2"; rpackages="$3"; framework="$4"
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && rpackages="$rpackages:$pkg"
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$target/aars/$(basename "$aar")" ] && continue
  mkdir -p "$target/test-classes"
  unzip -p "$aar" classes.jar > "$target/test-aar.jar"
  unzip -q -o "$target/test-aar.jar" -d "$target/test-classes" -x 'META-INF/*'
  rm -f "$target/test-aar.jar"
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$framework" --extra-packages "$rpackages" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
# ButterKnife's R2 (the book library's ids as constants) for the bindings that import it
r="$target/generated-sources/r/de/brilaro/cewe/applib/book"
sed "s/public final class R {/public final class R2 {/" "$r/R.java" > "$r/R2.java"
