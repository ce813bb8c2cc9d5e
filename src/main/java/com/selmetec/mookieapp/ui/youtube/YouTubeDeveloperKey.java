package com.selmetec.mookieapp.ui.youtube;

/**
 * Static container class for holding a reference to the YouTube Developer Key.
 */
public class YouTubeDeveloperKey {

  /**
   * Placeholder text, not a usable key; it must be replaced before YouTube calls will work.
   */
  public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

}
