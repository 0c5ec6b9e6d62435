#!/bin/sh
# Copies src/main/java into target/src-main without the files that the README's left-out list
# names (the lines between the left-out markers, one `path` each, relative to
# src/main/java/org/taltanex/chat/). Run by the build in generate-sources.
# usage: sources.sh <project dir>
set -eu
BASE=$1; SRC=$BASE/src/main/java; OUT=$BASE/target/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
(cd "$SRC" && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' | sort > "$BASE/target/all-sources.txt"
sed -n '/<!-- left-out:begin -->/,/<!-- left-out:end -->/s#^- `\([^`]*\)`.*#org/taltanex/chat/\1#p' "$BASE/README.md" \
  | sort > "$BASE/target/left-out.txt"
missing=$(comm -13 "$BASE/target/all-sources.txt" "$BASE/target/left-out.txt")
[ -z "$missing" ] || { echo "left-out list names files that do not exist: $missing" >&2; exit 1; }
comm -23 "$BASE/target/all-sources.txt" "$BASE/target/left-out.txt" > "$BASE/target/built-sources.txt"
tar -C "$SRC" -cf - -T "$BASE/target/built-sources.txt" | tar -C "$OUT" -xf -
