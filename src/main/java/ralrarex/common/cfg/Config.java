/*
 * Holds global settings and the server URLs the game uses. initUrls derives a base directory and a
 * host root from the fixed archive URL, then builds each service URL by appending a script name
 * and a shared query string. Afterwards it replaces the site URL with a language-specific one and
 * starts analytics tracking. Resource names are remapped from older file extensions, and count
 * events go to analytics as language/count/name page paths.
 */
package ralrarex.common.cfg;

import analytics.AnalyticsTracker;

import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class Config {

  private Config() {}

  public static int option;
  public static boolean enabled = true;
  public static int mode = 0;
  public static String searchUrl;
  public static String rankingUrl;
  public static String registerScoreUrl;
  public static String getScoreUrl;
  public static String packageUrl;
  public static String saveUrl;
  public static String carrierName = "NULLGWDOCOMO";
  public static boolean debugEnabled = false;
  public static String jarUrl;
  public static String siteUrl;
  public static String helpUrl;
  public static String bannerUrl;
  private static boolean[] switches = null;

  public static void initUrls() {
    String path;

    String jarName = "pakukai_android_ja";
    int separator = jarName.indexOf('_');
    if (separator != -1) {
      jarName.substring(0, separator);
    }

    jarUrl = ("http://games.example/j7hjT4ua/gm101/pakukai_android_ja.jar");
    path = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);

    String hostPath = path.substring(0, path.indexOf("/", 7)) + "/";

    String saveParam = "?uid=1&sid=PL91&pid=101";

    searchUrl = path + "regist.php" + saveParam;
    rankingUrl = path + "ranking.php" + saveParam;
    registerScoreUrl = path + "regist_score.php" + saveParam;
    getScoreUrl = path + "get_score.php" + saveParam;
    packageUrl = path + "903/";
    siteUrl = hostPath + "?uid=1&sid=PL91&from=gm101";
    saveUrl = path + "save.php" + saveParam;
    helpUrl = path + "help.html";


    jarUrl = ("http://games.example/j7hjT4ua/gm101/pakukai_android_ja.jar");
    bannerUrl = "http://banner.example/338449/";

    // Replaces the site URL built above with one chosen by language.
    siteUrl = Language.isJapanese()
      ? "http://games.example/android/?pid=101&from=on50"
      : "http://games.example/android/en/?pid=101&from=on50";
    AnalyticsTracker.startTrackingDefault();
  }

  public static String remapResourceExtension(String name) {
    name = StringUtil.replace(name, ".gif", ".png");
    // Maps image names to .png and sound names to .ogg, so "bgm.mld" becomes "bgm.ogg".
    return StringUtil.replace(name, ".mld", ".ogg");
  }

  private static byte[] trackEvent(String category, String label ) {
    try {
      // Sends a page path such as "ja/count/name"; exceptions are swallowed, and null is always
      // returned.
      AnalyticsTracker.trackPage((Language.isEnglish() ? "en" : "ja") + "/" + category + "/" + label);

    }
    catch (Exception e) {
    }
    return null;
  }

  public static byte[] trackCount(String name) {
    return trackEvent("count", name );
  }

}
