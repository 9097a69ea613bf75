// Stand-in for ML Kit's TranslatorOptions (not served here): the stand-in translator knows English to Korean only.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
  public static class Builder {
    /**
     * Both setters ignore their language argument.
     */
    public Builder setSourceLanguage(String language) { return this; }
    public Builder setTargetLanguage(String language) { return this; }
    public TranslatorOptions build() { return new TranslatorOptions(); }
  }
}
