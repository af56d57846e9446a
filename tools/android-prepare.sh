#!/usr/bin/env bash
# Android build step for the Maven build (run by maven-antrun-plugin in generate-sources):
#  1. installs Debian's aapt and android-framework-res (and unzip, apksigner) when missing;
#  2. unpacks every AAR that Maven resolved (list written by dependency:list) and puts its
#     classes.jar (and libs/*.jar) into target/classes, or target/test-classes for test scope;
#  3. writes res/values/public.xml from the hand-written R.java, so aapt keeps its fixed ids;
#  4. runs aapt: one resource APK (app + AAR resources) and R.java for every AAR package
#     (the app's own generated R.java is deleted: the hand-written one stays in src);
#  5. writes com/android/tools/test_config.properties for Robolectric (with a test manifest that
#     adds androidx.activity.ComponentActivity for compose's createComposeRule()).
# Usage: android-prepare.sh BASEDIR BUILD_DIR DEPENDENCY_LIST_FILE
set -euo pipefail
BASE=$1; OUT=$2; LIST=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
log() { echo "[android-prepare] $*"; }

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK" ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
command -v apksigner >/dev/null 2>&1 || need+=(apksigner)   # signs the update stand-in's release
if ((${#need[@]})); then
  log "installing Debian packages: ${need[*]}"
  sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo
  export DEBIAN_FRONTEND=noninteractive
  $sudo apt-get install -y -q "${need[@]}" >/dev/null \
    || { $sudo apt-get update -q >/dev/null && $sudo apt-get install -y -q "${need[@]}" >/dev/null; }
fi

WORK=$OUT/android
GEN=$OUT/generated-sources/aapt
EXTRACTED=$OUT/android-extracted-classes.txt   # what an earlier run put into target/(test-)classes
if [ -f "$EXTRACTED" ]; then (cd "$OUT" && xargs -r -d '\n' rm -f < "$EXTRACTED"); fi
rm -rf "$WORK" "$GEN" "$EXTRACTED"
mkdir -p "$WORK/aar" "$GEN" "$OUT/classes" "$OUT/test-classes"

# 2. AARs. dependency:list lines look like "   g:a:aar:v:scope:/path/a-v.aar -- module ..."
res_args=(); packages=(); declare -A kmodules=()
n=0
while IFS=: read -r g a t rest; do
  [ "$t" = aar ] || continue
  file=${rest##*:}; rest=${rest%:*}; scope=${rest##*:}
  dir=$WORK/aar/${g}_${a}
  unzip -q -o "$file" -d "$dir"
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      key=$dest/$km
      if [ -n "${kmodules[$key]:-}" ]; then
        echo "[android-prepare] ERROR: $km is in both ${kmodules[$key]} and $g:$a" >&2; exit 1
      fi
      kmodules[$key]=$g:$a
    done
    unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class' -d "$dest"
    unzip -Z1 "$jar" | grep -v '/$' | sed "s#^#${dest#"$OUT"/}/#" >> "$EXTRACTED"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AARs are made by aapt2, whose <id name="x"/> aapt (v1) does not know
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  n=$((n+1))
done < <(sed -E 's/^[[:space:]]+//; s/ .*//' "$LIST")
log "unpacked $n AARs: $(( ${#res_args[@]} / 2 )) with resources, ${#packages[@]} R packages"

# AARs may name platform attributes newer than Debian's framework-res.apk (API 29), such as
# android:lStar (API 31): drop those references, aapt cannot resolve them.
aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' \
  | sort -u > "$WORK/framework-attrs.txt"
{ grep -rhoE 'name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=|\?android:attr/[A-Za-z0-9_]+' --include='*.xml' "$WORK/aar" || true; } \
  | sed -E 's/^name="android:([^"]+)"$/\1/; s/^android:([^=]+)=$/\1/; s#^\?android:attr/##' | sort -u > "$WORK/used-attrs.txt"
for attr in $(comm -23 "$WORK/used-attrs.txt" "$WORK/framework-attrs.txt"); do
  log "dropping android:$attr (not in framework-res.apk) from AAR resources"
  grep -rlE "android:$attr\b" --include='*.xml' "$WORK/aar" | xargs -r sed -i -E \
    -e "/<attr name=\"android:$attr\"[[:space:]]*\/>/d" \
    -e "/<item name=\"android:$attr\">.*<\/item>/d" \
    -e "s/[[:space:]]android:$attr=\"[^\"]*\"//g"
done

# 3. app resources + public.xml from the hand-written R.java
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
app_r=$BASE/src/main/java/${app_pkg//.//}/R.java
app_res=()
if [ -d "$BASE/src/main/res" ]; then
  mkdir -p "$WORK/app-res/values"
  cp -r "$BASE/src/main/res/." "$WORK/app-res/"
  if [ -f "$app_r" ]; then
    {
      echo '<?xml version="1.0" encoding="utf-8"?>'
      echo '<resources>'
      awk '/static final class [A-Za-z_]+/ { sub(/.*static final class /, ""); sub(/[^A-Za-z_].*/, ""); type = $0; next }
           /static (final )?int [A-Za-z0-9_]+ *= *0x7f/ && type != "styleable" {
             line = $0; sub(/.*static (final )?int /, "", line); name = line; sub(/ *=.*/, "", name)
             id = line; sub(/.*= */, "", id); sub(/;.*/, "", id)
             printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, name, id }' "$app_r"
      echo '</resources>'
    } > "$WORK/app-res/values/public.xml"
  fi
  app_res=(-S "$WORK/app-res")
else
  log "no src/main/res: no app resources, ids of $app_r not pinned"
fi

# 4. aapt. The manifest (in the APK and for Robolectric) is the app's plus
# androidx.activity.ComponentActivity, which compose's createComposeRule() starts (with Gradle,
# androidx.compose.ui:ui-test-manifest adds it by manifest merging).
TEST_MANIFEST=$WORK/manifest/AndroidManifest.xml   # aapt wants this file name
mkdir -p "$WORK/manifest"
if grep -q 'androidx.activity.ComponentActivity"' "$MANIFEST"; then
  cp "$MANIFEST" "$TEST_MANIFEST"
else
  perl -0pe 's#<application([^>]*?)/>#<application$1></application>#s;
             s#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    "$MANIFEST" > "$TEST_MANIFEST"
fi
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$TEST_MANIFEST" -I "$FRAMEWORK" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$WORK/resources.ap_" --output-text-symbols "$WORK"
rm -f "$GEN/${app_pkg//.//}/R.java"

# 5. Robolectric reads this from the test class path.
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$WORK/resources.ap_
android_custom_package=$app_pkg
PROPS
log "resource APK $WORK/resources.ap_ ($(stat -c %s "$WORK/resources.ap_") bytes)"
