#!/usr/bin/env bash
# Android build steps Maven lacks. Run by exec-maven-plugin in generate-sources, after
# dependency:copy-dependencies has put every AAR dependency into target/aars/.
#  1. unpack each AAR; its classes.jar (and libs/*.jar) go into target/classes
#  2. write target/aapt/pinned/values/public.xml from the hand-kept R.java, so aapt gives
#     the app's resources exactly the ids written in R.java
#  3. aapt: app res + every AAR's res -> target/aapt/resources.ap_ (with assets), and an R
#     class for every library package (--extra-packages); those are compiled into target/classes
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=$B/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -rf "$T/aar" "$T/aapt"; mkdir -p "$T/aar" "$T/aapt/gen" "$T/aapt/pinned/values" "$T/classes"

# 1. AARs
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 (Android 10) reads no aapt2-only <id name=".."/> and knows no android:lStar (API 31)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done

rm -f "$T/classes/META-INF/MANIFEST.MF"

# 2. public.xml from the app's own R.java
RJAVA=$B/src/main/java/${APP_PKG//.//}/R.java
python3 - "$RJAVA" "$B/src/main/res" > "$T/aapt/pinned/values/public.xml" <<'PY'
import os, re, sys
rjava, resdir = sys.argv[1], sys.argv[2]
# real names (styles have dots, R fields have underscores)
names = {}
for root, _, files in os.walk(resdir):
    for f in files:
        p = os.path.join(root, f); typ = os.path.basename(root).split('-')[0]
        if typ == 'values' and f.endswith('.xml'):
            for m in re.finditer(r'<(\w[\w-]*)\s+name="([^"]+)"', open(p, encoding='utf-8').read()):
                t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(m.group(1), m.group(1))
                if t == 'item': continue
                if t: names.setdefault((t, m.group(2).replace('.', '_')), m.group(2))
        elif typ != 'values':
            n = f.split('.')[0]; names.setdefault((typ, n), n)
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
typ = None
for line in open(rjava, encoding='utf-8'):
    m = re.search(r'class\s+(\w+)', line)
    if m: typ = m.group(1)
    m = re.search(r'int\s+(\w+)\s*=\s*(\d+|0x[0-9a-fA-F]+)\s*;', line)
    # every R.java entry is pinned; one that res/ lacks fails aapt (public symbol not defined)
    if m and typ not in ('R', 'styleable'):
        print(f'  <public type="{typ}" name="{names.get((typ, m.group(1)), m.group(1))}" id="0x{int(m.group(2), 0):08x}"/>')
print('</resources>')
PY

# 3. aapt
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$T/aapt/pinned" -S "$B/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  -J "$T/aapt/gen" --extra-packages "$EXTRA" \
  -F "$T/aapt/resources.ap_"
rm -f "$T/aapt/gen/${APP_PKG//.//}/R.java"     # the app keeps its own R.java
find "$T/aapt/gen" -name R.java > "$T/aapt/rfiles.txt"
"$JAVAC" -nowarn -encoding UTF-8 -d "$T/classes" @"$T/aapt/rfiles.txt"

# 4. Robolectric's test config (read from the class path; 4.18.1 reads only these three keys;
#    assets come from the resource apk, which aapt -A filled)
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(ls "$T"/aars/*.aar | wc -l) AARs, $(wc -l < "$T/aapt/rfiles.txt") R classes"
