package com.lorvibex.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Generates the interaction cues: short decaying tones, one per section and variant, as WAV. */
final class FeedbackSound {
  /** The parts of the app that have a cue family of their own. */
  static final String[] SECTIONS = {"general", "navigation", "learning"};

  private static final int SAMPLE_RATE = 44100;
  /** 45 ms per cue. */
  private static final int LENGTH = SAMPLE_RATE * 45 / 1000;
  /** Base pitch of each section, in Hz; the variants step up from it in quarter tones. */
  private static final double[] BASE_HZ = {660, 880, 523.25};

  private FeedbackSound() {}

  /** The key's variant, 0..15, the same for the same key on every run. */
  static int variant(String key) {
    return Math.floorMod(key.hashCode(), 16);
  }

  /** A SoundPool playback rate from 0.94 to 1.06, so one key always sounds the same. */
  static float rate(String key) {
    return 0.94f + Math.floorMod(key.hashCode() >>> 4, 13) * 0.01f;
  }

  /** 16-bit mono samples of the cue for a section and variant. */
  static short[] pcm(String section, int variant) {
    int sectionIndex = 0;
    while (sectionIndex < SECTIONS.length - 1 && !SECTIONS[sectionIndex].equals(section)) {
      sectionIndex += 1;
    }
    double frequency = BASE_HZ[sectionIndex] * Math.pow(2, variant / 24.0);
    short[] samples = new short[LENGTH];
    for (int index = 0; index < LENGTH; index += 1) {
      double time = index / (double) SAMPLE_RATE;
      // A 2 ms attack, then an exponential decay.
      double envelope = Math.min(1, time / 0.002) * Math.exp(-time / 0.012);
      samples[index] = (short) Math.round(Math.sin(2 * Math.PI * frequency * time) * envelope * 0.5 * Short.MAX_VALUE);
    }
    return samples;
  }

  /** A RIFF/WAVE file (PCM, mono, 16 bit, 44.1 kHz) holding the samples. */
  static byte[] wav(short[] pcm) {
    ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + pcm.length * 2).put(new byte[] {'W', 'A', 'V', 'E'});
    buffer.put(new byte[] {'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
    buffer.put(new byte[] {'d', 'a', 't', 'a'}).putInt(pcm.length * 2);
    for (short sample : pcm) {
      buffer.putShort(sample);
    }
    return buffer.array();
  }
}
