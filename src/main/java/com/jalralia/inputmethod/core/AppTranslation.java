/*
 * Turns Chinese interface strings into English text, or hands them to JapaneseText when the
 * language tag is Japanese, through the single static method translate. Each request goes to
 * JapaneseText or ReleaseText first, and the built-in pair table EN is used only when ReleaseText
 * yields null and the language is not exactly zh. translate then tries an exact key. Failing that,
 * it splits the string at surrounding whitespace, two fixed wrappers, line breaks, spaced middle
 * dots, full-width colons or known prefix and suffix keys, translates each piece recursively and
 * joins the results. Text that matches nothing comes back unchanged.
 */
package com.jalralia.inputmethod.core;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Keeps no instance state: everything runs through the static translate method and the shared EN
 * table, which is sorted once when the class is initialized and only read afterwards.
 */
public final class AppTranslation {
    /**
     * Pairs of Chinese source text and English result: index 0 is the key matched against the
     * input and index 1 is the replacement. Some keys are listed more than once with different
     * English, for example 登录 first as Log in and later as Sign in. Entries with keys of equal
     * length keep their listed order through the sort, so the exact lookup returns the earlier
     * pair. Keys ending in a space also serve as prefixes in the last pass of translate. Keys
     * starting with two spaces or a full-width opening parenthesis, and the key 卡片, serve as
     * suffixes there.
     */
    private static final String[][] EN = {
        {"App界面跟随系统。键盘提示跟随母语。请分别选择输入语言和翻译语言。", "The app follows your system language. Keyboard hints follow your native language. Choose an input language and a translation language."},
        {"App界面跟随系统。键盘提示跟随母语。", "The app follows your system language. Keyboard hints follow your native language."},
        {"首次选择的两种语言永久解锁键盘和双向离线翻译。", "Your first two languages permanently unlock their keyboards and offline translation in both directions."},
        {"在已解锁的两种语言间切换，即可互换输入和翻译角色。", "Switch between the two unlocked languages to swap their input and translation roles."},
        {"已恢复首次选择的两种语言。", "Your original two languages have been restored."},
        {"母语（选填）", "Native language (optional)"},
        {"未选择（英文提示）", "Unselected (English hints)"},
        {"未解锁", "Locked"}, {"（未解锁）", " (Locked)"}, {"已解锁", "Unlocked"}, {"互换", "Swap sides"}, {"切换语言", "Switch language"},
        {"当前方案", "Current scheme"},
        {"请先打开同位素 App 选择输入和翻译语言。", "Open the Isotope app to choose your input and translation languages first."},
        {"打开设置", "Open settings"}, {"纵向候选列表", "Vertical candidates"},
        {"点这里，试试 nihao / coffee / hashi", "Tap here and try nihao / coffee / hashi"},
        {"输入时，候选字词与已解锁语言的可用译文同屏显示。", "Candidates and available translations for your unlocked languages appear together as you type."},
        {"一份词库收录简体中文、香港繁体、台湾繁体、英语和日语内容，按你选择的语言组合呈现。从熟悉的字词出发，也照顾不同地区的用字与表达习惯。", "The dictionary includes Simplified Chinese, Hong Kong and Taiwan Traditional Chinese, English, and Japanese. It shows entries for the two languages you select."},
        {"日语", "Japanese"}, {"日语12键滑动", "Japanese 12-key flick"}, {"日语罗马字", "Japanese romaji"}, {"日语读音", "Japanese reading"},
        {"内置 · 本机免费", "Bundled · free on this device"}, {"各输入语言分别记住键盘布局", "Remember each input language’s layout"},
        {"首次选定的两个语言词库可免费使用，本版另开放日语词库。其他语言的购买暂未开放。", "The first two selected language dictionaries are free, and Japanese is included in this version. Other languages are not yet available for purchase."},
        {"39,780条字词记录 · 简体／港繁／台繁／英语／日语", "39,780 vocabulary records · Simplified Chinese / Hong Kong Traditional / Taiwan Traditional / English / Japanese"},
        {"39,780条字词记录，陪你边打字、边认识另一种表达。",
         "39,780 vocabulary records to help you discover another way to express yourself as you type."},
        {"把每天打的字，变成你的语言积累", "Build your vocabulary through everyday typing"},
        {"从一句问候、一次点单，到出行和工作中的常用表达，Lite让学习从你本来就要说的话开始。打字时看看译词，遇到好奇的字词，点开下方译文继续了解，把一次次日常输入，变成与另一种语言的自然相遇。", "From a quick hello or a coffee order to travel and work conversations, Lite starts with the things you already want to say. Glance at translations as you type, then tap the translation beneath a word that catches your interest. Everyday messages become opportunities to meet another language."},
        {"39,780条字词记录 · 简体／港繁／台繁／英语", "39,780 vocabulary records · Simplified Chinese / Hong Kong Traditional / Taiwan Traditional / English"},
        {"字词与译文，一起看见", "See words and translations together"},
        {"在支持的中英对照输入中，候选字词与可用译文同屏呈现。聊天时、写消息时，都能顺手认识另一种表达，让熟悉与新鲜的字词在日常使用中反复遇见。", "For supported Chinese–English input pairs, candidates and available translations appear together. While chatting or writing a message, discover another way to say it and meet familiar and new words again through everyday use."},
        {"点开译词，把用法看得更清楚", "Tap a translation to explore the word"},
        {"点击候选下方的译文，可继续查看这条记录收录的读音、词性与语法、词形等资料。想多了解一点时，说明就在字词旁边。", "Tap the translation beneath a candidate to explore the pronunciations, parts of speech, grammar and word forms included for that entry. When you want to know more, the details are right beside the word."},
        {"简繁之间，照顾不同表达习惯", "Familiar words across Chinese varieties"},
        {"一份词库收录简体中文、香港繁体、台湾繁体和英语内容，按你选择的语言组合呈现。从熟悉的字词出发，也照顾不同地区的用字与表达习惯。", "One pack brings together Simplified Chinese, Hong Kong Traditional Chinese, Taiwan Traditional Chinese and English, presented for your selected language pair. Start with familiar words while exploring regional characters and expressions."},
        {"离线随身，也能加入你的常用表达", "Keep it offline. Make it your own."},
        {"Lite随应用内置，已收录内容可在本机离线使用。没找到想用的译词时，还能在用户词库自行添加，把你的常用表达留在身边。", "Lite is built into the app, with its included content available offline on your device. If a translation you need is missing, add it to your personal dictionary and keep the expressions you use close at hand."},
        {"先从你常用的语言组合开始，让下一次输入，多一次积累。", "Start with the language pair you use most, and let your next message add to what you know."},
        {"星轨漫游", "Stellar Companion"}, {"晴彩派对", "Colorful Company"},
        {"富士山", "Mount Fuji"}, {"樱花", "Sakura"},
        {"星轨漫游 · 永久免费", "Stellar Companion · Free forever"},
        {"晴彩派对 · 永久免费", "Colorful Company · Free forever"},
        {"永久免费", "Free forever"},
        {"内置皮肤可免费离线使用。", "Built-in skins are free and available offline."},
        {"当前皮肤 · 查看", "Current skin · Preview"},
        {"主输入语言：", "Primary input language: "},
        {"主输入语言和翻译语言不能相同", "Primary input and translation languages must be different"},
        {"ISOTOPE  /  同位素", "ISOTOPE"},
        {"目标：每个字/词翻译都随权威词典", "Our goal: every character and word translation follows authoritative dictionaries"},
        {"Lite词库包", "Lite Dictionary Pack"},
        {"Essential词库包", "Essential Dictionary Pack"},
        {"Standard词库包", "Standard Dictionary Pack"},
        {"Pro词库包", "Pro Dictionary Pack"},
        {"从日常输入开始积累：内置39,780行字词记录，支持简体、港繁、台繁和英语输入，可用译词与资料随词条展示。", "Build your vocabulary as you type: 39,780 bundled vocabulary records support Simplified Chinese, Hong Kong Traditional Chinese, Taiwan Traditional Chinese and English input. Available translations and reference details appear with each entry."},
        {"一份Lite，陪你在输入中反复遇见熟悉与新鲜的表达；可用译词与读音、释义资料随词条展示。", "Rediscover familiar words and meet new expressions with Lite. Available translations, pronunciations and definitions appear with each entry."},
        {"为日常交流与基础学习规划，期待让常用表达更丰富。", "Planned for everyday conversation and foundational learning, with a wider range of common expressions."},
        {"为更广泛的阅读与交流规划，期待连接更多生活与学习场景。", "Planned for broader reading and communication across more everyday and learning situations."},
        {"为深入阅读与多样表达规划，期待拓展更细致的语言积累。", "Planned for deeper reading and varied expression, helping you build a more detailed vocabulary."},
        {"本词库包Kemp先生还在加急翻译中，还请耐心等待。", "Mr. Kemp is working hard on this dictionary pack. Thank you for your patience."},
        {"添加字词翻译", "Add a word translation"}, {"自有词库管理", "Manage my dictionary"},
        {"自行添加的词库，会在输入翻译栏用黑色三角角标注明", "Your translations are marked with a small black triangle in the keyboard translation bar"},
        {"最多可保存10000条自有词条，仅保存在本机。", "Save up to 10,000 personal entries, stored only on this device."},
        {"已达10000条上限，可修改或删除现有词条后再添加。", "You have reached the 10,000-entry limit. You can update existing entries or delete one to add another."},
        {"自有词库导入、导出正在开发中。", "Personal dictionary import and export are in development."},
        {"自有词条：", "Personal entries: "}, {"自有词条", "Personal entries"},
        {"上一页", "Previous page"}, {"下一页", "Next page"}, {"登录", "Log in"}, {"注册", "Sign up"},
        {"条款", "Terms"}, {"隐私", "Privacy"},
        {"版本正在建设中，当前版本无需登录，免费使用！", "This version is under construction. Enjoy it for free, with no sign-in required!"},
        {"App备案号蜀ICP备2026069739号-2A", "App registration: 蜀ICP备2026069739号-2A"},

        {"App界面跟随系统；键盘提示跟随母语。输入和翻译语言分别选择。", "The app follows the system language; keyboard hints follow your native language. Choose input and translation languages separately."},
        {"母语控制键盘提示，可随时修改。首次选择的输入语言和翻译语言在本机免费，其他语言需要购买。", "Your native language controls keyboard hints and can be changed at any time. Your first input and translation languages are free on this device; other languages require purchase."},
        {"App界面跟随系统；键盘提示跟随母语。", "The app follows the system language; keyboard hints follow your native language."},
        {"分别选择母语、输入语言和翻译语言", "Choose native, input and translation languages separately"},
        {"母语只影响键盘提示，可随时更改。", "Your native language affects keyboard hints only and can be changed at any time."},
        {"首次选择的输入语言和翻译语言在本机免费；其他语言需购买，购买暂未开放。", "Your first input and translation languages are free on this device. Other languages require purchase, which is not yet available."},
        {"部分语言未包含在首次赠送中，已切换到本机拥有的语言。你可以在语言设置中查看。", "Some languages were not included in your initial selection. An owned language is now selected; review it in language settings."},
        {"知道了", "OK"}, {"当前语言组合暂不支持翻译", "Translation is not available for this language pair"},
        {"默认启用首次选择的输入语言和翻译语言，其他语言需要购买。", "Your first input and translation languages are enabled; other languages require purchase."},
        {"首次赠送 · 本机免费", "Included · Free on this device"},
        {"输入即翻译，打字即学习", "Translate as you type. Learn as you type."},
        {"每个单词都和词典核对", "Every word is checked against a dictionary"},
        {"用户词库", "Personal dictionary"}, {"翻译语言", "Translation language"}, {"跳过", "Skip"},
        {"隐私政策", "Privacy Policy"}, {"付费服务协议", "Paid Service Agreement"},
        {"请阅读《隐私政策》，了解个人信息处理规则。", "Please read our Privacy Policy to learn how your personal information is processed."},
        {"同意并继续", "Agree and continue"}, {"输入词条", "Enter a word or phrase"},
        {"输入译文", "Enter a translation"}, {"添加词条", "Add entry"}, {"删除词条", "Delete entry"}, {"删除", "Delete"},
        {"词条已保存", "Entry saved"}, {"还没有添加词条", "No entries yet"},
        {"请填写不同的语言和有效词条", "Choose different languages and enter a valid word and translation"},

        {"自行添加双语词条，译文上的黑色三角表示来自用户词库。仅保存在本机。", "Add your own bilingual entries. A small black triangle marks personal translations. Saved only on this device."},
        {"全部 Lite 词条开放匹配 · 包含基本字符与扩展译词", "All Lite entries available · Includes characters and additional translations"},
        {"Lite 词库全部免费开放。缺少的译词可在用户词库自行添加。", "The complete Lite vocabulary is free. Add missing translations to your personal dictionary."},
        {"本词库不含本词/句翻译", "This dictionary does not include a translation for this word or phrase"},
        {"如有需要自行添加。", "Add your own translation if needed."},
        {"提示", "Tip"}, {"点击输入框试用，输入时即可查看对应译词。", "Tap the field to try typing and see matching translations."},
        {"来源", "Source"}, {"核对状态", "Review status"}, {"已核对", "Checked"},
        {"输入语言", "Input language"}, {"译文语言", "Translation language"}, {"未核对", "Not checked"},
        {"中文读音", "Chinese reading"}, {"请选择", "Select a language"},
        {"欢迎使用同位素", "Welcome to Isotope"}, {"选择你的语言", "Choose your languages"},
        {"选择键盘布局", "Choose a layout"}, {"试试你的键盘", "Try your keyboard"},
        {"界面语言始终跟随系统。你可以分别选择输入与学习语言。", "The interface follows your system language. Choose your input and learning languages separately."},
        {"选择不同的母语和学习语言，之后也可以调整。", "Choose different native and learning languages. You can change them later."},
        {"预览使用实际键盘布局，稍后可以更换。", "Preview the actual keyboard layout. You can change it later."},
        {"启用后再切换为当前键盘。返回这里会自动更新状态。", "Enable Isotope, then select it as your current keyboard. Status updates when you return."},
        {"已选为当前键盘", "Selected as current keyboard"}, {"尚未选为当前键盘", "Not selected as current keyboard"},
        {"完成设置", "Finish setup"}, {"继续", "Continue"}, {"返回", "Back"},
        {"界面语言", "Interface language"},
        {"界面语言始终跟随系统。输入与学习语言单独选择。", "The interface follows your system language. Input and learning languages are separate."},
        {"管理键盘布局与皮肤", "Manage keyboard layouts and skins"},
        {"键盘布局", "Keyboard layout"}, {"布局", "Layout"}, {"查看键盘", "View keyboard"},
        {"键盘预览", "Keyboard preview"}, {"返回布局", "Back to layout"},
        {"已展开", "Expanded"}, {"已收起", "Collapsed"},
        {"选择语言、预览布局，然后应用。", "Choose a language, preview a layout, then apply it."},
        {"预览语言", "Preview language"}, {"使用此布局", "Use this layout"}, {"该语言尚未开放购买", "Purchasing is not available for this language"},
        {"皮肤", "Skins"}, {"使用", "Use"}, {"夜间皮肤", "Night skin available"},
        {"下载管理", "Downloads"}, {"内置资源已就绪，无下载任务。", "Built-in resources are ready. No downloads in progress."},
        {"内置基础皮肤可离线使用。在线皮肤尚未发布。", "The built-in Basic skin works offline. Online skins are not available yet."},
        {"查看皮肤", "View skin"}, {"同位素·基础", "Isotope Basic"},
        {"先预览，再应用。仅改变键盘外观。", "Preview, then apply. Changes only the keyboard appearance."},
        {"应用皮肤", "Apply skin"}, {"返回皮肤列表", "Back to skins"},
        {"未启用对应词包、无译词权益或词条待核", "Required language profiles or translation access are unavailable, or the entry is awaiting review"},
        {"已开放全部已接入键盘的测试授权。Lite内置免费，不能停用或卸载；可分别管理语言启用状态。原赠送与购买记录保留。", "Testing access is available for all integrated keyboards. Built-in Lite is free and cannot be disabled or removed. Manage each language separately. Your gifts and purchases are retained."},
        {"译词", "Translation"}, {"词形", "Word forms"}, {"资料", "Information"},
        {"：", ": "}, {"横向候选列表", "Horizontal candidate list"}, {"词语 ", "Word "},
        {"（测试开放）", " (available for testing)"}, {"拼音", "Pinyin"},
        {"本机测试登录", "Local test sign-in"}, {"测试已登录", "Test signed in"},
        {"退出测试账号", "Sign out of test account"}, {"登录测试账号", "Sign in to test account"},
        {"测试账号", "Test account"}, {"测试密码", "Test password"},
        {"仅限本次手机测试包；正式构建不提供此账号。", "Available only in this test build. The production build does not include this account."},
        {"已开放全部已接入键盘的测试授权。Lite词库免费，安装与启停由你管理；原赠送与购买记录不变。", "Testing access is available for all integrated keyboards. Lite is free. Your original gifts and purchases are retained."},
        {"账号或密码不正确", "Incorrect account or password"},
        {"输入与候选记忆仅保存在本机；密码和禁止学习的输入框不记录。可在首页清除选词记忆，或长按候选置顶、忘记。", "Typing and candidate history stay on this device. Passwords and fields that disallow learning are excluded. Clear history on Home, or hold a candidate to pin or forget it."},
        {"词义、读音和词形来自随包开放词典，尚待人工核验；缺少的资料会明确标示，不提供整句翻译。", "Definitions, pronunciations and forms come from bundled open dictionaries and await human review. Missing details are marked. Full-sentence translation is unavailable."},
        {"中文", "Chinese"}, {"已锁定", "Locked"}, {"已启用", "Enabled"},
        {"繁體中文（香港）", "Traditional Chinese (Hong Kong)"}, {"繁體中文（台灣）", "Traditional Chinese (Taiwan)"},
        {"母语决定键盘输入界面的提示、工具和菜单语言；APP界面语言单独设置，默认跟随系统。", "Your native language controls keyboard hints, tools and menus. The App language is set separately and follows your system by default."},
        {"九键默认全宽，单手布局在“键盘”页设置。", "The 9-key layout uses the full width by default. Change one-handed layout on the Keyboards page."},
        {"全拼 nihao → 你好\n中文九键 64426 → 你好；英文九键 263333 → coffee\n工具栏可切布局、选表情与皮肤、收起键盘。", "Pinyin: type nihao for 你好.\nChinese T9: 64426 → 你好. English T9: 263333 → coffee.\nUse the toolbar to change layouts, open emoji or skins, and hide the keyboard."},
        {"首次赠送母语与首个译文语言权益；免费英文输入另行提供。", "Your first native and translation keyboards are included. Free English typing is also available."},
        {"其他语言的商品与价格尚未确定。", "Additional keyboard products and prices are not yet available."},
        {"全拼 · 九键 / 26键\n中文九键与26键", "Full Pinyin\nT9 and QWERTY layouts"},
        {"英语26键与 T9 九键\n英文输入与译词权益分别管理", "QWERTY and T9 layouts\nEnglish typing and translation access are managed separately."},
        {"Lite译词免费 · 键盘权益单独管理", "Free Lite translations · Keyboard access managed separately"},
        {"测试开放", "Available for testing"}, {"26键", "26 keys"}, {"9键", "9 keys"}, {"数字", "Numbers"},
        {"词条释义（尚未对应当前译词）", "Dictionary senses (not yet aligned with this translation)"},
        {"当前译词的义项关联待核；以下为英文词条资料。", "The translation sense is awaiting alignment. English dictionary information follows."},
        {"当前词包未提供此译词的匹配释义", "A matched definition is not yet available for this translation"},
        {"词条词性（未对应当前译词）", "Dictionary parts of speech (not yet aligned with this translation)"},
        {"英", "UK"}, {"美", "US"}, {"IPA（地区未标注）", "IPA (region unspecified)"}, {"复数", "plural"},
        {"过去式", "past tense"}, {"过去分词", "past participle"}, {"现在分词", "present participle"},
        {"第三人称单数", "third-person singular"}, {"比较级", "comparative"}, {"最高级", "superlative"}, {"翻译", "Translate to "},
        {"简体中文（中国）", "Simplified Chinese (China)"}, {"点击停止", "Tap to disable"}, {"点击启用", "Tap to enable"},
        {"还在翻译中，请敬请等待", "Translation is in progress. Please wait."},
        {"Lite为内置基础词库，保持可用；可分别管理语言启用状态。", "Lite is the built-in base dictionary. Manage each language separately."},
        {"正在使用", "Using "}, {"输入 · 翻译", " input · Translate to "}, {"中文词条", "Chinese headword"},
        {"英文读音", "English pronunciation"}, {"当前义项", "Current sense"},
        {"当前词包未提供该义项的词性与语法资料", "Part of speech and grammar are not supplied for this sense"},
        {"当前词包未提供英／美音标资料", "British and American phonetics are not supplied"},
        {"当前词包未提供读音资料", "Pronunciation is not supplied"},
        {"当前词包未提供该义项的词形资料", "Word forms are not supplied for this sense"},
        {"当前词包未提供", "Not supplied in this dictionary"},
        {"语言词库未启用", "Language profile disabled"}, {"目标读音", "Target pronunciation"},
        {"暂无已核实的英语音标资料", "Verified English phonetics are not available"},
        {"Lite · 免费 · ", "Lite · Free · "}, {"随包提供", "Bundled"},
        {"一个多语言包 · 每地区12,000主输入词 · 基本字符另含", "One multilingual package · 12,000 input words per profile · basic characters included separately"},
        {"默认启用母语与学习语言，其余按需启用。键盘与布局权益独立保留。", "Your native and learning profiles are enabled by default. Enable others as needed. Keyboard and layout access is managed separately."},
        {"词包已启用", "Package enabled"}, {"词包已停用", "Package disabled"}, {"本地文件已卸载", "Local file removed"},
        {"可从内置资源安装", "Available from bundled resources"},
        {"启用词包", "Enable package"}, {"停用词包", "Disable package"}, {"从内置资源安装", "Install from bundled resources"},
        {"未启用", "Disabled"},
        {"Essential、Standard、Pro：每档一个多语言付费下载包，词条归属互斥、逐档扩充。当前均未制作，价格与商品条件未配置。", "Essential, Standard and Pro: one multilingual paid package per tier, with incremental input inventories. These tiers are not produced; pricing and commercial terms are not configured."},
        {"购买、网络下载、商店恢复和在线更新尚未接通。本页安装操作使用内置资源。", "Purchases, network downloads, store restoration and online updates are not connected. Installation here uses bundled resources."},
        {"香港可选速成、仓颉五代、粤拼或普通话拼音；台湾可选大千注音或普通话拼音。键盘工具栏的“方案”也可切换。", "Hong Kong offers Quick, Cangjie 5, Jyutping and Mandarin Pinyin; Taiwan offers standard Zhuyin and Mandarin Pinyin. Use Method on the keyboard toolbar to switch."},
        {"地区输入方案使用专用键位；切换普通话或英文时可选择九键或26键。", "Regional methods use dedicated layouts. You can choose 9 or 26 keys for Mandarin and English."},
        {"速成 · 仓颉五代 · 粤拼\n普通话拼音", "Quick · Cangjie 5 · Jyutping\nMandarin Pinyin"},
        {"大千注音 · 普通话拼音", "Standard Zhuyin · Mandarin Pinyin"}, {"切换地区输入方案", "Switch regional input method"},
        {"地区输入方案", "Regional input method"}, {"当前方案", "Current method"},
        {"仓颉五代", "Cangjie 5"}, {"速成", "Quick"}, {"粤拼", "Jyutping"}, {"大千注音", "Standard Zhuyin"},
        {"普通话拼音", "Mandarin Pinyin"}, {"方案", "Method"}, {"使用中", "Active"},
        {"首次赠送母语地区键盘、英文键盘及首个学习语言键盘，其他键盘开放后按购买解锁。", "Your native regional keyboard, English keyboard and first learning keyboard are included. Other keyboards require purchase when available."},
        {"繁体中文（香港）键盘", "Traditional Chinese (Hong Kong) keyboard"},
        {"繁体中文（台湾）键盘", "Traditional Chinese (Taiwan) keyboard"}, {"恢复未完成输入", "Restore unfinished input"},
        {"恢复完整输入，可先选中旧拼音以替换", "Restore full input; select old pinyin first to replace it"},
        {"请先切换到中文九键并完成当前输入", "Switch to Chinese nine-key and finish the current input first"},
        {"请先选择拼音或继续输入", "Choose a reading or continue typing first"},
        {"已启动汉英词典", "Chinese–English dictionary enabled"}, {"已启动英汉词典", "English–Chinese dictionary enabled"},
        {"繁体中文（香港）输入", "Traditional Chinese (Hong Kong) input"},
        {"繁体中文（台湾）输入", "Traditional Chinese (Taiwan) input"},
        {"中文输入", "Chinese input"}, {"英语输入", "English input"},
        {"表情", "Faces"}, {"人物", "People"}, {"手势", "Gestures"}, {"交通和地图", "Travel and places"},
        {"星座", "Zodiac"}, {"时钟", "Clocks"}, {"食物器皿", "Food and utensils"}, {"水果", "Fruit"},
        {"动物", "Animals"}, {"植物", "Plants"}, {"天气", "Weather"}, {"心形", "Hearts"},
        {"运动", "Sports"}, {"衣物", "Clothing"}, {"性别", "Gender"}, {"印刷符号", "Typographic symbols"},
        {"其他符号", "Other symbols"}, {"其他符号2", "Other symbols 2"}, {"常用", "Frequently used"},
        {"高兴", "Happy"}, {"卖萌", "Cute"}, {"震惊", "Surprised"}, {"生气", "Angry"},
        {"无奈", "Helpless"}, {"晕", "Dizzy"}, {"道歉", "Apology"}, {"害羞", "Shy"},
        {"哭", "Cry"}, {"么么哒", "Kisses"}, {"睡觉", "Sleep"}, {"再见", "Goodbye"},
        {"傲娇", "Haughty"}, {"吃货", "Food lover"}, {"得意", "Proud"}, {"害怕", "Afraid"},
        {"囧", "Embarrassed"}, {"赞", "Praise"}, {"难过", "Sad"}, {"搞怪", "Silly"}, {"其他", "Other"},
        {"标点符号", "Punctuation"}, {"音乐符号", "Music symbols"}, {"数学符号", "Math symbols"},
        {"数字符号", "Number symbols"}, {"箭头符号", "Arrows"}, {"货币符号", "Currency"},
        {"上标下标", "Superscripts and subscripts"}, {"图形符号", "Shapes"},
        {"配置", "Set up"}, {"换行", "Enter"}, {"搜索", "Find"}, {"发送", "Send"}, {"完成", "Done"}, {"前往", "Go"},
        {"下一项", "Next"}, {"未收录", "Not available"}, {"组字编码", "Composing code"},
        {"展开候选", "Expand candidates"}, {"上一页候选", "Previous candidates"}, {"下一页候选", "Next candidates"},
        {"隐私输入 · 学习信息已隐藏", "Private input · Learning information hidden"},
        {"数字与符号输入", "Numbers and symbols"}, {"同位素输入法 · ", "Isotope Keyboard · "},
        {"输入", "Input"}, {" · 拼音 ", " · Pinyin "}, {"隐私输入", "Private input"},
        {"母语 ", "Native "}, {" · 学习 ", " · Learning "}, {"正在准备候选", "Preparing candidates"},
        {"暂未收录", "Not available"}, {"学习信息已隐藏", "Learning information hidden"},
        {"数字、符号不查词", "Numbers and symbols are not looked up"}, {"已启动", "Enabled"},
        {"汉英", "Chinese–English"}, {"英汉", "English–Chinese"}, {"词典", "Dictionary"},
        {"回车可保留原始编码", "Press Enter to keep the original code"},
        {"置顶这个词", "Pin this word"}, {"忘记这个词", "Forget this word"},
        {"上屏 ", "Commit "}, {"学习 ", "Learning "},
        {"切换键盘布局", "Switch keyboard layout"},
        {"切换输入键盘", "Switch input keyboard"}, {"当前", "Current "}, {"键，点按切换", " keys; tap to switch"},
        {"表情与颜文字", "Emoji and emoticons"}, {"设置", "Settings"}, {"收起键盘", "Hide keyboard"},
        {"简体中文", "Simplified Chinese"}, {"英文", "English"},
        {"（使用中）", " (active)"}, {"（已拥有）", " (owned)"},
        {"（需购买，尚未开放）", " (purchase required; not available yet)"},
        {"删除", "Delete"}, {"中／英", "Chinese / English"}, {"中/英", "Chinese / English"},
        {"分词", "Split"}, {"空格", "Space"},
        {"邮箱与网址使用英文原样输入", "Email and web addresses use English input"}, {"锁定大写", "Caps lock"},
        {"单次大写", "Shift"}, {"小写", "Lowercase"}, {"左右滑动移动光标；中文长按分词", "Swipe left or right to move the cursor; long-press to separate Chinese syllables"},
        {"点按数字，长按符号", "Tap a number, hold for a symbol"}, {"长按输入 ", "Hold to enter "},
        {"收起候选", "Collapse candidates"}, {"‹ 返回键盘", "‹ Back to keyboard"}, {"返回键盘", "Back to keyboard"},
        {"输入界面皮肤", "Keyboard skins"}, {"符号", "Symbols"}, {"1 标点", "1 Punctuation"}, {"标点", "Punct."},
        {"重输", "Reset"}, {"上一页展开候选", "Previous expanded candidates"}, {"候选 ", "Candidate "},
        {"下一页展开候选", "Next expanded candidates"}, {"展开候选列表", "Expanded candidate list"},
        {"暂未收录，可收起后继续输入", "No entries; collapse to continue typing"},
        {"符", "Symbols"}, {"筛选拼音 ", "Filter Pinyin "}, {"，已选", ", selected"},
        {"Emoji 表情", "Emoji"}, {"表情分类", "Emoji categories"}, {"颜文字", "Emoticons"}, {"颜文字分类", "Emoticon categories"},
        {"‹ 键盘", "‹ Keyboard"}, {"表情 ", "Emoji "}, {"分类 ", "Category "},
        {"ISOTOPE  /  同位素", "ISOTOPE / Isotope Keyboard"}, {"该语言尚未拥有，购买暂未开放", "This keyboard is not owned; purchasing is not available yet"},
        {"首次赠送的键盘会保留；其他键盘需要购买，购买功能尚未开放。", "Your initially included keyboards remain available. Other keyboards require purchase, which is not available yet."},
        {"港台输入码表来源与许可", "Regional input data sources and licenses"},
        {"仓颉五代与速成：RIME 倉頡輸入法方案集成；朱邦復及贡献者 · MIT\nhttps://github.com/cangjie-system/rime-cangjie-integrated\n速成由五代首尾码生成，并应用香港字形转换与排序。\n\n粤拼：粵語計算語言學基礎建設組 CanCLID · CC BY 4.0\nhttps://github.com/rime/rime-cantonese\nhttps://creativecommons.org/licenses/by/4.0/\n已建立省调索引、排序及部分译词匹配；未使用该项目另以 ODbL 发布的 maps。\n\n注音：由本项目中文拼音词库和 mapull/chinese-dictionary 声调转换生成；MIT。\n完整许可证、来源和修改说明随应用打包。",
         "Cangjie 5 and Quick: RIME Cangjie Integrated; Chu Bong-Foo and contributors · MIT\nhttps://github.com/cangjie-system/rime-cangjie-integrated\nQuick codes use the first and last Cangjie keys; Hong Kong variants and ranking were added.\n\nJyutping: Cantonese Computational Linguistics Infrastructure CanCLID · CC BY 4.0\nhttps://github.com/rime/rime-cantonese\nhttps://creativecommons.org/licenses/by/4.0/\nModified for optional tones, ranking and partial translation matching. The separately ODbL-licensed maps are excluded.\n\nZhuyin: generated from this project's Mandarin Pinyin entries and tone data from mapull/chinese-dictionary · MIT.\nFull licenses, attribution and changes are included with the app."},
        {"仅在本机保存语言、键盘偏好、确认上屏的用户词、使用次数和词对统计；不保存未确认草稿或完整输入记录，不上传。密码及禁止个性化学习字段不参与输入记忆。可在首页清除全部输入记忆，也可长按候选置顶或忘记该词。\n\n英文新增词表用于输入、补全和可选拼写建议，学习资料仍单独建设；未收录译词或词性时明确标示，不提供整句机器翻译。\n\nAndroid ",
         "Language settings, keyboard preferences, confirmed user words, selection counts and word pairs stay on this device. Unconfirmed drafts and full typing history are not saved or uploaded. Password and no-personalization fields are excluded. Clear history here or long-press a candidate to pin or forget it.\n\nThe English word list supports typing, completion and optional spelling suggestions; learning content is developed separately. Missing translations or parts of speech are marked, and full-sentence machine translation is not provided.\n\nAndroid "},
        {" 开发预览", " development preview"},
        {" 个汉字\n拼音、部首与释义", " characters\nPinyin, radicals and definitions"},
        {"栏 · lán\n部首：木", "栏 · lán\nRadical: 木"},
        {"apple\n示例词 · 内容待建", "apple\nExample · Content pending"},
        {"樱花 ↔ 桜\n分类示例", "樱花 ↔ 桜\nCategory example"},
        {"当前中文输入基础词组 ", "The keyboard includes "},
        {" 条随键盘免费使用。下列主题书籍为规划示例，尚未成为独立输入词库。",
         " basic Chinese phrases for free. The topic books below are planned examples, not independent input dictionaries."},
        {"汉语·互联网", "Chinese · Internet"}, {"浏览器 · 云计算", "Browser · Cloud computing"},
        {"汉语·医学", "Chinese · Medicine"}, {"诊断 · 免疫", "Diagnosis · Immunity"},
        {"医学", "Medicine"}, {"法律", "Law"}, {"金融与会计", "Finance and accounting"},
        {"计算机与人工智能", "Computing and AI"}, {"工程与制造", "Engineering and manufacturing"},
        {"国际贸易", "International trade"}, {"旅游与酒店", "Travel and hospitality"},
        {"物流与供应链", "Logistics and supply chain"}, {"学术与科研", "Academia and research"},
        {"diagnosis · 诊断", "diagnosis · 诊断"}, {"contract · 合同", "contract · 合同"},
        {"revenue · 收入", "revenue · 收入"}, {"algorithm · 算法", "algorithm · 算法"},
        {"tolerance · 公差", "tolerance · 公差"}, {"tariff · 关税", "tariff · 关税"},
        {"reservation · 预订", "reservation · 预订"}, {"inventory · 库存", "inventory · 库存"},
        {"hypothesis · 假设", "hypothesis · 假设"}, {"英语·", "English · "},
        {"当前使用随键盘附赠的中文基础候选与汉英/英汉学习资料。规划书籍尚未参与输入候选；购买后的查询、候选引用规则将在资料上架时说明。",
         "Basic Chinese candidates and Chinese–English learning content are included. Planned books do not yet supply input candidates; search and candidate rules will be explained when released."},
        {"中文词组与字词频率：", "Chinese phrases and frequency: "},
        {"拼音生成：", "Pinyin generation: "}, {"汉字数据：", "Chinese character data: "},
        {"英文输入词表：", "English input word list: "},
        {"英文输入词表仅用于补全和拼写建议，不附带译文或词性。",
         "The English list is only for completion and spelling suggestions; it contains no translations or parts of speech."},
        {"英文词频：", "English word frequency: "},
        {"词频仅用于已有输入词的排序，已规范大小写和撇号、筛选已有词及合并重复项。影视对话计数不代表所有日常场景。",
         "Frequency ranks existing input words; case and apostrophes were normalized, known words selected, and duplicates merged. Film and TV counts do not represent every everyday setting."},
        {"独立词频数据、署名与完整许可证随应用打包。现有释义及学习资料待审校；规划卡片不代表完整词库或已取得内容授权。",
         "Frequency data, attribution and full licences are bundled with the app. Definitions and learning materials await review; planned cards do not imply a complete or licensed dictionary."},
        {"汉英 / 英汉 · 本地学习资料", "Chinese–English / English–Chinese · Local learning materials"},
        {"用母语打字，让外语学习躲不开。", "Type in your native language and learn another along the way."},
        {"语言与学习", "Languages and learning"},
        {"用熟悉的语言输入，随时查看另一语言", "Type in a familiar language and see another"},
        {"母语  ", "Native language  "}, {"  · 已锁定", "  · Locked"},
        {"学习语言  ", "Learning language  "}, {"  · 译词始终开启", "  · Translations always on"},
        {"当前输入语言", "Input language"}, {"当前语言键盘布局", "Current keyboard layout"},
        {"中文输入方案", "Chinese input method"}, {"9 键（中文使用全拼）", "9 keys (full Pinyin for Chinese)"},
        {"26 键", "26 keys"}, {"输入偏好", "Input preferences"},
        {"中文和英文分别记住键盘布局", "Remember layouts separately for Chinese and English"},
        {"启用系统键盘", "Enable the system keyboard"}, {"两步开始使用", "Two steps to get started"},
        {"1. 在系统设置启用同位素", "1. Enable Isotope Keyboard in system settings"},
        {"2. 切换为同位素", "2. Switch to Isotope Keyboard"},
        {"输入练习", "Typing practice"}, {"点下面试一试", "Try it below"},
        {"点这里，试试 nihao / coffee", "Tap here and try nihao / coffee"},
        {"本地输入，离线学习", "Local typing, offline learning"},
        {"语言和输入习惯仅保存在本机", "Language and typing preferences stay on this device"},
        {"清除选词记忆", "Clear selection history"},
        {"清除本机保存的选词次数、用户词、置顶和相邻词对，恢复默认候选顺序？",
         "Clear local selection counts, user words, pinned words and word pairs and restore the default candidate order?"},
        {"选词记忆已清除", "Selection history cleared"}, {"清除", "Clear"},
        {"取消", "Cancel"}, {"功能还在搭建中", "This feature is being built"},
        {"社区", "Community"}, {"词典库", "Dictionaries"}, {"首页", "Home"},
        {"键盘", "Keyboards"}, {"用户", "Account"}, {"让每一次输入更顺手", "Make every keystroke easier"},
        {"问题反馈", "Feedback"}, {"告诉我们遇到的问题", "Tell us about a problem"},
        {"反馈类型", "Feedback type"}, {"使用问题", "Usage issue"}, {"词库建议", "Dictionary suggestion"},
        {"界面与交互", "Interface and interaction"}, {"其他建议", "Other suggestions"},
        {"问题描述", "Problem description"}, {"使用场景、操作步骤和期望效果", "Context, steps and expected result"},
        {"请描述使用场景、操作步骤和期望效果", "Describe the context, steps and expected result"},
        {"联系与回复", "Contact and replies"}, {"联系方式选填", "Contact information is optional"},
        {"联系方式（选填）", "Contact information (optional)"}, {"联系方式", "Contact information"},
        {"提交说明", "Submission"}, {"当前以问题反馈为主", "Report a problem"},
        {"反馈服务正在搭建，本页暂不发送或保存内容。", "Feedback service is under construction; this page does not send or save content yet."},
        {"发送反馈", "Send feedback"}, {"欢迎来到同位素", "Welcome to Isotope"},
        {"请输入账号", "Enter account"}, {"请输入密码", "Enter password"}, {"账号", "Account"},
        {"密码", "Password"}, {"登录", "Sign in"}, {"注册账号", "Create account"}, {"忘记密码", "Forgot password"},
        {"账号服务正在搭建，当前无需登录即可使用键盘。", "Account service is under construction. You can use the keyboard without signing in."},
        {"中文参考字典", "Chinese reference dictionary"}, {"中文母语字典", "Native Chinese dictionary"},
        {"英文字典", "English dictionary"}, {"汉英学习词典", "Chinese–English learning dictionary"},
        {"汉日字词典", "Chinese–Japanese dictionary"}, {"我的书架", "My bookshelf"},
        {"字典查母语，词典学外语，词汇按主题扩展。", "Look up your native language, learn another language, and explore topics."},
        {"字典库", "Reference dictionaries"}, {"母语查询参考 · 首次免费附赠", "Native-language reference · Free on first setup"},
        {"中文 · ", "Chinese · "}, {"英语 · ", "English · "}, {"母语参考", "Native reference"},
        {"查询参考", "Reference"}, {"定位调研中", "Under research"}, {"首次选择后赠送", "Included after first setup"},
        {"首次赠送 · 免费", "Initially included · Free"}, {"随键盘附赠 · 免费", "Included with keyboard · Free"},
        {"单语释义、覆盖范围与来源许可尚待确认。", "Definitions, coverage and content licensing are still being researched."},
        {"待调研 · 未拥有", "Research pending · Not owned"}, {"尚未开放", "Not available yet"},
        {"规划中 · 免费赠送", "Planned · Free"}, {"规划中 · 未拥有", "Planned · Not owned"},
        {"跨语言学习 · 首次选择英语后赠送汉英学习词典", "Language learning · Chinese–English dictionary included with English"},
        {"跨语言学习 · 首次赠送汉英学习词典", "Language learning · Chinese–English dictionary included"},
        {"跨语言学习 · 保留已有中英双向学习资料", "Language learning · Existing bilingual resources retained"},
        {"汉英 / 英汉", "Chinese–English / English–Chinese"},
        {" 条双语种子\n", " bilingual seed entries\n"},
        {" 份学习档案 · 待审", " learning profiles · Pending review"},
        {"咖啡 ↔ coffee\n词形、用法与例句", "咖啡 ↔ coffee\nForms, usage and examples"},
        {"中文 → 日语", "Chinese → Japanese"}, {"后续学习日语使用；词条、许可和质量待确认。",
                                          "For future Japanese learning; entries, licensing and quality are pending."},
        {"词汇库", "Vocabulary"},
        {"母语词汇免费赠送及更新；外语专业主题包单独购买", "Native vocabulary is free; specialist foreign-language packs are purchased separately."},
        {"母语主题资料，免费赠送和免费更新；内容待建。", "Native-language topics are free; content is being prepared."},
        {"按主题学习与查询，词条与内容授权待确认。", "Learn and search by topic; content and licensing are pending."},
        {"主题资料", "Topic materials"}, {"母语主题", "Native topic"}, {"专业主题", "Specialist topic"},
        {"主题示例", "Topic example"}, {"选择语言后确定", "Determined after language selection"},
        {"示例价 ¥10 / 本", "Example price ¥10 per book"}, {"词库与输入引用", "Dictionary sources and input"},
        {"查询和输入候选分别标明范围", "Search and input candidate coverage"}, {"词库来源与许可", "Dictionary sources and licences"},
        {"知道了", "OK"}, {"返回书架", "Back to bookshelf"}, {"中文查询参考", "Chinese reference"},
        {"本地查询 · 数据待审校", "Local search · Data pending review"},
        {"输入汉字或拼音，如 栏 / lan", "Enter Chinese characters or Pinyin, e.g. 栏 / lan"},
        {"输入英文或中文释义，如 coffee / 咖啡", "Enter English or Chinese, e.g. coffee / 咖啡"},
        {"查询词典", "Search dictionary"}, {"请输入查询内容", "Enter a search term"},
        {"暂未收录该词条", "No entry found"}, {"已显示前60条，请缩小查询范围。", "Showing the first 60 results; narrow your search."},
        {"查询", "Search"}, {"语言键盘与输入界面外观", "Language keyboards and appearance"},
        {"语言键盘", "Language keyboards"},
        {"首次赠送母语与首个学习语言键盘，其他语言开放后按购买解锁。", "Your native and first learning keyboards are included; other keyboards require purchase when available."},
        {"每种语言键盘基准价 US$1.00 / 个；上架后按所在地区商店显示当地价格。", "Reference price: US$1.00 per language keyboard. Local store prices apply when available."},
        {"中文键盘", "Chinese keyboard"}, {"英文键盘", "English keyboard"}, {"日文键盘", "Japanese keyboard"}, {"德文键盘", "German keyboard"},
        {"可在首页设置", "Configure on Home"}, {"假名输入尚未开放，开放后购买解锁。", "Kana input is unavailable; purchase unlocks it when released."},
        {"更多学习语言规划，开放后购买解锁。", "More languages are planned; purchase unlocks them when released."},
        {"锁定 · 未开放", "Locked · Unavailable"}, {"基准价 US$1.00 / 个", "Reference price US$1.00 each"}, {"规划示例", "Planned example"},
        {"输入手感", "Typing feel"}, {"按需调整，默认跟随系统触感", "Adjust as needed; haptics follow system by default"},
        {"键盘高度", "Keyboard height"}, {"紧凑", "Compact"}, {"标准", "Standard"}, {"加高", "Tall"},
        {"按键与候选字号", "Key and candidate text size"}, {"大字", "Large"},
        {"按键触感", "Key haptics"}, {"跟随系统", "Follow system"}, {"关闭", "Off"}, {"键盘皮肤", "Keyboard skins"},
        {"仅用于输入界面 · 皮肤会适配系统浅色和深色", "Input interface only · Skins adapt to system light and dark modes"},
        {"APP 后台自动跟随手机系统外观。", "The app follows the system appearance."}, {"九键单手布局", "One-handed 9-key layout"},
        {"默认全宽，26键始终全宽", "Full width by default; 26 keys always use full width"}, {"全宽", "Full width"}, {"左手", "Left"}, {"右手", "Right"},
        {"单手布局在这里调整，输入界面工具栏保持简洁。", "Adjust one-handed layout here."}, {"冰白钴蓝", "Ice and cobalt"}, {"清晰明快", "Clear and bright"},
        {"雾青", "Misty jade"}, {"柔和自然", "Soft and natural"}, {"暖杏", "Warm apricot"}, {"温暖轻盈", "Warm and light"},
        {"机械皮肤尚未开放", "Mechanical skin is unavailable"}, {"机械", "Mechanical"}, {"敬请期待", "Coming soon"},
        {"皮肤卡片", "skin card"}, {"未开放 · 预览规划", "Unavailable · Preview"}, {"使用中 · 免费", "In use · Free"},
        {"免费 · ", "Free · "}, {"已应用", "Applied"}, {"应用皮肤", "Apply skin"}, {"应用", "Apply "},
        {"皮肤", " skin"}, {"繁体中文（香港）", "Traditional Chinese (Hong Kong)"},
        {"繁体中文（台湾）", "Traditional Chinese (Taiwan)"}, {"中文", "Chinese"}, {"英语", "English"},
        {"母语", "Native language"}, {"学习语言", "Learning language"}, {"日语（未开放）", "Japanese (unavailable)"}, {"德语（未开放）", "German (unavailable)"}, {"法语（未开放）", "French (unavailable)"},
        {"中文（旧版已配置）", "Chinese (legacy configuration)"}, {"英语（与母语相同）", "English (same as native language)"}, {"学习语言不能与母语相同", "Learning language must differ from native language"},
        {"该语言尚未开放；开放后需购买对应语言键盘", "This language is unavailable; its keyboard requires purchase when released"},
        {"APP语言", "App language"}, {"默认跟随系统，可随时更换", "Follows the system by default; change it anytime"},
        {"简体中文", "Simplified Chinese"},
        {"我的书架", "My bookshelf"}, {"母语词典与首次选择的学习语言词典随语言赠送。", "Your native and first learning language dictionaries are included."}, {"简体中文词典", "Simplified Chinese dictionary"},
        {"英汉双语词典（CC-CEDICT）", "Chinese–English dictionary (CC-CEDICT)"}, {"CC-CEDICT 中英释义，未人工审校", "CC-CEDICT definitions, not individually reviewed"}, {"CC-CEDICT 输入译词，未逐条审校", "CC-CEDICT input translations, not individually reviewed"}, {"为输入翻译提供词语数据", "Word data for input translations"},
        {"繁体中文词典", "Traditional Chinese dictionary"}, {"专业词典", "Specialist dictionaries"}, {"后续开放购买", "Purchase coming later"}, {"英文医学专业词典", "English medical dictionary"},
        {"专业词典内容与购买服务尚未上线。", "Content and purchasing are not yet available."}, {"已赠送", "Included"}, {"未拥有", "Not owned"}, {"中英学习", "Chinese–English learning"},
        {"繁体释义资料尚未接入", "Traditional definitions are not yet available"}, {"离线查询与输入译词", "Offline lookup and translations"}, {"打开词典", "Open dictionary"}, {"未开放", "Unavailable"}, {"大陆英汉词典", "Chinese–English input dictionary"},
        {"为港台输入提供简短译词", "Short translations for Hong Kong and Taiwan input"}, {"简短译词数据，按输入词语匹配", "Short translations matched to input words"}, {"用熟悉的语言输入，查看对应译词。", "Type in a familiar language and see matching translations."},
        {"输入状态", "Keyboard status"}, {"尚未启用", "Not enabled"}, {"已启用 · 当前默认键盘", "Enabled · Current default keyboard"}, {"已启用 · 尚未设为当前键盘", "Enabled · Not selected"}, {"输入语言：", "Input language: "}, {"译文语言：", "Translation language: "}, {"启用或切换同位素", "Enable or select Isotope"}, {"输入试用", "Try typing"}, {"本机输入，不上传", "Typing stays on this device"},
        {"语言与输入设置", "Language and input settings"}, {"键盘外观与手感", "Keyboard appearance and feel"}, {"返回首页", "Back to Home"},
        {"语言词库", "Language libraries"}, {"先选择语言，展开后查看该语言的词典。", "Select a language to expand its dictionaries."}, {"词库语言 ", "Library language "},
        {"香港繁体", "Traditional Chinese (Hong Kong)"}, {"台湾繁体", "Traditional Chinese (Taiwan)"}, {"基础词典", "Base dictionary"},
        {"主题词典：当前尚无已发布成品。", "Topic dictionaries: no published packages yet."},
        {"免费英文输入辅助", "Free English input support"}, {"可从内置资源安装", "Available to install from the app"},
        {"已安装并启用", "Installed and enabled"}, {"已停用", "Disabled"}, {"已卸载", "Removed"}, {"词头 / 词形", "headwords / forms"},
        {"已安装", "Installed"}, {"未安装", "Not installed"}, {"未购买", "Not purchased"},
        {"对应语言权益已拥有", "Language entitlement owned"}, {"对应语言权益未拥有，交易尚未开放。", "Language entitlement not owned; purchasing is unavailable."},
        {"需购买", "Purchase required"}, {"仅用于英文输入与补全，不授予显示英文翻译的权益。", "Supports English typing and completion; does not grant English translation rights."},
        {"从内置资源重新校验并安装", "Verify and reinstall bundled package"}, {"从内置资源安装", "Install bundled package"},
        {"卸载本地文件", "Remove local package"}, {"停用", "Disable"}, {"启用", "Enable"}, {"正在校验词包，请稍候…", "Verifying package…"},
        {"词包操作失败", "Package operation failed"}, {"本机使用", "On this device"}, {"当前无需登录即可使用键盘。", "No account is needed to use the keyboard."},
        {"语言偏好与输入记忆保存在本机。账号、会员与云同步未接通。", "Language settings and typing history stay on this device. Accounts, memberships and cloud sync are unavailable."},
        {"词包管理", "Word packages"},
        {"返回候选", "Back to candidates"}, {"更多工具", "More tools"},
        {"未拥有译词权益", "Translation entitlement not owned"},
        {"词包未启用", "Package not enabled"},
        {"译词待核", "Translation under review"},
        {"同位素·基础 · 免费", "Isotope Basic · Free"},
        {"九键与26键完整预览 · 正常/夜间为同一套皮肤", "Complete 9-key and 26-key previews · One skin, two modes"},
        {"预览仅展示布局。旧皮肤偏好保留在本机，当前统一使用基础皮肤。", "Layout preview. Previous skin preferences are retained; the Basic skin is now used."},
        {"正常", "Normal"}, {"夜间", "Night"}, {"词性与语法", "Part of speech and grammar"},
        {"地区状态", "Regional review"}, {"核验", "Review"}, {"读音", "Reading"}, {"原表词形", "Attested forms"},
        {"义项 ", "Sense "}, {"完整布局预览", "Complete layout preview"}, {"皮肤预览布局", "Preview layout"},
        {"香港速成", "Hong Kong Quick"}, {"香港仓颉", "Hong Kong Cangjie"}, {"香港粤拼", "Hong Kong Jyutping"},
        {"台湾注音", "Taiwan Zhuyin"}, {"英文26键", "English QWERTY"}, {"英文9键", "English T9"},
        {"交易渠道采用 Google Play；主题成品、商品范围与价格待确认，尚无可售主题包。", "Google Play is the selected channel. Topic content, products and prices are pending; no topic packages are on sale."},
        {"打开反馈", "Open feedback"}, {"通过腾讯问卷填写并提交反馈。", "Complete and submit feedback through Tencent Questionnaire."},
        {"在浏览器中打开", "Open in browser"}, {"问卷加载失败，请检查网络后重试。", "The questionnaire could not load. Check your connection and try again."}, {"重试", "Retry"},
        {"没有可用的浏览器", "No browser available"}, {"卡片", " card"}, {"免费", "Free"}, {"赠送", "Included"}, {"打开", "Open "}
    };

    static {
        // Sorts the pairs by descending key length, so both loops in translate meet longer keys
        // before shorter ones. For the exact lookup only identical keys compete, and those share a
        // length, so the result there is unaffected. In the prefix and suffix pass it makes the
        // longest applicable key win. Arrays.sort on an object array with a comparator is stable,
        // which keeps duplicates in their listed order. The static block finishes during class
        // initialization, before any call to translate can read EN.
        Arrays.sort(EN, (a, b) -> Integer.compare(b[0].length(), a[0].length()));
    }

    /**
     * The private constructor stops callers from creating instances, so the class is reached only
     * through its static method.
     */
    private AppTranslation() {}

    /**
     * Tries these steps in order, and the first one that applies ends the call: Japanese
     * delegation, ReleaseText, Chinese passthrough, exact table match, whitespace peeling, the two
     * fixed wrappers, separator splitting, then prefix and suffix keys. Every step after the exact
     * match recurses on pieces of source with the same language. Those pieces therefore go through
     * all the steps again, including ReleaseText and the exact lookup. Apart from the whitespace
     * branch, each recursive call receives a strictly shorter string, which bounds the depth by
     * the length of source.
     */
    public static String translate(String source, String language) {
        // A null source returns null before any lookup, so neither delegate and neither table loop
        // is ever handed a null source.
        if (source == null) return null;
        // Any tag whose primary language subtag is ja, such as ja or ja-JP, goes straight to
        // JapaneseText and skips everything below, including ReleaseText and the English table.
        // Locale.forLanguageTag parses the tag, so region or script subtags do not change the
        // outcome here. A null language skips this test and continues to ReleaseText.
        if (language != null && Locale.forLanguageTag(language).getLanguage().equals("ja")) return JapaneseText.translate(source);
        // ReleaseText is consulted before the built-in table for every non-Japanese request,
        // including zh and a null language. A non-null answer from it takes precedence over any EN
        // entry for the same text.
        String approved = ReleaseText.translate(source, language);
        // Only a null from ReleaseText falls through to the rules below; whatever non-null text it
        // returns, the EN table is not consulted for this call.
        if (approved != null) return approved;
        // Exact equality with zh means the Chinese source is already the display text. Tags such
        // as zh-CN or zh-Hant do not pass this test and continue into the English table below, as
        // do null and every other language tag that got this far.
        if ("zh".equals(language)) return source;
        // Exact lookup is a linear scan over EN in its sorted order that returns the first pair
        // whose key equals the whole source. With repeated keys the earlier-listed English wins,
        // so 登录 gives Log in. Composite strings reach the passes below only when no key matches
        // them verbatim. A whole-string entry therefore overrides splitting: 输入语言： with its
        // trailing colon returns Input language plus colon and space straight from the table.
        for (String[] pair : EN) if (source.equals(pair[0])) return pair[1];
        // When source has surrounding whitespace, the inner text is translated and the original
        // whitespace is put back unchanged, so padded labels keep their padding. For two spaces,
        // 英语 and one space, the inner 英语 becomes English, and the result is English with the same
        // two spaces before it and one space after it. This runs only after the exact lookup, so
        // padded keys such as 词语 followed by a space are matched whole, giving Word plus a space,
        // before any stripping happens.
        if (!source.equals(source.trim())) {
            // Index of the first non-whitespace character. The loop stops at end, so an
            // all-whitespace source leaves start equal to end and an empty middle piece.
            int start = 0;
            // Exclusive end of the non-whitespace run. The loop stops at start, so the two indices
            // never cross and the substring calls below stay in range.
            int end = source.length();
            while (start < end && Character.isWhitespace(source.charAt(start))) start++;
            while (end > start && Character.isWhitespace(source.charAt(end - 1))) end--;
            // The whitespace before and after is copied back verbatim around the translated core.
            // The core passes through the whole method again, so it can still match an exact key,
            // a wrapper, a separator or a prefix or suffix.
            return source.substring(0, start) + translate(source.substring(start, end), language) + source.substring(end);
        }
        // Handles the wrapper 正在使用 … 输入 by cutting off the four leading and two trailing
        // characters and translating the middle, so 正在使用中文输入 becomes Typing in Chinese. The bare
        // phrase 正在使用 is already returned by the exact lookup as Using followed by a space.
        // substring(4, length - 2) cannot get an end below its start. A five-character source
        // passing both tests would need its fourth character to be both 用 and 输, so any match has
        // at least six characters.
        if (source.startsWith("正在使用") && source.endsWith("输入"))
            return "Typing in " + translate(source.substring(4, source.length() - 2), language);
        // Any other source that begins with 翻译 and has more after it is read as a target language:
        // 翻译英语 yields Translate to English. Whole phrases that start with 翻译, such as 翻译语言, are
        // table keys and already returned by the exact lookup, here as Translation language. This
        // wrapper therefore only sees combinations the table lacks.
        if (source.startsWith("翻译") && source.length() > 2)
            return "Translate to " + translate(source.substring(2), language);
        // The separators are listed in priority order: line break first, then a middle dot with
        // spaces on both sides, then the full-width colon. Deeper structure is handled by the
        // recursive calls on each piece. For 输入语言：英语, a line break and 母语, the text first splits
        // at the line break, and the first line then splits at the colon. The result is Input
        // language: English, a line break, and Native language.
        String[] separators = {"\n", " · ", "："};
        // The return inside the loop means each call splits at one separator only, the first one
        // in the list that occurs anywhere in source. The others are left to the recursive calls.
        for (String separator : separators) if (source.contains(separator)) {
            // split takes a regular expression, so Pattern.quote makes the separator match
            // literally. The limit of -1 keeps empty leading, trailing and adjacent pieces, so the
            // number of pieces is always one more than the number of separator occurrences. The
            // join below therefore puts back as many separators as the source had.
            String[] parts = source.split(Pattern.quote(separator), -1);
            // Each piece is translated on its own with the same language and may take a different
            // route from its neighbours. One piece may hit an exact key while another passes
            // through unchanged.
            for (int i = 0; i < parts.length; i++) parts[i] = translate(parts[i], language);
            // The full-width colon is rejoined as an ASCII colon plus a space, matching how the
            // table itself renders a lone colon. The line break and spaced middle dot are put back
            // exactly as found. For 核对状态：已核对 the pieces become Review status and Checked, joined
            // as Review status: Checked.
            return String.join(separator.equals("：") ? ": " : separator, parts);
        }
        // In the last pass, each key, in descending length order, is tested first as a prefix and
        // then as a suffix, and the first hit returns. Because longer keys come first, 母语 followed
        // by two spaces and then 英语 matches the two-space key and yields Native language, two
        // spaces and English. The one-space key would have given Native followed by a padded
        // remainder.
        for (String[] pair : EN) {
            // The Chinese side of the pair. Its last and first characters decide whether it can
            // act as a prefix or a suffix below, and keys that qualify as neither are passed over
            // by both tests.
            String key = pair[0];
            // Prefix keys are those ending in a space, such as 候选 plus a space. 候选 3 becomes
            // Candidate plus a space followed by the translation of 3, which matches no rule and
            // stays as is, giving Candidate 3. The length test requires text after the key, so a
            // source equal to the key is left to the exact lookup.
            if (key.endsWith(" ") && source.startsWith(key) && source.length() > key.length())
                return pair[1] + translate(source.substring(key.length()), language);
            // Suffix keys are those starting with two spaces or a full-width opening parenthesis,
            // plus the literal 卡片. 英语（使用中） becomes English (active), and 冰白钴蓝卡片 becomes Ice and
            // cobalt card. The text before the suffix is translated recursively, and the suffix's
            // English is appended verbatim, including its leading space. The length test again
            // requires a non-empty remainder.
            if ((key.startsWith("  ") || key.startsWith("（") || key.equals("卡片")) && source.endsWith(key)
                    && source.length() > key.length())
                return translate(source.substring(0, source.length() - key.length()), language) + pair[1];
        }
        // Nothing matched, so the source comes back unchanged. Inside a recursive call this leaves
        // unmatched pieces, such as numbers or unknown words, in place within the assembled
        // result.
        return source;
    }
}
