package com.lorvibex.app;

import java.util.Locale;
import java.util.Map;

/**
 * Rules for interaction feedback: which values from the web layer name a cue, when a sound may
 * play, and the user's stored preferences.
 */
final class FeedbackPolicy {
  private FeedbackPolicy() {}

  /** The control's key, trimmed; null (nothing to play) unless it is a non-blank string. */
  static String key(Object value) {
    if (!(value instanceof String)) {
      return null;
    }
    String key = ((String) value).trim();
    return key.isEmpty() ? null : key;
  }

  /** One of FeedbackSound.SECTIONS; anything else falls back to the first. */
  static String section(Object value) {
    if (value instanceof String) {
      String section = ((String) value).trim().toLowerCase(Locale.ROOT);
      for (String known : FeedbackSound.SECTIONS) {
        if (known.equals(section)) {
          return known;
        }
      }
    }
    return FeedbackSound.SECTIONS[0];
  }

  /** The haptic kind: "selection" or "toggle" as sent, anything else a plain "tap". */
  static String kind(Object value) {
    String kind = value instanceof String ? ((String) value).trim().toLowerCase(Locale.ROOT) : "";
    return "selection".equals(kind) || "toggle".equals(kind) ? kind : "tap";
  }

  /**
   * Sound plays only when the user chose it and left it on, the app is in front, the phone is
   * neither silenced nor in Do Not Disturb or a call, it is audible, and the cue is not a quiet one.
   */
  static boolean allowSound(
      boolean chosen,
      boolean soundEnabled,
      boolean foreground,
      boolean ringerNormal,
      boolean interruptionsAll,
      boolean audible,
      boolean modeNormal,
      boolean quiet) {
    return chosen && soundEnabled && foreground && ringerNormal && interruptionsAll && audible
        && modeNormal && !quiet;
  }

  /** Immutable preferences; patch returns a new value. */
  static final class Preferences {
    final boolean soundEnabled;
    final boolean hapticsEnabled;
    final float volume;
    /** Whether the user has made a choice about sound yet; until then no sound plays. */
    final boolean chosen;

    private Preferences(boolean soundEnabled, boolean hapticsEnabled, float volume, boolean chosen) {
      this.soundEnabled = soundEnabled;
      this.hapticsEnabled = hapticsEnabled;
      this.volume = volume;
      this.chosen = chosen;
    }

    static Preferences defaults() {
      return new Preferences(true, true, 0.6f, false);
    }

    /**
     * Applies the entries of the right type (booleans, and a number for volume, kept within 0..1);
     * missing or mistyped entries keep the current value.
     */
    Preferences patch(Map<String, ?> updates) {
      Object volumeValue = updates.get("volume");
      float patchedVolume = volume;
      if (volumeValue instanceof Number && !Float.isNaN(((Number) volumeValue).floatValue())) {
        patchedVolume = Math.max(0f, Math.min(1f, ((Number) volumeValue).floatValue()));
      }
      return new Preferences(
          flag(updates.get("soundEnabled"), soundEnabled),
          flag(updates.get("hapticsEnabled"), hapticsEnabled),
          patchedVolume,
          flag(updates.get("chosen"), chosen));
    }

    private static boolean flag(Object value, boolean current) {
      return value instanceof Boolean ? (Boolean) value : current;
    }
  }
}
