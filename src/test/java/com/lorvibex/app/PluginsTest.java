/*
 * Calls each plugin through Launch the way the web layer does and checks the effects on
 * Robolectric's shadows. UpiPayment is checked through the started chooser, ReaderSpeech through
 * the speech engine's spoken list, and InteractionFeedback through SoundPool playbacks and stored
 * preferences. The prepared helper reads the plugin's private preparation thread, pool and
 * finished flag by reflection, so renaming those fields breaks these tests. It waits for the cues
 * to be written, reports every cue as loaded, and only then returns the pool.
 */
package com.lorvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /** Job 4: a UPI payment URI opens the chooser; other URIs reject. */
    @Test
    public void upiPaymentLaunch() {
        MainActivity activity = Launch.mainActivity().get();
        // With activity checking on and no chooser installed, the launch answers unavailable
        // rather than failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSObject pay = new JSObject().put("uri", "upi://pay?pa=folio@upi&am=499");
        assertEquals("unavailable", Launch.answer(activity, "UpiPayment", "launch", pay).getJSObject("data").getString("status"));

        // Once the system chooser resolves, the payment URI is wrapped in an ACTION_CHOOSER
        // intent.
        Launch.installChooser(activity);
        assertEquals("launched", Launch.answer(activity, "UpiPayment", "launch", pay).getJSObject("data").getString("status"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("upi://pay?pa=folio@upi&am=499", started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());

        // The rejected inputs are no uri, a non-upi scheme, a upi path other than pay, and a payee
        // containing a space. Each must fail with the same message, and none may start an
        // activity.
        for (JSObject wrong : new JSObject[] {new JSObject(), new JSObject().put("uri", "https://pay.example/upi"), new JSObject().put("uri", "upi://mandate?pa=a@b"), new JSObject().put("uri", "upi://pay?pa=a b")}) {
            JSObject answer = Launch.answer(activity, "UpiPayment", "launch", wrong);
            assertFalse(answer.getBool("success"));
            assertEquals("A valid UPI payment URI is required", answer.getJSObject("error").getString("message"));
        }
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Job 8: speaks the texts in turn, stops, rejects an empty text and a call before the engine is ready. */
    @Test
    public void readerSpeech() {
        MainActivity activity = Launch.mainActivity().get();
        JSObject first = new JSObject().put("text", "Chapter one.");
        // Before the engine reports init, speak fails with a not-ready error.
        assertEquals("Reading aloud is not ready yet", Launch.answer(activity, "ReaderSpeech", "speak", first).getJSObject("error").getString("message"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting SUCCESS to the init listener is the device's part that makes the engine ready.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertTrue(Launch.answer(activity, "ReaderSpeech", "speak", first).getBool("success"));
        assertTrue(Launch.answer(activity, "ReaderSpeech", "speak", new JSObject().put("text", "Chapter two.")).getBool("success"));
        // The engine received both texts, in call order.
        assertEquals(List.of("Chapter one.", "Chapter two."), engine.getSpokenTextList());
        assertTrue(Launch.answer(activity, "ReaderSpeech", "stop", new JSObject()).getBool("success"));
        assertTrue(engine.isStopped());
        // A whitespace-only text is rejected and never reaches the engine, so the count stays at
        // two.
        assertFalse(Launch.answer(activity, "ReaderSpeech", "speak", new JSObject().put("text", "  ")).getBool("success"));
        assertEquals(2, engine.getSpokenTextList().size());
    }

    /** Job 6: preferences round-trip and persist; play sounds the key's cue only when sound is chosen and on. */
    @Test
    public void interactionFeedback() throws Exception {
        MainActivity activity = Launch.mainActivity().get();
        InteractionFeedbackPlugin plugin = (InteractionFeedbackPlugin) activity.getBridge().getPlugin("InteractionFeedback").getInstance();
        SoundPool pool = prepared(plugin);
        // The device's media volume is up.
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        File cues = new File(activity.getCacheDir(), "interaction-feedback-v1");
        JSObject tap = new JSObject().put("key", "lesson.open").put("section", "learning").put("kind", "selection");
        // The expected cue file is numbered with sixteen variants per section, the tap's section
        // at position 2, plus the variant derived from the key. For a variant of 5 this is
        // cue-37.wav.
        String cue = new File(cues, "cue-" + (2 * 16 + FeedbackSound.variant("lesson.open")) + ".wav").getAbsolutePath();

        Launch.answer(activity, "InteractionFeedback", "play", tap);
        // Sound stays off until the user has chosen, so this first play is silent.
        assertFalse("not chosen yet", shadowOf(pool).wasPathPlayed(cue));

        // setPreferences answers with the resulting preferences, in which chosen is now true.
        JSObject chosen = Launch.answer(activity, "InteractionFeedback", "setPreferences",
                new JSObject().put("chosen", true).put("volume", 0.4).put("hapticsEnabled", false)).getJSObject("data");
        assertEquals(true, chosen.getBool("chosen"));
        Launch.answer(activity, "InteractionFeedback", "play", tap);
        List<ShadowSoundPool.Playback> played = shadowOf(pool).getPathPlaybacks(cue);
        assertEquals(1, played.size());
        // The chosen volume of 0.4 is applied as the left volume, and the key's rate as the
        // playback rate.
        assertEquals(0.4f, played.get(0).leftVolume, 0.001f);
        assertEquals(FeedbackSound.rate("lesson.open"), played.get(0).rate, 0.001f);

        // With sound turned off, the earlier playback remains the only one for this cue.
        Launch.answer(activity, "InteractionFeedback", "setPreferences", new JSObject().put("soundEnabled", false));
        Launch.answer(activity, "InteractionFeedback", "play", tap);
        assertEquals(1, shadowOf(pool).getPathPlaybacks(cue).size());

        // A new plugin instance reads the same stored values.
        MainActivity again = Launch.mainActivity().get();
        // prepared runs again because the new instance has its own preparation thread and pool.
        prepared((InteractionFeedbackPlugin) again.getBridge().getPlugin("InteractionFeedback").getInstance());
        JSObject stored = Launch.answer(again, "InteractionFeedback", "getPreferences", new JSObject()).getJSObject("data");
        assertEquals(false, stored.getBool("soundEnabled"));
        assertEquals(false, stored.getBool("hapticsEnabled"));
        assertEquals(true, stored.getBool("chosen"));
        assertEquals(0.4, stored.getDouble("volume"), 0.001);
    }

    /** Waits for the plugin to write and load its cues, and plays the device's part: every load completes. */
    static SoundPool prepared(InteractionFeedbackPlugin plugin) throws Exception {
        // preparationThread, pool and preparationFinished are private fields, read here by
        // reflection.
        HandlerThread thread = ReflectionHelpers.getField(plugin, "preparationThread");
        CountDownLatch written = new CountDownLatch(1);
        // A looper runs posted work in order, so this countdown runs after any cue-writing work
        // posted to that thread before it.
        new Handler(thread.getLooper()).post(written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
        SoundPool pool = ReflectionHelpers.getField(plugin, "pool");
        File cues = new File(plugin.getContext().getCacheDir(), "interaction-feedback-v1");
        // Under Robolectric, loads complete only through notifyPathLoaded, so every cue file
        // (sixteen per section) is reported as loaded here.
        for (int sample = 0; sample < FeedbackSound.SECTIONS.length * 16; sample++) {
            shadowOf(pool).notifyPathLoaded(new File(cues, "cue-" + sample + ".wav").getAbsolutePath(), true);
        }
        // Waits until the plugin has marked its preparation finished after the load callbacks.
        Launch.waitFor(() -> ReflectionHelpers.<Boolean>getField(plugin, "preparationFinished"));
        return pool;
    }
}
