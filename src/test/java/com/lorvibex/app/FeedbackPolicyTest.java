/*
 * Plain JUnit tests, without Robolectric, covering FeedbackPolicy's handling of web values,
 * preference patching and the all-conditions rule for sound, and FeedbackSound's cue derivation
 * and WAV header.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules InteractionFeedbackPlugin rests on. */
public class FeedbackPolicyTest {
    @Test
    public void webValues() {
        assertNull(FeedbackPolicy.key("  "));
        assertNull(FeedbackPolicy.key(7));
        assertEquals("nav.home", FeedbackPolicy.key(" nav.home "));
        // The plugin searches SECTIONS without a bound, so every value must map into it.
        for (Object value : new Object[] {null, 3, "Learning", "unknown"}) {
            assertTrue(Arrays.asList(FeedbackSound.SECTIONS).contains(FeedbackPolicy.section(value)));
        }
        assertEquals("learning", FeedbackPolicy.section("Learning"));
        assertEquals("toggle", FeedbackPolicy.kind("toggle"));
        assertEquals("tap", FeedbackPolicy.kind(true));
    }

    @Test
    public void preferencesPatch() {
        Map<String, Object> updates = new HashMap<>();
        // A string is not a Boolean, so soundEnabled keeps its default.
        updates.put("soundEnabled", "no");
        updates.put("chosen", true);
        // The volume 3 is clamped to 1.
        updates.put("volume", 3);
        FeedbackPolicy.Preferences patched = FeedbackPolicy.Preferences.defaults().patch(updates);
        assertEquals(FeedbackPolicy.Preferences.defaults().soundEnabled, patched.soundEnabled);
        assertTrue(patched.chosen);
        assertEquals(1f, patched.volume, 0f);
        // NaN is ignored, so the volume stays 1.
        updates.put("volume", Double.NaN);
        assertEquals(1f, patched.patch(updates).volume, 0f);
    }

    @Test
    public void soundNeedsEveryCondition() {
        assertTrue(FeedbackPolicy.allowSound(true, true, true, true, true, true, true, false));
        // Flips one flag at a time; index 7 is quiet, which blocks sound when true.
        for (int off = 0; off < 8; off++) {
            boolean[] flags = {true, true, true, true, true, true, true, false};
            flags[off] = !flags[off];
            assertFalse(FeedbackPolicy.allowSound(flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6], flags[7]));
        }
    }

    @Test
    public void cues() {
        for (String key : new String[] {"a", "nav.home", "lesson.open"}) {
            int variant = FeedbackSound.variant(key);
            assertTrue(variant >= 0 && variant < 16);
            float rate = FeedbackSound.rate(key);
            // The bound is looser than the real range of 0.94 to 1.06.
            assertTrue(rate >= 0.5f && rate <= 2f);
        }
        // Navigation at variant 5 is 880 × 2^(5/24), about 1016 Hz, with 44100 × 45 / 1000 = 1984
        // samples, so the WAV is 44 + 3968 = 4012 bytes.
        short[] pcm = FeedbackSound.pcm("navigation", 5);
        byte[] wav = FeedbackSound.wav(pcm);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(44 + pcm.length * 2, wav.length);
        // The little-endian RIFF size at bytes 4 to 7 is the file length minus 8, that is, 36 plus
        // the data bytes.
        assertEquals(wav.length - 8, (wav[4] & 0xff) | (wav[5] & 0xff) << 8 | (wav[6] & 0xff) << 16 | (wav[7] & 0xff) << 24);
    }
}
