// Stand-in for ML Kit's DownloadConditions (not served here): the stand-in translator has no model to download.
package com.google.mlkit.common.model;

/**
 * Builder lacks ML Kit's requireWifi.
 */
public class DownloadConditions {
  public static class Builder {
    public DownloadConditions build() { return new DownloadConditions(); }
  }
}
