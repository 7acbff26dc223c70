#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs onto the class path, links the
# resources with Debian's aapt into R and the .ap_ that Robolectric reads, and builds the engine
# stand-in (stubs/native) into target/native.
set -euo pipefail
target="$1"; java_home="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"; unpacked="$target/aar"; gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/native"

res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    # aapt1 does not know <id name="x"/>.
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra="$(IFS=:; echo "${packages[*]}")"

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$extra" -F "$target/resources.ap_"

if ls "$root"/stubs/native/*.c >/dev/null 2>&1; then
  gcc -O2 -Wall -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libwelvilin_android.so" "$root"/stubs/native/*.c -lpthread
fi
bash "$root/build/hosts-and-cert.sh" "$target" "$java_home"
