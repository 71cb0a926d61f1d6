#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources); not meant to be run by hand.
# Usage: aar-prep.sh <basedir> <build dir> <jar tool>
#
# Maven copies the AARs (type aar) into <build>/aar/main (compile+runtime scope) and
# <build>/aar/test (all scopes); this script then
#  1. unzips each AAR into <build>/aar-x/<name>/ (maven-dependency-plugin has no 'aar' unarchiver);
#  2. puts the classes of its classes.jar (and libs/*.jar) into <build>/classes (main AARs)
#     or <build>/test-classes (test-only AARs), which are on Maven's class paths;
#  3. rewrites <id name="x"/> (aapt2 shorthand that aapt v1 rejects) into <item type="id" name="x"/>;
#  4. runs Debian's aapt v1: R.java for the app package and for every AAR package
#     -> <build>/generated-sources/aapt, binary resources -> <build>/aapt/resources.apk.
set -euo pipefail
export LC_ALL=C
base=$1 build=$2 jar=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aar-prep: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "aar-prep: $fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

x=$build/aar-x gen=$build/generated-sources/aapt
rm -rf "$x" "$gen" "$build/aapt"
mkdir -p "$x" "$gen" "$build/aapt" "$build/classes" "$build/test-classes"

res_args=() pkgs=()
for scope in main test; do
  for aar in "$build/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$build/aar/main/$name.aar" ] && continue
    d=$x/$name
    mkdir -p "$d"
    (cd "$d" && "$jar" xf "$aar")
    out=$build/classes
    [ "$scope" = test ] && out=$build/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$out" && "$jar" xf "$j"); fi
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      { grep -rlE '<id[ >/]' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id([ >/])#<item type="id"\1#g; s#</id>#</item>#g'
      res_args+=(-S "$d/res")
    fi
    # one R class per library package that has resources (its own or its dependencies')
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      pkgs+=("$(sed -n 's/.*\(^\|[[:space:]]\)package="\([^"]*\)".*/\2/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

args=(package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml"
  -I "$fw"
  -J "$gen"
  -F "$build/aapt/resources.apk")
# the first -S wins on conflicts: the app's own res first, then the stand-ins', then the libraries'
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
args+=(-S "$base/stubs/res" "${res_args[@]}")
# the stand-ins in stubs/ read their own R classes
pkgs+=(com.cylerex.lib.language com.transsion.widgetslib)
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt "${args[@]}"
echo "aar-prep: $(ls "$x" | wc -l) AARs, R classes: $(find "$gen" -name R.java | wc -l), $(du -h "$build/aapt/resources.apk" | cut -f1) resources.apk"
