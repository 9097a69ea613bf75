// Stand-in for ML Kit's Translation entry point (not served here).
package com.google.mlkit.nl.translate;

public final class Translation {
  /**
   * Options go unused; see Translator.
   */
  public static Translator getClient(TranslatorOptions options) { return new Translator(options); }
}
