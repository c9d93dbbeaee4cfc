package app.option;

/**
 * Two decode preferences, with DEFAULT pointing to PREFER_ARGB_8888.
 */
public enum DecodeFormat {
  PREFER_ARGB_8888,
  PREFER_RGB_565;

  public static final DecodeFormat DEFAULT = PREFER_ARGB_8888;
}
