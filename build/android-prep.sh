#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied the resolved
# .aar files to target/aar/main (compile/runtime scope) and target/aar/test (test-only).
#  1. unzips each aar once into target/aars/<artifactId-version>/ (fixing aapt2-only XML syntax)
#  2. extracts its classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test):
#     the output dirs are always on Maven's compile/test classpaths, so no system-scope deps needed
#  3. Debian aapt: R.java for com.cybeno.flashlight + every library package + the packages named
#     in <app-packages> (colon-separated), and target/app.ap_
# Usage: android-prep.sh <basedir> <build-dir> <framework-res.apk> <app-packages>
set -euo pipefail
base=$1; out=$2; fw=$3; app_pkgs=$4
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res_args=(); pkgs=("$app_pkgs")
for scope in main test; do
  if [ "$scope" = main ]; then cls="$out/classes"; else cls="$out/test-classes"; fi
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$out/aars/$(basename "$aar" .aar)"
    if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      # aapt2-only syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item name="x" type="id"/>
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
          sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
      fi
      touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$cls"; fi
    done
    if [ "$scope" = main ]; then
      if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
      # every library with resources gets its own R class (package from its manifest)
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

run_aapt() { # quiet unless it fails; drop the expected warnings about the stub below
  if ! aapt "$@" > "$out/aapt.log" 2>&1; then
    grep -v -E 'ResourceType W|INVALID TYPE CONFIG' "$out/aapt.log" >&2; exit 1
  fi
}
# androidx.core >= 1.7 references android:lStar (API 31), unknown to framework-res.apk (API 29):
# a stub "android" package defines it with its real id; passed as a second -I.
run_aapt package -f -x -M "$base/build/framework-stub/AndroidManifest.xml" \
  -S "$base/build/framework-stub/res" -F "$out/framework-stub.apk"

# app res first (first -S wins on duplicates); library res are added via --auto-add-overlay
run_aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" -I "$out/framework-stub.apk" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$out/generated-sources/r" \
  -F "$out/app.ap_"
# the manifest's <permission> makes aapt write Manifest.java too: src/main/java holds that one
rm -f "$out/generated-sources/r/com/cybeno/flashlight/Manifest.java"
echo "aapt: R for com.cybeno.flashlight + ${#pkgs[@]} library packages ($extra) -> $out/app.ap_"
