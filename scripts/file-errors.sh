#!/bin/bash
# Each source file's own compile errors, with the pom's temporary exclusion list ignored: makes the app's R
# from src/main/res afresh (aapt, into a temporary folder), compiles every file of src/main/java and stubs/java
# against the build's class path and prints the error count per file and the total (aapt's errors first).
# Needs a first `mvn -B test` (or `mvn -B generate-sources`) for target/.
# Usage: bash scripts/file-errors.sh [path-filter]     e.g. bash scripts/file-errors.sh ProfileActivity
#        SHOW=1 bash scripts/file-errors.sh ProfileActivity   also prints those files' error messages
set -eu
cd "$(dirname "$0")/.."
T=target
[ -d "$T/aar-x" ] || { echo "run mvn -B generate-sources first" >&2; exit 1; }
[ -s "$T/classpath.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$T/classpath.txt" >/dev/null
out=$(mktemp -d); trap 'rm -rf "$out"' EXIT
RES_ARGS=(); for d in "$T"/aar-x/*/res; do [ -n "$(ls -A "$d")" ] && RES_ARGS+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${RES_ARGS[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$out" 2>&1 \
  | grep -v '^nothing matches overlay file' || true
{ find src/main/java stubs/java "$out" -name '*.java' 2>/dev/null
  find "$T/generated-sources/r" -name '*.java' ! -path '*/com/fenlavan/memes/R.java'; } > "$out/files" || true
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$out/classes" \
  -cp "$T/classes:$(cat "$T/classpath.txt")" @"$out/files" > "$out/log" 2>&1 || true
if [ -n "${SHOW:-}" ]; then
  awk -v f="${1:-.}" '/^[^ ].*\.java:[0-9]+: error:/ { p = ($0 ~ f) } p' "$out/log"
fi
grep -E '^[^ ].*\.java:[0-9]+: error:' "$out/log" | sed -E 's/:[0-9]+: error:.*//' \
  | grep -e "${1:-.}" | sort | uniq -c | sort -rn | awk '{print; t+=$1} END {print t+0, "errors in total"}'
