#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, puts their classes where javac and surefire see them, and runs
# aapt over the app's and the libraries' resources: R.java for the app and each library package,
# and the resource apk that Robolectric loads.
# Arguments: the file listing the runtime AARs, the file listing all AARs (test ones included).
set -euo pipefail
runtime_list=$1
all_list=$2
target=target
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

split() { tr ':' '\n' <"$1" | grep -v '^$' || true; }
runtime=$(split "$runtime_list")
res_args=()
packages=()
n=0
for aar in $(split "$all_list"); do
    n=$((n + 1))
    dir=$aars/$n-$(basename "$aar" .aar)
    if [ ! -f "$dir/AndroidManifest.xml" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    out=$target/test-classes
    if grep -qxF "$aar" <<<"$runtime"; then
        out=$target/classes
        if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
        if [ -d "$dir/res" ] || [ -f "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.lordavia.watermark' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$target/resources.ap_"

here=$(pwd)
cat >"$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$target/resources.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.lordavia.watermark
PROPS
