// Build-time program, not part of the app: compiles the Hong Kong and Taiwan input indexes with
// RegionalEngine's own compiler and writes them where the app restores them from.
// Run by the pom after compile, with the compiled classes on the class path:
//   java -cp target/classes RegionalIndexes.java <assets> <source tables> <Chinese entries>
// <source tables> holds cangjie.txt, jyutping-characters.txt, jyutping-words.txt and tones.txt;
// <Chinese entries> is exported from the Lite package by build-assets.sh, one entry per line:
// text, toneless pinyin, English gloss, part of speech and frequency.

import com.jalralia.inputmethod.core.InputEngine;
import com.jalralia.inputmethod.core.RegionalEngine;
import com.jalralia.inputmethod.core.SelectionHistory;
import com.jalralia.inputmethod.core.TraditionalConverter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionalIndexes {
    public static void main(String[] args) throws IOException {
        Path assets = Path.of(args[0]), sources = Path.of(args[1]), opencc = assets.resolve("opencc");
        List<InputEngine.Entry> chinese = new ArrayList<>();
        Map<String, Long> frequency = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            String[] fields = line.split("\t", -1);
            chinese.add(new InputEngine.Entry("lite", fields[0], fields[1], fields[2], fields[3],
                    "zh-en"));
            frequency.merge(fields[0], Long.parseLong(fields[4]), Math::max);
        }
        RegionalEngine engine;
        try (Reader phrases = Files.newBufferedReader(opencc.resolve("STPhrases.txt"));
                Reader characters = Files.newBufferedReader(opencc.resolve("STCharacters.txt"));
                Reader hongKong = Files.newBufferedReader(opencc.resolve("HKVariants.txt"));
                Reader taiwan = Files.newBufferedReader(opencc.resolve("TWVariants.txt"));
                Reader cangjie = Files.newBufferedReader(sources.resolve("cangjie.txt"));
                Reader chars = Files.newBufferedReader(sources.resolve("jyutping-characters.txt"));
                Reader words = Files.newBufferedReader(sources.resolve("jyutping-words.txt"));
                Reader tones = Files.newBufferedReader(sources.resolve("tones.txt"))) {
            engine = new RegionalEngine(cangjie, chars, words, tones, chinese, frequency,
                    new TraditionalConverter(phrases, characters, hongKong, taiwan),
                    SelectionHistory.restore(null));
        }
        Path out = Files.createDirectories(assets.resolve("regional"));
        for (String mode : new String[]{"cangjie", "quick", "jyutping", "zhuyin"})
            try (Writer index = Files.newBufferedWriter(out.resolve(mode + ".index.tsv"))) {
                engine.writeIndex(mode, index);
            }
        for (String region : new String[]{"zh-HK", "zh-TW"})
            try (Writer table = Files.newBufferedWriter(out.resolve(region + ".translations.tsv"))) {
                engine.writeTranslations(region, table);
            }
    }
}
