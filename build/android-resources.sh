#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and has Debian's aapt
# make R for the app and for each AAR's package, plus target/resources.ap_ for Robolectric.
# Arguments: <folder of AARs> <generated R folder> <classes folder>
set -euo pipefail
aars="$1"; gen="$2"; classes="$3"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$base/target/aar-unpacked"
rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$classes"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$unpacked/$name"
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Old aapt rejects <id name="x"/>; the item form means the same.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$base/target/resources.ap_"
