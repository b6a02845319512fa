#!/usr/bin/env bash
# Builds the app's assets into $1: a copy of src/main/assets plus the bundled dictionary built from
# the SQL sources beside this script — the Lite package, its lookup index, both manifests (sizes
# and SHA-256 computed here) and the input tables (term, key, count) read from the package. Writes
# to $2 the Chinese entries that RegionalIndexes.java compiles the regional indexes from.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
rm -rf "$out"
mkdir -p "$out"
cp -r "$here/../assets/." "$out/"
mkdir -p "$out/vocabulary" "$out/lookup" "$out/input"

package=$out/vocabulary/lite.sqlite
sqlite3 "$package" < "$here/lite.sql"
sha=$(sha256sum "$package" | cut -d' ' -f1)
bytes=$(stat -c %s "$package")
schema=$(sqlite3 "$package" "PRAGMA user_version")
version=$(sqlite3 "$package" "SELECT value FROM metadata WHERE key='data_version'")
cat > "$out/vocabulary/manifest.json" <<JSON
{"schema_version": $schema, "data_version": "$version", "packages": [
  {"id": "translation.lite", "file": "lite.sqlite", "tier": "Lite", "schema_version": $schema,
   "bytes": $bytes, "sha256": "$sha"}]}
JSON

lookup=$out/lookup/lite.sqlite
sqlite3 -cmd ".parameter init" -cmd ".parameter set @package '$package'" \
    -cmd ".parameter set @source '$sha'" "$lookup" < "$here/lookup.sql"
cat > "$out/lookup/manifest.json" <<JSON
{"bytes": $(stat -c %s "$lookup"), "sha256": "$(sha256sum "$lookup" | cut -d' ' -f1)",
 "source_sha256": "$sha"}
JSON

# Pinyin keys drop their tone digits: "ni3 hao3" is typed as "ni hao".
pinyin="replace(replace(replace(replace(replace(pinyin,'1',''),'2',''),'3',''),'4',''),'5','')"
table() {
    sqlite3 -separator $'\t' "$package" \
        "SELECT $2, $3, max(frequency) FROM vocabulary_rows WHERE $2 IS NOT NULL
         GROUP BY $2, $3 ORDER BY max(frequency) DESC, $2" > "$out/input/$1.tsv"
}
table zh-Hans zh_hans "$pinyin"
table zh-Hant-HK zh_hk "$pinyin"
table zh-Hant-TW zh_tw "$pinyin"
table en en "''"
table ja ja ja_reading

# Text, toneless pinyin, English gloss, part of speech and frequency of each Chinese entry.
sqlite3 -separator $'\t' "$package" "SELECT zh_hans, $pinyin, en, pos, frequency FROM vocabulary_rows
    WHERE zh_hans IS NOT NULL ORDER BY id" > "$2"
