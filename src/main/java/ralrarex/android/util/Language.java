/*
 * Answers locale questions from Locale.getDefault on each call, so a change of locale takes effect
 * at once. translate does a linear search of the loaded tables for the code's own text and falls
 * back to that text.
 */
package ralrarex.android.util;

import java.util.Locale;

/**
 * The device language and the text tables. A table row is the text as written in the code, then
 * its English text; the code's own texts are Japanese/Chinese, shown as written on such devices.
 */
public class Language {

  private static String[][] softkeys;
  private static String[][] texts;

  private Language() {
  }

  private static boolean is(String language) {
    return language.equals(Locale.getDefault().getLanguage());
  }

  public static boolean isJapanese() {
    return is("ja");
  }

  public static boolean isEnglish() {
    return is("en");
  }

  public static boolean isChinese() {
    return is("zh");
  }

  /** Whether the device language is one the code's texts are written in. */
  public static boolean isNativeLanguage() {
    // Any other language, English or not, is treated as one that needs translation.
    return isJapanese() || isChinese();
  }

  /** Whether texts are translated: another language and a loaded text table. */
  public static boolean isEnabled() {
    return !isNativeLanguage() && texts != null;
  }

  public static void setSoftkeys(String[][] rows) {
    softkeys = rows;
  }

  public static void setTexts(String[][] rows) {
    texts = rows;
  }

  /** The text for the device language; key itself when native, untranslated or before loading. */
  public static String translate(String key) {
    if (isNativeLanguage()) {
      return key;
    }
    // texts is searched before softkeys and the first matching row wins. A row without a non-empty
    // second cell is passed over, and softkeys still translate when texts is unset.
    for (String[][] table : new String[][][] {texts, softkeys}) {
      if (table != null) {
        for (String[] row : table) {
          if (row.length > 1 && row[0].equals(key) && row[1].length() > 0) {
            return row[1];
          }
        }
      }
    }
    return key;
  }

}
