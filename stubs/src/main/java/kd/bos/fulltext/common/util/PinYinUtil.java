// Stand-in for the platform's pinyin helper: full pinyin and initials of a text, through pinyin4j.
package kd.bos.fulltext.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinYinUtil {

    /** Caps the combinations of characters with several readings. */
    private static final int MAX_COMBINATIONS = 64;

    private PinYinUtil() {
    }

    /**
     * The full pinyin spellings followed by the initials spellings of the text, lower case, one per combination
     * of readings; characters without pinyin are kept as they are (lower case). "重庆" -> zhongqing, chongqing, zq, cq.
     */
    public static String[] getMergePinyin(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        List<String> full = new ArrayList<>();
        List<String> initials = new ArrayList<>();
        full.add("");
        initials.add("");
        for (char c : text.toCharArray()) {
            Set<String> readings = new LinkedHashSet<>();
            try {
                String[] arr = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (arr != null) {
                    for (String r : arr) {
                        readings.add(r);
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (readings.isEmpty()) {
                readings.add(String.valueOf(Character.toLowerCase(c)));
            }
            Set<String> heads = new LinkedHashSet<>();
            for (String r : readings) {
                heads.add(r.substring(0, 1));
            }
            full = extend(full, readings);
            initials = extend(initials, heads);
        }
        Set<String> merged = new LinkedHashSet<>(full);
        merged.addAll(initials);
        return merged.toArray(new String[0]);
    }

    private static List<String> extend(List<String> prefixes, Set<String> parts) {
        List<String> res = new ArrayList<>();
        for (String p : prefixes) {
            for (String s : parts) {
                if (res.size() < MAX_COMBINATIONS) {
                    res.add(p + s);
                }
            }
        }
        return res;
    }
}
