#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class paths), then makes R
# and the resource apk that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # $1: folder of AARs, $2: classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$(realpath "${aar%.aar}")"; rm -rf "$d"; mkdir -p "$d" "$2"
    (cd "$d" && jar xf "$d.aar")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
  done
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes
res=(); pkgs=()
for d in $t/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ -J $t/generated-sources/r
