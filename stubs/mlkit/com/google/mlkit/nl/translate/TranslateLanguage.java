// Stand-in for ML Kit's TranslateLanguage (not served here): the language codes that Tr names.
package com.google.mlkit.nl.translate;

/**
 * Only two codes, unlike ML Kit.
 */
public final class TranslateLanguage {
  public static final String ENGLISH = "en";
  public static final String KOREAN = "ko";
}
