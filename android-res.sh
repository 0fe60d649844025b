#!/usr/bin/env bash
# Build step that Gradle's Android plugin would do (run by Maven in generate-sources): unpacks the
# AARs that Maven copied under target/aars, puts their classes on the class paths, and links the
# app's resources with theirs through Debian's aapt, giving the R classes of the app and of every
# library package, and the resource apk that Robolectric reads.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
unpack() { # $1: folder of AARs, $2: classes folder
  while read -r aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(find "$1" -name '*.aar' | sort)
}
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack $t/aars/main $t/classes
[ -d $t/aars/test ] && unpack $t/aars/test $t/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F $t/resources.ap_
