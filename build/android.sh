#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs onto the class path, links the app's and the
# libraries' resources with Debian's aapt (R.java and the resource apk Robolectric reads) and
# builds the libvnc stand-in. Arguments: the target folder, and a res overlay folder (or nothing).
set -euo pipefail
target=$1; overlay=${2:-}; top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"
res=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null
    done
    # aapt v1 can't read three forms in the libraries' res/: rewrite them
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<attr name="(android:[A-Za-z]+)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"\s*/>#<attr name="\1"/>#g' \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
first=()
[ -n "$overlay" ] && first=(-S "$overlay")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${first[@]}" -S "$top/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$target/native/libvnc.so" "$top/stubs/libvnc/vnc.c" -lpthread
