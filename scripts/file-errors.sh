#!/bin/bash
# Each source file's own compile errors, with the pom's temporary exclusion list ignored: compiles every file
# of src/main/java (+ stubs/java and the generated R) against the build's class path and prints the error count
# per file and the total. Run after `mvn -B test` (or `mvn -B generate-sources`) has made target/.
# Usage: bash scripts/file-errors.sh [path-filter]     e.g. scripts/file-errors.sh ProfileActivity
set -eu
cd "$(dirname "$0")/.."
T=target
[ -d "$T/generated-sources/r" ] || { echo "run mvn -B generate-sources first" >&2; exit 1; }
[ -s "$T/classpath.txt" ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile="$T/classpath.txt" >/dev/null
out=$(mktemp -d)
find src/main/java stubs/java "$T/generated-sources/r" -name '*.java' 2>/dev/null > "$out/files" || true
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$out/classes" \
  -cp "$T/classes:$(cat "$T/classpath.txt")" @"$out/files" > "$out/log" 2>&1 || true
grep -E '^[^ ].*\.java:[0-9]+: error:' "$out/log" | sed -E 's/:[0-9]+: error:.*//' | sed 's|^\./||' \
  | grep -e "${1:-.}" | sort | uniq -c | sort -rn | awk '{print; t+=$1} END {print t+0, "errors in total"}'
rm -rf "$out"
