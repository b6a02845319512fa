-- The Lite vocabulary package (assets/vocabulary/lite.sqlite), schema 5: five profiles.
-- Built by build-assets.sh, which also writes the manifests and the input tables.
PRAGMA foreign_keys = ON;
PRAGMA user_version = 5;

CREATE TABLE metadata(key TEXT PRIMARY KEY, value TEXT NOT NULL);
INSERT INTO metadata VALUES ('schema_version', '5'), ('tier', 'Lite'), ('data_version', '2026.12.1');

CREATE TABLE packages(id TEXT PRIMARY KEY, tier TEXT NOT NULL);
INSERT INTO packages VALUES ('translation.lite', 'Lite');

CREATE TABLE profiles(id TEXT PRIMARY KEY, package_id TEXT NOT NULL REFERENCES packages(id));
INSERT INTO profiles VALUES ('zh-Hans', 'translation.lite'), ('zh-Hant-HK', 'translation.lite'),
    ('zh-Hant-TW', 'translation.lite'), ('en', 'translation.lite'), ('ja', 'translation.lite');

CREATE TABLE license_notices(id INTEGER PRIMARY KEY,
    package_id TEXT NOT NULL REFERENCES packages(id), notice TEXT NOT NULL);
INSERT INTO license_notices(package_id, notice) VALUES
    ('translation.lite', 'Sample vocabulary written for this app.');

-- One row per sense, in every language it has; en compares without case.
CREATE TABLE vocabulary_rows(id INTEGER PRIMARY KEY, zh_hans TEXT, zh_hk TEXT, zh_tw TEXT,
    en TEXT COLLATE NOCASE, ja TEXT, pinyin TEXT, hk_reading TEXT, tw_zhuyin TEXT, ja_reading TEXT,
    pos TEXT, frequency INTEGER NOT NULL, en_pos_grammar TEXT, en_current_sense TEXT,
    en_pronunciation TEXT, en_forms TEXT);
INSERT INTO vocabulary_rows(id, zh_hans, zh_hk, zh_tw, en, ja, pinyin, hk_reading, tw_zhuyin,
    ja_reading, pos, frequency, en_pos_grammar, en_current_sense, en_pronunciation, en_forms) VALUES
(1, '你好', '你好', '你好', 'hello', 'こんにちは', 'ni3 hao3', 'nei5 hou2', 'ㄋㄧˇ ㄏㄠˇ', 'こんにちは', 'interjection', 9000, 'interjection; a greeting', 'used when meeting someone', '/həˈləʊ/', 'hellos'),
(2, '你', '你', '你', 'you', 'あなた', 'ni3', 'nei5', 'ㄋㄧˇ', 'あなた', 'pronoun', 9500, 'pronoun; subject or object', 'the person spoken to', '/juː/', 'your; yours'),
(3, '帮助', '幫助', '幫助', 'help', '助け', 'bang1 zhu4', 'bong1 zo6', 'ㄅㄤ ㄓㄨˋ', 'たすけ', 'verb', 6000, 'verb; transitive', 'to make something easier for someone', '/help/', 'helps; helped; helping'),
(4, '咖啡', '咖啡', '咖啡', 'coffee', 'コーヒー', 'ka1 fei1', 'gaa3 fe1', 'ㄎㄚ ㄈㄟ', 'こーひー', 'noun', 5000, 'noun; uncountable', 'a hot drink made from roasted beans', '/ˈkɒfi/', 'coffees'),
(5, '出租车', '的士', '計程車', 'taxi', 'タクシー', 'chu1 zu1 che1', 'dik1 si6', 'ㄐㄧˋ ㄔㄥˊ ㄔㄜ', 'たくしー', 'noun', 3000, 'noun; countable', 'a car that takes passengers for a fare', '/ˈtæksi/', 'taxis'),
(6, '嗨', '嗨', '嗨', 'hi', 'やあ', 'hai1', 'haai1', 'ㄏㄞ', 'やあ', 'interjection', 4000, 'interjection', 'an informal greeting', '/haɪ/', NULL),
(7, '谢谢', '謝謝', '謝謝', 'thank you', 'ありがとう', 'xie4 xie5', 'ze6 ze6', 'ㄒㄧㄝˋ ㄒㄧㄝ˙', 'ありがとう', 'phrase', 8000, NULL, NULL, NULL, NULL),
(8, '感谢', '感謝', '感謝', 'thank', '感謝', 'gan3 xie4', 'gam2 ze6', 'ㄍㄢˇ ㄒㄧㄝˋ', 'かんしゃ', 'verb', 3500, 'verb; transitive', 'to tell someone you are grateful', '/θæŋk/', 'thanks; thanked; thanking'),
(9, '今天', '今日', '今天', 'today', '今日', 'jin1 tian1', 'gam1 jat6', 'ㄐㄧㄣ ㄊㄧㄢ', 'きょう', 'noun', 7000, 'noun; adverb', 'this day', '/təˈdeɪ/', NULL),
(10, '桥', '橋', '橋', 'bridge', '橋', 'qiao2', 'kiu4', 'ㄑㄧㄠˊ', 'はし', 'noun', 2500, 'noun; countable', 'a structure carrying a road over water', '/brɪdʒ/', 'bridges'),
(11, '筷子', '筷子', '筷子', 'chopsticks', '箸', 'kuai4 zi5', 'faai3 zi2', 'ㄎㄨㄞˋ ㄗ˙', 'はし', 'noun', 2400, 'noun; plural', 'a pair of sticks used for eating', '/ˈtʃɒpstɪks/', 'chopstick'),
(12, '端', '端', '端', 'end', '端', 'duan1', 'dyun1', 'ㄉㄨㄢ', 'はし', 'noun', 2000, 'noun; countable', 'the edge or last part of something', '/end/', 'ends'),
(13, '请问', '請問', '請問', 'excuse me', 'すみません', 'qing3 wen4', 'cing2 man6', 'ㄑㄧㄥˇ ㄨㄣˋ', 'すみません', 'phrase', 4500, NULL, NULL, NULL, NULL),
(14, '我', '我', '我', 'I', '私', 'wo3', 'ngo5', 'ㄨㄛˇ', 'わたし', 'pronoun', 9800, 'pronoun; subject', 'the person speaking', '/aɪ/', 'me; my; mine'),
(15, '好', '好', '好', 'good', '良い', 'hao3', 'hou2', 'ㄏㄠˇ', 'よい', 'adjective', 8500, 'adjective', 'of high quality', '/ɡʊd/', 'better; best'),
(16, '下午', '下晝', '下午', 'afternoon', '午後', 'xia4 wu3', 'haa6 zau3', 'ㄒㄧㄚˋ ㄨˇ', 'ごご', 'noun', 3000, 'noun', 'the time between noon and evening', '/ˌɑːftəˈnuːn/', 'afternoons'),
(17, '晚上', '夜晚', '晚上', 'evening', '夜', 'wan3 shang5', 'je6 maan5', 'ㄨㄢˇ ㄕㄤ˙', 'よる', 'noun', 3200, 'noun', 'the end of the day', '/ˈiːvnɪŋ/', 'evenings'),
(18, '日本', '日本', '日本', 'Japan', '日本', 'ri4 ben3', 'jat6 bun2', 'ㄖˋ ㄅㄣˇ', 'にほん', 'noun', 2800, 'proper noun', 'a country in East Asia', '/dʒəˈpæn/', NULL),
(19, '学习', '學習', '學習', 'learn', '学ぶ', 'xue2 xi2', 'hok6 zaap6', 'ㄒㄩㄝˊ ㄒㄧˊ', 'まなぶ', 'verb', 4200, 'verb', 'to get knowledge of something', '/lɜːn/', 'learns; learned; learning'),
(20, '再见', '再見', '再見', 'goodbye', 'さようなら', 'zai4 jian4', 'zoi3 gin3', 'ㄗㄞˋ ㄐㄧㄢˋ', 'さようなら', 'interjection', 5200, 'interjection', 'said when leaving', '/ɡʊdˈbaɪ/', NULL),
(21, '朋友', '朋友', '朋友', 'friend', '友達', 'peng2 you5', 'pang4 jau5', 'ㄆㄥˊ ㄧㄡ˙', 'ともだち', 'noun', 5500, 'noun; countable', 'a person you know well and like', '/frend/', 'friends'),
(22, '茶', '茶', '茶', 'tea', 'お茶', 'cha2', 'caa4', 'ㄔㄚˊ', 'おちゃ', 'noun', 3600, 'noun; uncountable', 'a drink made from leaves', '/tiː/', 'teas'),
(23, '水', '水', '水', 'water', '水', 'shui3', 'seoi2', 'ㄕㄨㄟˇ', 'みず', 'noun', 6500, 'noun; uncountable', 'the clear liquid that falls as rain', '/ˈwɔːtə/', NULL),
(24, '早上好', '早晨', '早安', 'good morning', 'おはよう', 'zao3 shang5 hao3', 'zou2 san4', 'ㄗㄠˇ ㄢ', 'おはよう', 'phrase', 4800, NULL, NULL, NULL, NULL),
(25, '中文', '中文', '中文', 'Chinese', '中国語', 'zhong1 wen2', 'zung1 man4', 'ㄓㄨㄥ ㄨㄣˊ', 'ちゅうごくご', 'noun', 3900, 'noun; adjective', 'the Chinese language', '/tʃaɪˈniːz/', NULL),
(26, '英语', '英語', '英語', 'English', '英語', 'ying1 yu3', 'jing1 jyu5', 'ㄧㄥ ㄩˇ', 'えいご', 'noun', 3800, 'noun; adjective', 'the English language', '/ˈɪŋɡlɪʃ/', NULL),
(27, '爱', '愛', '愛', 'love', '愛', 'ai4', 'oi3', 'ㄞˋ', 'あい', 'verb', 5000, 'verb; noun', 'a strong feeling of liking someone', '/lʌv/', 'loves; loved; loving'),
(28, '吃', '食', '吃', 'eat', '食べる', 'chi1', 'sik6', 'ㄔ', 'たべる', 'verb', 5100, 'verb', 'to put food in your mouth', '/iːt/', 'eats; ate; eaten'),
(29, '计程车', '計程車', '計程車', 'taxi', NULL, 'ji4 cheng2 che1', 'gai3 cing4 ce1', 'ㄐㄧˋ ㄔㄥˊ ㄔㄜ', NULL, 'noun', 1500, 'noun; countable', 'a car that takes passengers for a fare', '/ˈtæksi/', 'taxis'),
(30, '今日', '今日', '今日', 'today', NULL, 'jin1 ri4', 'gam1 jat6', 'ㄐㄧㄣ ㄖˋ', NULL, 'noun', 2000, 'noun; adverb', 'this day', '/təˈdeɪ/', NULL),
(31, '是', '是', '是', 'is', NULL, 'shi4', 'si6', 'ㄕˋ', NULL, 'verb', 9900, 'verb; linking', 'used to say what someone or something is', '/ɪz/', NULL),
(32, '日', '日', '日', 'sun', NULL, 'ri4', 'jat6', 'ㄖˋ', NULL, 'noun', 3000, 'noun', 'the star that gives the earth light', '/sʌn/', 'suns'),
(33, '大', '大', '大', 'big', NULL, 'da4', 'daai6', 'ㄉㄚˋ', NULL, 'adjective', 6000, 'adjective', 'large in size', '/bɪɡ/', 'bigger; biggest'),
(34, '中', '中', '中', 'middle', NULL, 'zhong1', 'zung1', 'ㄓㄨㄥ', NULL, 'noun', 5800, 'noun; adjective', 'the centre of something', '/ˈmɪdl/', 'middles'),
(35, '人', '人', '人', 'person', NULL, 'ren2', 'jan4', 'ㄖㄣˊ', NULL, 'noun', 7500, 'noun; countable', 'a human being', '/ˈpɜːsn/', 'people');

-- The package's own tables, derived from the rows: one entry per term and profile column.
CREATE TABLE entries(id INTEGER PRIMARY KEY, term TEXT NOT NULL UNIQUE, display TEXT NOT NULL);
INSERT INTO entries(term, display)
    SELECT term, term FROM (
        SELECT zh_hans AS term FROM vocabulary_rows UNION SELECT zh_hk FROM vocabulary_rows
        UNION SELECT zh_tw FROM vocabulary_rows UNION SELECT en FROM vocabulary_rows
        UNION SELECT ja FROM vocabulary_rows) WHERE term IS NOT NULL ORDER BY term;

CREATE TABLE memberships(entry_id INTEGER NOT NULL REFERENCES entries(id),
    profile_id TEXT NOT NULL REFERENCES profiles(id), frequency INTEGER,
    PRIMARY KEY(entry_id, profile_id));
INSERT OR IGNORE INTO memberships
    SELECT e.id, 'zh-Hans', max(v.frequency) FROM entries e JOIN vocabulary_rows v ON v.zh_hans = e.term GROUP BY e.id;
INSERT OR IGNORE INTO memberships
    SELECT e.id, 'zh-Hant-HK', max(v.frequency) FROM entries e JOIN vocabulary_rows v ON v.zh_hk = e.term GROUP BY e.id;
INSERT OR IGNORE INTO memberships
    SELECT e.id, 'zh-Hant-TW', max(v.frequency) FROM entries e JOIN vocabulary_rows v ON v.zh_tw = e.term GROUP BY e.id;
INSERT OR IGNORE INTO memberships
    SELECT e.id, 'en', max(v.frequency) FROM entries e JOIN vocabulary_rows v ON v.en = e.term GROUP BY e.id;
INSERT OR IGNORE INTO memberships
    SELECT e.id, 'ja', max(v.frequency) FROM entries e JOIN vocabulary_rows v ON v.ja = e.term GROUP BY e.id;

CREATE TABLE input_keys(entry_id INTEGER NOT NULL REFERENCES entries(id),
    profile_id TEXT NOT NULL REFERENCES profiles(id), scheme TEXT NOT NULL, reading TEXT NOT NULL,
    weight INTEGER NOT NULL);
INSERT INTO input_keys
    SELECT e.id, 'zh-Hans', 'pinyin', v.pinyin, v.frequency FROM entries e JOIN vocabulary_rows v ON v.zh_hans = e.term;
INSERT INTO input_keys
    SELECT e.id, 'en', 'latin', lower(v.en), v.frequency FROM entries e JOIN vocabulary_rows v ON v.en = e.term;
