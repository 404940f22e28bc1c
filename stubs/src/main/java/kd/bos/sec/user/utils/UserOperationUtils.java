// Stand-in for the host platform (kd.bos API): user helpers; the full pinyin spelling of a name comes
// from the served package pinyin4j.
package kd.bos.sec.user.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class UserOperationUtils {

    public static String getFullSpellByName(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder spell = new StringBuilder();
        try {
            for (char c : name.toCharArray()) {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                spell.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        return spell.toString();
    }
}
