#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Maven resolves the AndroidX AARs but puts none on a
# class path: this unpacks their classes into target/classes (test-only ones into
# target/test-classes), links their res with the app's through Debian's aapt (against
# framework-res.apk) into target/resources.ap_, compiles the libraries' R classes, and tells
# Robolectric where the manifest and resources are.
set -euo pipefail
t=target u=target/aar
rm -rf "$u" "$t/gen" && mkdir -p "$u" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for scope in classes test-classes; do
  for aar in $(tr ':' ' ' < "$t/$scope.aars"); do
    d=$u/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/$scope"; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
done
# What aapt 1 refuses in these libraries, rewritten to forms it reads (../shared/BUILD-NOTES.md).
rm -rf "$u"/*/res/*-v[3-9][0-9]
find "$u" -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s/<id name=/<item type="id" name=/g;
  s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
  s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
  s/"\@id\//"\@+id\//g unless $ARGV =~ m{/values[^/]*/};'
# material's <macro> resources: each @macro/x reference takes the macro's value, then the macros go.
perl -e '
  my (%m, %s);
  for (@ARGV) { local $/; open my $h, "<", $_; $s{$_} = <$h>; $m{$1} = $2 while $s{$_} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
  for (@ARGV) { my $s = $s{$_}; 1 while $s =~ s/\@macro\/([\w.]+)/$m{$1}/g; $s =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
    if ($s ne $s{$_}) { open my $w, ">", $_; print $w $s } }' $(grep -rlE '<macro |@macro/' "$u" --include='*.xml')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_" -J "$t/gen"
# The app's own R is the committed src/main/java/ru/brinerix/app/R.java.
rm "$t/gen/ru/brinerix/app/R.java"
find "$t/gen" -name R.java > "$t/gen/sources"
javac -nowarn -encoding UTF-8 -d "$t/classes" "@$t/gen/sources"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.brinerix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
