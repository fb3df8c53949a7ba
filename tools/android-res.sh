#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#   $1 project basedir   $2 build dir (target)   $3 framework-res.apk
# Inputs : target/aar/main/*.aar (compile+runtime AARs), target/aar/all/*.aar (incl. test AARs)
# Outputs: AAR classes.jar + libs/*.jar unpacked into target/classes (main) or target/test-classes (test-only),
#          target/generated-sources/aapt/**/R.java (app + every library package that has resources),
#          target/aar/resources.ap_, target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$1; T=$2; FW=$3
AAR=$T/aar; EX=$AAR/exploded; GEN=$T/generated-sources/aapt
MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$EX" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

# ---- 1. explode AARs, unpack their classes (once per AAR file) ----
shopt -s nullglob
NEWRES=()
for f in "$AAR"/all/*.aar; do
  n=$(basename "$f" .aar); d=$EX/$n
  if [ -f "$d/.done" ] && [ ! "$f" -nt "$d/.done" ]; then continue; fi
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$AAR/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest" -x "META-INF/*" "module-info.class" "*/module-info.class" 2>/dev/null || [ $? -le 11 ]
    # keep ServiceLoader registrations: append, do not overwrite
    for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
      mkdir -p "$dest/META-INF/services"; unzip -p "$j" "$s" >> "$dest/$s"; echo >> "$dest/$s"
    done
  done
  [ -d "$d/res" ] && NEWRES+=("$d/res")
  touch "$d/.done"
done
# aapt v1 + API-29 framework-res cannot read some aapt2-era resources: rewrite them (see aapt1-compat.py)
if [ ${#NEWRES[@]} -gt 0 ]; then python3 "$(dirname "$0")/aapt1-compat.py" "${NEWRES[@]}"; fi

# ---- 2. aapt over app res + every AAR res ----
RES=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && RES+=(-S "$BASE/stubs/res")
PKGS=()
LIBR=()
for d in "$EX"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  PKGS+=("$pkg"); if [ -s "$d/R.txt" ]; then LIBR+=("$pkg=${d}R.txt"); else LIBR+=("$pkg=-"); fi
  RES+=(-S "${d%/}/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# skip aapt when nothing it reads has changed: unchanged R.java lets maven-compiler-plugin skip recompiling
STAMP=$AAR/aapt-inputs.sha1
INPUTS=(); for p in "$MANIFEST" "$BASE/src/main/res" "$BASE/stubs/res" "$BASE/src/main/assets" "$AAR/all" "$(dirname "$0")/aapt1-compat.py" "$(dirname "$0")/gen-lib-r.py" "$0"; do
  [ -e "$p" ] && INPUTS+=("$p"); done
SUM=$( { echo "$FW $EXTRA"; find "${INPUTS[@]}" -printf '%p %s %T@\n' | sort; } | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SUM" ] && [ -f "$AAR/resources.ap_" ] && [ -d "$GEN" ] \
   && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then
  echo "android-res.sh: resources unchanged, aapt skipped"; exit 0
fi
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${RES[@]}" "${ASSETS[@]}" \
  -J "$GEN" --output-text-symbols "$AAR" -F "$AAR/resources.ap_"
# one R class per library package, holding that library's own symbols (its R.txt) with the merged ids
python3 "$(dirname "$0")/gen-lib-r.py" "$AAR/R.txt" "$GEN" $(printf '%s\n' "${LIBR[@]}" | sort -u -t= -k1,1)

# ---- 3. tell Robolectric where the binary resources are ----
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$AAR/resources.ap_
PROPS
echo "$SUM" > "$STAMP"
echo "android-res.sh: $(ls "$AAR"/all/*.aar | wc -l) AARs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages"
