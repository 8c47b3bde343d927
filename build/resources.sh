#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, res/ to aapt) and runs Debian's aapt,
# which makes com.kp.vbox.R, each library's R and the resource package Robolectric loads.
set -euo pipefail
target="$1"
top="$(pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes";; esac
    if [ -f "$dir/classes.jar" ]; then
      # exit code 11: the jar has no META-INF to leave out
      unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# LoginActivity reads R from its own package, the namespace BuildConfig is in.
packages+=(com.melterio.MELTERIOMobile)
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.kp.vbox
PROPS
