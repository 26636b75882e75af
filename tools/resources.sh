#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res/ aside),
# then links the app's res/ with theirs through Debian's aapt into target/app.apk and the
# libraries' R classes. The committed R classes of the app and of recyclerview stay the compiled ones.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
args=() pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$t/aar-res/$name"
  mkdir -p "$out"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" 2>/dev/null || true
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$t/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # aapt v1 wants <item type="id" name="x"/> for the <id name="x"/> shorthand
    find "$out/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$out/res")
    [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${args[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.apk"
rm -f "$t/generated-sources/r/com/lorvilio/turbo/R.java"
echo "android_resource_apk=$PWD/$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
