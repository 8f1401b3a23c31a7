#!/bin/bash
# Compiles the manifest, res/ and assets/ with Debian's aapt into what Robolectric loads,
# together with the resources of the androidx AARs, and puts the AARs' classes.jar contents
# on the class path (target/classes; androidx.test's in target/test-classes).
set -e
cd "$(dirname "$0")"
T=$PWD/target
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
RES=(); PAKIETY=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then
    case "$d" in */monitor-*|*/espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    (cd "$out" && jar xf "$d/classes.jar")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 writes <id name=".."/>; Debian's aapt reads <item type="id" name=".."/>
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name=\("[^"]*"\)\( */>\)#<item type="id" name=\1\2#g' {} +
    # android:lStar is API 31, past Debian's framework-res (API 29)
    grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
    RES+=(-S "$d/res")
    PAKIETY+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
M=src/main
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $M/AndroidManifest.xml -S $M/res "${RES[@]}" -A $M/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PAKIETY[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"
rm "$GEN/pl/talralio/queue/R.java"   # the given src/main/java/.../R.java stays
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/$M/AndroidManifest.xml
android_merged_assets=$PWD/$M/assets
android_resource_apk=$T/resources.ap_
android_custom_package=pl.talralio.queue
P
