#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put the AARs in target/aar.
# Unpacks each AAR, puts its classes into target/classes, compiles app res + AAR res with aapt into
# target/app.ap_ (read by Robolectric via test_config.properties) and R.java files into target/r.
set -e
cd target
S= P=
for a in aar/*.aar; do
  d=${a%.aar}
  [ -d $d ] || unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  if [ -n "$(find $d/res -type f 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
rm -rf classes/META-INF; mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${P#:}
