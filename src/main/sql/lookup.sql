-- The Lite lookup index (assets/lookup/lite.sqlite): the translation columns of the package's
-- vocabulary rows, indexed. build-assets.sh sets @package to the package file and @source to its
-- SHA-256.
PRAGMA user_version = 1;
ATTACH DATABASE @package AS source;
CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO metadata VALUES ('source_sha256', @source);
CREATE TABLE vocabulary_rows(id INTEGER PRIMARY KEY, zh_hans TEXT, zh_hk TEXT, zh_tw TEXT,
    en TEXT COLLATE NOCASE, ja TEXT, pinyin TEXT, pos TEXT);
INSERT INTO vocabulary_rows SELECT id, zh_hans, zh_hk, zh_tw, en, ja, pinyin, pos FROM source.vocabulary_rows;
CREATE INDEX rows_zh_hans ON vocabulary_rows(zh_hans);
CREATE INDEX rows_zh_hk ON vocabulary_rows(zh_hk);
CREATE INDEX rows_zh_tw ON vocabulary_rows(zh_tw);
CREATE INDEX rows_en ON vocabulary_rows(en);
CREATE INDEX rows_ja ON vocabulary_rows(ja);
DETACH DATABASE source;
