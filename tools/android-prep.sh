#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR file to target/aar-files/main (compile scope) and target/aar-files/test (test only).
# 0. extracts each AAR to target/aars/<name>/ (main) or target/aars-test/<name>/ (test)
# 1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) / target/test-classes (test)
#    -> they are then on kotlinc's compile classpath and on surefire's test classpath.
# 2. runs Debian's aapt over the app's res + every AAR's res: generates R.java for the app package
#    and for every library package (--extra-packages), plus target/resources.ap_ for Robolectric.
set -euo pipefail
BASE=${1:?basedir}; APP_PKG=${2:?package}; FRAMEWORK=${3:?android jar with resources.arsc}; T=$BASE/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
explode() { # $1 dir of .aar files, $2 destination root
  [ -d "$1" ] || return 0
  rm -rf "$2"; mkdir -p "$2"
  for a in "$1"/*.aar; do
    if [ -f "$a" ]; then unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$2/$(basename "$a" .aar)" 2>/dev/null || true; fi
  done
}
explode "$T/aar-files/main" "$T/aars"
# Debian's aapt is aapt1 (Android 10): rewrite aapt2-only syntax found in current AARs
fix_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  # Debian's framework-res.apk (API 29) has no android:lStar (API 31): drop its uses
  grep -rlZ 'android:lStar' "$1" --include='*.xml' | xargs -0 -r sed -i -E 's#<attr name="android:lStar"\s*/>##g; s#android:lStar="[^"]*"##g; s#<item name="android:lStar">[^<]*</item>##g' || true
}
explode "$T/aar-files/test" "$T/aars-test"
fix_res "$T/aars"; fix_res "$T/aars-test"
unpack() { # $1 aar-dir root, $2 destination
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/aars-test" "$T/test-classes"
RES=(); PKGS=()
if [ -d "$BASE/src/main/res" ]; then RES+=(-S "$BASE/src/main/res"); fi
for d in "$T"/aars/*/ "$T"/aars-test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
MANIFEST=$BASE/src/main/AndroidManifest.xml
if [ -d "$BASE/src/main/assets" ]; then RES+=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
echo "android-prep: $(ls "$T"/aars | wc -l) main AARs, $(ls "$T"/aars-test 2>/dev/null | wc -l) test AARs, R for $APP_PKG + ${#PKGS[@]} library packages"
