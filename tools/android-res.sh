#!/usr/bin/env bash
# Android resources + AAR classes for a plain Maven build (no Android SDK, no Gradle).
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin has copied every AAR file
# into target/aars/ (compile+runtime scope) and target/aars-test/ (test scope).
#  1. unpacks each AAR into target/aar/<artifactId>-<version>/ and puts its classes.jar (+ libs/*.jar) on the
#     class path by extracting it into target/classes (test-only AARs: into target/test-classes)
#  2. rewrites the aapt2-only constructs in the AARs' res/ that aapt 1 (Debian's aapt, API 29) rejects
#  3. aapt: app res + all AAR res -> the app's R.java and target/resources.ap_; an R for every library package
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE FRAMEWORK_APK_OR_DIR
set -euo pipefail
BASEDIR=$1; OUT=$2; APP_PKG=$3; FRAMEWORK=$4
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt

command -v aapt >/dev/null || { echo "android-res.sh: no aapt on PATH (apt-get install aapt)" >&2; exit 1; }
# FRAMEWORK: an apk (Debian's framework-res.apk), or a directory holding resources.arsc + AndroidManifest.xml
# (unpacked from org.robolectric:android-all:14-*), which is zipped into an apk here
if [ -d "$FRAMEWORK" ]; then
  (cd "$FRAMEWORK" && rm -f ../framework-res.apk && jar cfM0 ../framework-res.apk resources.arsc AndroidManifest.xml)
  FRAMEWORK=$(dirname "$FRAMEWORK")/framework-res.apk
fi
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: framework apk $FRAMEWORK not found" >&2; exit 1; }

# unzip is ~15x faster than the JDK's jar tool (one JVM per archive); jar is the fallback
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else local f; f=$(realpath "$1"); (cd "$2" && jar xf "$f"); fi; }

# unpack each AAR file found in $1 into $2/<name>/ and extract its classes.jar and libs/*.jar
# into the classes dir $3 (skipping AARs that are also in $4)
unpack() {
  mkdir -p "$2" "$3"
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    [ -n "${4:-}" ] && [ -f "$4/$(basename "$aar")" ] && continue
    local dir="$2/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unz "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unz "$jar" "$3"
    done
  done
  rm -f "$3"/META-INF/MANIFEST.MF
}
unpack "$OUT/aars" "$OUT/aar" "$OUT/classes"
unpack "$OUT/aars-test" "$OUT/aar-test" "$OUT/test-classes" "$OUT/aars"

S_ARGS=(); PKGS=()
for d in "$OUT"/aar/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  S_ARGS+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

if [ ${#S_ARGS[@]} -gt 0 ]; then
  RES_DIRS=("$OUT"/aar/*/res)
  # a) <id name="x"/> (AGP 4+)                      -> <item type="id" name="x"/>
  # b) <attr format=".." name="android:x"/> in a declare-styleable -> no format (aapt1: "already defined")
  # c) <dimen name="x">30%</dimen>                   -> <item type="dimen" format="fraction" ...>
  find "${RES_DIRS[@]}" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # d) forward references "@id/x" before "@+id/x" in the same layout (aapt2 allows them, aapt1 does not)
  find "${RES_DIRS[@]}" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  # e) <macro> resources (aapt2 only; material >= 1.7): substitute @macro/x by its value, drop the macros
  perl -e '
    use strict; use File::Find;
    my @f; find(sub { push @f, $File::Find::name if /\.xml$/ }, @ARGV);
    my %m; my $slurp = sub { open my $h, "<", $_[0] or die; local $/; <$h> };
    for (grep { m{/values[^/]*/[^/]+$} } @f) { my $s = $slurp->($_); $m{$1} = $2 while $s =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs }
    exit 0 unless %m;
    for (1..10) { s{\@macro/([\w.]+)}{$m{$1} // "\@macro/$1"}ge for values %m }
    for my $f (@f) { my $s = $slurp->($f); next unless $s =~ /macro/; my $o = $s;
      $s =~ s{[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n?}{}gs;
      $s =~ s{\@macro/([\w.]+)}{$m{$1} // die "undefined macro $1 in $f\n"}ge;
      if ($s ne $o) { open my $w, ">", $f or die; print $w $s; close $w } }' "${RES_DIRS[@]}"
fi

rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASEDIR/src/main/res" "${S_ARGS[@]}" \
  -A "$BASEDIR/src/main/assets" \
  -I "$FRAMEWORK" \
  --custom-package "$APP_PKG" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# R classes for the libraries. aapt's --extra-packages would write one full copy of R.java per library
# package (30+ copies, ~80 MB of Java for material + appcompat, ~15 s of javac). Instead each library
# gets an R whose nested classes extend the app's: the JVM resolves androidx.appcompat.R$styleable.X
# through the superclass, so library bytecode finds the same ids.
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class /public static class /' "$APP_R"
TYPES=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${PKGS[@]:-}" | sort -u); do
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] || continue
  mkdir -p "$GEN/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$GEN/${pkg//.//}/R.java"
done

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
