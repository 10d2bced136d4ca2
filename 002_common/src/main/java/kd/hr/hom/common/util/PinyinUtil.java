/*
 * Converts Chinese text to toneless pinyin using a character table read once from the resource
 * pinyin.txt, resolved relative to this class's package. converterToSpell looks up each character
 * and concatenates the results. getPinyinMap loads the table lazily, using double-checked locking
 * on a volatile field.
 */
package kd.hr.hom.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 汉字转拼音（不带声调，小写）。读音表为同目录下的 pinyin.txt（GB2312 汉字，每字取常用读音）。
 */
public class PinyinUtil {

    private static final Log LOGGER = LogFactory.getLog(PinyinUtil.class);

    private static final String TABLE = "pinyin.txt";

    /**
     * Null until first use; after that an unmodifiable map shared by all threads and never
     * reloaded.
     */
    private static volatile Map<Character, String> pinyinMap;

    private PinyinUtil() {
    }

    /**
     * 把文本中的汉字换成拼音并连在一起，其余字符原样保留，如“张三”为“zhangsan”
     *
     * @param chinese 文本
     * @return 拼音，文本为空时为空串
     */
    public static String converterToSpell(String chinese) {
        if (chinese == null || chinese.isEmpty()) {
            return "";
        }
        Map<Character, String> map = getPinyinMap();
        StringBuilder spell = new StringBuilder(chinese.length() * 4);
        for (char ch : chinese.toCharArray()) {
            String pinyin = map.get(ch);
            if (pinyin != null) {
                spell.append(pinyin);
            } else if (!Character.isWhitespace(ch)) {
                spell.append(ch);
            }
        }
        return spell.toString();
    }

    private static Map<Character, String> getPinyinMap() {
        if (pinyinMap == null) {
            synchronized (PinyinUtil.class) {
                if (pinyinMap == null) {
                    pinyinMap = loadTable();
                }
            }
        }
        return pinyinMap;
    }

    private static Map<Character, String> loadTable() {
        Map<Character, String> map = new HashMap<>(8192);
        try (InputStream in = PinyinUtil.class.getResourceAsStream(TABLE)) {
            if (in == null) {
                LOGGER.error("pinyin table not found: " + TABLE);
                // A missing resource yields an empty map that is then cached, so every later call
                // returns the input without its whitespace.
                return Collections.emptyMap();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                // Each line holds a pinyin, one space, then the characters read that way, e.g. 'ab
                // xyz' maps x, y and z to 'ab'; a character listed twice keeps its last reading.
                int space = line.indexOf(' ');
                String pinyin = line.substring(0, space);
                for (char ch : line.substring(space + 1).toCharArray()) {
                    map.put(ch, pinyin);
                }
            }
        } catch (IOException e) {
            // On a read error, the lines read so far are still returned and cached.
            LOGGER.error("load pinyin table error:", e);
        }
        return Collections.unmodifiableMap(map);
    }
}
