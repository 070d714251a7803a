package gui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lightweight i18n helper backed by ResourceBundle.
 * Usage: I18n.init("de"); then String s = I18n.tr("key");
 */
public final class I18n {

  private static final String BUNDLE = "gui.i18n.messages";

  private static String language = "de";
  private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.ROOT);

  private I18n() {
  }

  /**
   * Initialise the bundle for the given language code and make that
   * language the default locale.
   */
  public static void init(String lang) {
    language = lang;
    Locale locale = new Locale(lang);
    Locale.setDefault(locale);
    bundle = ResourceBundle.getBundle(BUNDLE, locale);
  }

  public static String language() {
    return language;
  }

  public static String tr(String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
