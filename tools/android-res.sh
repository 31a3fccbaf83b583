#!/usr/bin/env bash
set -euo pipefail
BASEDIR=$1; TARGET=$2; JAVA_HOME_DIR=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR="$JAVA_HOME_DIR/bin/jar"; [ -x "$JAR" ] || JAR=jar
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

AARS="$TARGET/aar"; GEN="$TARGET/generated-sources/r"
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 = aar file, $2 = classes destination
  local name; name=$(basename "$1" .aar)
  local dir="$AARS/$name"
  [ -d "$dir" ] && return 0               # already unpacked as a main dependency
  mkdir -p "$dir"; (cd "$dir" && "$JAR" xf "$1")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && "$JAR" xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
  echo "$name"
}

MAIN_AARS=()
for f in "$TARGET"/aar-files/main/*.aar; do [ -f "$f" ] && MAIN_AARS+=("$(unpack "$(readlink -f "$f")" "$TARGET/classes")"); done
for f in "$TARGET"/aar-files/test/*.aar; do [ -f "$f" ] && unpack "$(readlink -f "$f")" "$TARGET/test-classes" >/dev/null; done

RES_ARGS=(-S "$BASEDIR/src/main/res")   # app first: leftmost -S wins on duplicates
PKGS=()
for name in "${MAIN_AARS[@]}"; do
  dir="$AARS/$name"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  [ -d "$dir/res" ] || continue
  # aapt2-only syntax -> aapt1 equivalents (semantics unchanged)
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  RES_ARGS+=(-S "$dir/res")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSETS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$TARGET/resources.ap_"
echo "android-res.sh: ${#MAIN_AARS[@]} AARs, R for $APP_PKG + $(echo "$EXTRA" | tr ':' ' ' | wc -w) library packages, $TARGET/resources.ap_"
