#!/usr/bin/env bash
# Compiles src/main/res (with the AARs' resources) by Debian's aapt into the resource package that
# Robolectric loads, puts the AARs' classes on the class path (target/classes) and writes the
# library R classes. The committed R.java files keep their ids: a first pass lists the resources,
# a second pins every one that they name through a generated public.xml.
# aapt 1 has no navigation type: the graph is compiled from a copy under menu/, a type the
# committed R.java does not use, and gets the navigation id pinned.
# The package is built under the application id ru.cytador.tca.production (BuildConfig); R and the
# classes stay in ru.cytador.tca.
# Usage: android-resources.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work"; mkdir -p "$work/res" "$work/gen" "$target/classes" "$target/generated-sources/r"
cp -r "$root/src/main/res" "$work/app-res"
mv "$work/app-res/navigation" "$work/app-res/menu"
grep -rl "@navigation/" "$work/app-res" | xargs -r sed -i "s#@navigation/#@menu/#g"

packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither android:lStar nor <id name="x"/>
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ "$pkg" != androidx.recyclerview ]; then packages+=("$pkg"); fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

run_aapt() {
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" --rename-manifest-package ru.cytador.tca.production -I "$framework" \
    -S "$work/app-res" "$@" "${res_args[@]}" \
    -A "$root/src/main/assets" --extra-packages "$extra" \
    -F "$work/resources.ap_" -J "$work/gen" --output-text-symbols "$work"
}

# pass 1: which resources exist
run_aapt
# pass 2: pin the committed ids of those that exist
mkdir -p "$work/res/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for r in "$root/src/main/java/ru/cytador/tca/R.java" "$root/src/main/java/androidx/recyclerview/R.java"; do
    awk '/static final class/ { type=$5 }
         /public static int [A-Za-z_0-9]+ = [0-9]+;/ { gsub(";",""); print type, $4, $6 }' "$r"
  done | while read -r type name id; do
    # aapt 1 gives attr the first type id, which the committed anim and attr ids hold: those two
    # types (unused by the code, and no layout sets a RecyclerView attribute) are left unpinned
    case $type in styleable|anim|attr) continue;; esac
    aname=$name
    if [ "$type" = style ]; then aname=${name//_/.}; fi
    if [ "$type" = navigation ]; then type=menu; fi
    if grep -q "^int $type $name " "$work/R.txt"; then
      # ids made by @+id count as defined only when declared here too
      if [ "$type" = id ]; then printf '  <item type="id" name="%s"/>\n' "$name"; fi
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$aname" "$id"
    fi
  done
  echo '</resources>'
} > "$work/res/values/public.xml"
rm -rf "$work/gen"; mkdir -p "$work/gen"
run_aapt -S "$work/res"

# library R classes; the committed ones stay
rm -f "$work/gen/ru/cytador/tca/R.java" "$work/gen/androidx/recyclerview/R.java"
# the dropped android:lStar keeps the field the core classes read, pointed at the lStar attribute
find "$work/gen" -name R.java -exec sed -i \
  's/^\(\s*public static final int ColorStateListItem\)_lStar\(\s*=\s*[0-9]*;\)/&\n\1_android_lStar\2/' {} +
rm -rf "$target/generated-sources/r"; cp -r "$work/gen" "$target/generated-sources/r"

# Robolectric finds the compiled resources through this file on the class path
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=ru.cytador.tca
PROPS
