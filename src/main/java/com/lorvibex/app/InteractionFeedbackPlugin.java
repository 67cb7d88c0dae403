/*
 * Plays short generated feedback sounds and haptic taps for UI events, and keeps the user's
 * feedback preferences in SharedPreferences. load reads the preferences and starts a background
 * thread that builds a WAV cue for each of the 16 variants of every section, caches it on disk and
 * loads it into a SoundPool. finishPreparation runs its body once: when all loads have reported,
 * on a preparation error, after 2 seconds, or on destroy. It resolves the getPreferences calls
 * held until then. audioLock guards the pool, sample tables, stream slots, load counter and
 * waiters, which are shared by bridge calls, the preparation thread and SoundPool callbacks.
 * foreground and lifecycleGeneration, bumped on pause and destroy, let play and queued haptics
 * discard work from an earlier foreground period.
 */
package com.lorvibex.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "InteractionFeedback")
public class InteractionFeedbackPlugin extends Plugin {
  private static final int MAX_STREAMS = 4;
  /**
   * Each section has 16 variants, and a sample index is sectionIndex * 16 + variant. For example,
   * section 2, variant 5 gives index 37.
   */
  private static final int SAMPLE_COUNT = FeedbackSound.SECTIONS.length * 16;
  private static final Object CACHE_LOCK = new Object();

  private final Object audioLock = new Object();
  private final Object preferenceLock = new Object();
  /**
   * SoundPool sample IDs by sample index. The value is 0 when load failed to queue.
   */
  private final int[] samples = new int[SAMPLE_COUNT];
  /**
   * True only for samples whose load completed with status 0. play skips the others.
   */
  private final boolean[] loaded = new boolean[SAMPLE_COUNT];
  /**
   * A ring of playing stream IDs, where 0 marks an empty slot. streamCursor names the next slot to
   * reuse.
   */
  private final int[] streams = new int[MAX_STREAMS];
  /**
   * getPreferences calls held until preparation finishes, capped at 8.
   */
  private final ArrayList<PluginCall> preferenceWaiters = new ArrayList<>();
  /**
   * Haptic runnables currently queued on the main thread, capped at MAX_STREAMS.
   */
  private final AtomicInteger pendingHaptics = new AtomicInteger();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Fires 2 seconds after load, so waiters are released even if sounds are still loading.
   */
  private final Runnable readinessTimeout = this::finishPreparation;

  private Context appContext;
  private SharedPreferences store;
  private AudioManager audioManager;
  private NotificationManager notificationManager;
  private HandlerThread preparationThread;
  private SoundPool pool;
  /**
   * Replaced as a whole and never mutated. Readers copy it once to get a consistent snapshot.
   */
  private volatile FeedbackPolicy.Preferences preferences = FeedbackPolicy.Preferences.defaults();
  private volatile boolean foreground;
  private volatile boolean destroyed;
  /**
   * Incremented on pause and destroy. play and performHaptic capture it and drop their work if it
   * has changed.
   */
  private volatile long lifecycleGeneration;
  private boolean preparationFinished;
  /**
   * Samples that have reported a load result or failed to queue. Reaching SAMPLE_COUNT finishes
   * preparation.
   */
  private int loadResponses;
  private int streamCursor;

  @Override
  public void load() {
    appContext = getContext().getApplicationContext();
    store = appContext.getSharedPreferences("pmlt.interaction-feedback", Context.MODE_PRIVATE);
    preferences = readPreferences(store);
    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    notificationManager =
        (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    preparationThread = new HandlerThread("PMLT-feedback-prepare");
    preparationThread.start();
    // The timeout is posted before preparation starts, so it bounds the whole wait.
    main.postDelayed(readinessTimeout, 2000);
    new Handler(preparationThread.getLooper()).post(this::prepareSounds);
  }

  @PluginMethod
  public void getPreferences(final PluginCall call) {
    boolean wait;
    synchronized (audioLock) {
      // Calls wait only while preparing and not destroyed. The ninth and later concurrent callers
      // get the current preferences at once.
      wait = !preparationFinished && !destroyed && preferenceWaiters.size() < 8;
      if (wait) {
        preferenceWaiters.add(call);
      }
    }
    if (!wait) {
      call.resolve(preferencesObject());
    }
  }

  @PluginMethod
  public void setPreferences(PluginCall call) {
    Map<String, Object> updates = new HashMap<>();
    // Each key is put with whatever opt returns, even when absent, so patch always receives all
    // four keys.
    for (String key : new String[] {"soundEnabled", "hapticsEnabled", "volume", "chosen"}) {
      updates.put(key, call.getData().opt(key));
    }

    // Serializes read-patch-write so concurrent setPreferences calls don't overwrite each other's
    // updates.
    synchronized (preferenceLock) {
      if (destroyed || store == null) {
        call.resolve(preferencesObject());
        return;
      }
      FeedbackPolicy.Preferences patched = preferences.patch(updates);
      // On a failed commit the in-memory preferences stay unchanged, matching what is stored.
      if (!writePreferences(store, patched)) {
        call.reject("Could not save interaction feedback preferences");
        return;
      }
      preferences = patched;
    }
    // Turning sound off, unchoosing or setting volume 0 also silences streams already playing.
    if (!preferences.soundEnabled || !preferences.chosen || preferences.volume == 0) {
      stopStreams();
    }
    call.resolve(preferencesObject());
  }

  @PluginMethod
  public void play(PluginCall call) {
    String key = FeedbackPolicy.key(call.getData().opt("key"));
    if (key == null || destroyed || !foreground) {
      call.resolve();
      return;
    }
    String section = FeedbackPolicy.section(call.getData().opt("section"));
    String kind = FeedbackPolicy.kind(call.getData().opt("kind"));
    // Any present value other than Boolean.FALSE counts as quiet, including the string "false".
    boolean quiet = call.getData().has("quiet") && !Boolean.FALSE.equals(call.getData().opt("quiet"));
    // Captured once, so a pause during this call stops both the haptic and the sound.
    long generation = lifecycleGeneration;
    performHaptic(kind, generation);
    try {
      FeedbackPolicy.Preferences snapshot = preferences;
      if (soundAllowed(snapshot, quiet)) {
        int sectionIndex = 0;
        // Finds the section's position. A section outside SECTIONS runs the index past the array,
        // and the exception is swallowed by the catch below.
        while (!FeedbackSound.SECTIONS[sectionIndex].equals(section)) {
          sectionIndex += 1;
        }
        // Example: section index 1 with variant 3 selects sample 19.
        int sample = sectionIndex * 16 + FeedbackSound.variant(key);
        synchronized (audioLock) {
          // Conditions are re-checked under the lock because pause, destroy or preparation may
          // have changed them since the unlocked checks.
          if (!destroyed && foreground && generation == lifecycleGeneration
              && pool != null && loaded[sample]) {
            // Reuse the oldest stream slot, stopping whatever still plays there.
            int victim = streams[streamCursor];
            if (victim != 0) {
              pool.stop(victim);
            }
            float gain = snapshot.volume;
            // The same volume is used for both channels. A failed play returns 0, which leaves the
            // slot empty.
            streams[streamCursor] =
                pool.play(samples[sample], gain, gain, 1, 0, FeedbackSound.rate(key));
            // With 4 slots the cursor goes 0, 1, 2, 3, 0, so the fifth sound replaces the first.
            streamCursor = (streamCursor + 1) % MAX_STREAMS;
          }
        }
      }
    } catch (RuntimeException ignored) {
    }
    call.resolve();
  }

  private boolean soundAllowed(FeedbackPolicy.Preferences snapshot, boolean quiet) {
    // Without these system services, sound is never played.
    if (audioManager == null || notificationManager == null) {
      return false;
    }
    // The policy also gets system state: ringer in normal mode, Do Not Disturb allowing all, music
    // volume above zero, and audio mode normal.
    return FeedbackPolicy.allowSound(
        snapshot.chosen,
        snapshot.soundEnabled,
        foreground && !destroyed,
        audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL,
        notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL,
        snapshot.volume > 0 && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0,
        audioManager.getMode() == AudioManager.MODE_NORMAL,
        quiet);
  }

  private void performHaptic(final String kind, final long generation) {
    if (!preferences.hapticsEnabled) {
      return;
    }
    // Increment first, then undo if over the cap, so at most four haptics are queued at once.
    if (pendingHaptics.incrementAndGet() > MAX_STREAMS) {
      pendingHaptics.decrementAndGet();
      return;
    }
    // Used to drop a haptic that waited more than 100 ms on the main thread.
    final long queuedAt = SystemClock.uptimeMillis();
    main.post(
        () -> {
          try {
            // Drop haptics that became stale while queued.
            if (destroyed || !foreground || generation != lifecycleGeneration
                || !preferences.hapticsEnabled
                || SystemClock.uptimeMillis() - queuedAt > 100
                || getActivity() == null) {
              return;
            }
            // On API 30 and up, selection and toggle use CLOCK_TICK. Everything else uses
            // KEYBOARD_TAP.
            int constant =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && ("selection".equals(kind) || "toggle".equals(kind))
                    ? HapticFeedbackConstants.CLOCK_TICK
                    : HapticFeedbackConstants.KEYBOARD_TAP;
            getActivity().getWindow().getDecorView().performHapticFeedback(constant);
          } catch (RuntimeException ignored) {
          } finally {
            // Runs on every exit, including the early return, so the counter always comes back
            // down.
            pendingHaptics.decrementAndGet();
          }
        });
  }

  /**
   * Runs on the preparation thread, off the main thread.
   */
  private void prepareSounds() {
    try {
      synchronized (audioLock) {
        if (destroyed) {
          return;
        }
        AudioAttributes.Builder attributes =
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // On API 29 and up, other apps may not capture these sounds.
          attributes.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        pool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes.build()).build();
        pool.setOnLoadCompleteListener(
            (soundPool, sampleId, status) -> {
              synchronized (audioLock) {
                // Ignores callbacks after destroy or from a pool other than the current one.
                if (destroyed || soundPool != pool) {
                  return;
                }
                for (int index = 0; index < samples.length; index += 1) {
                  if (samples[index] == sampleId) {
                    // Status 0 means the load succeeded.
                    loaded[index] = status == 0;
                    break;
                  }
                }
                loadResponses += 1;
                if (loadResponses == SAMPLE_COUNT) {
                  finishPreparation();
                }
              }
            });
      }

      File directory = new File(appContext.getCacheDir(), "interaction-feedback-v1");
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Feedback cache unavailable");
      }
      for (int sectionIndex = 0; sectionIndex < FeedbackSound.SECTIONS.length; sectionIndex += 1) {
        for (int variantIndex = 0; variantIndex < 16; variantIndex += 1) {
          // Checked before each cue so destroy stops the work quickly.
          if (destroyed) {
            return;
          }
          int sample = sectionIndex * 16 + variantIndex;
          File target = new File(directory, "cue-" + sample + ".wav");
          byte[] wav =
              FeedbackSound.wav(
                  FeedbackSound.pcm(FeedbackSound.SECTIONS[sectionIndex], variantIndex));
          // Write to a temporary file first so a partial write never replaces a cue.
          synchronized (CACHE_LOCK) {
            // CACHE_LOCK is static, so plugin instances never write the same cache file at once.
            File temporary = new File(directory, "cue-" + sample + ".pending");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
              output.write(wav);
            }
            if (!temporary.renameTo(target)) {
              throw new IOException("Feedback cache write failed");
            }
          }

          synchronized (audioLock) {
            if (destroyed || pool == null) {
              return;
            }
            // pool.load returns 0 when the load cannot be queued.
            samples[sample] = pool.load(target.getAbsolutePath(), 1);
            // A failed load never reports completion, so count it here.
            if (samples[sample] == 0) {
              loadResponses += 1;
            }
          }
        }
      }

      synchronized (audioLock) {
        // Covers the case where every load reported, or failed to queue, before the loop ended.
        // Repeat calls are harmless.
        if (loadResponses == SAMPLE_COUNT) {
          finishPreparation();
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // Any failure ends preparation at once so waiters are released. Samples already loaded stay
      // playable.
      finishPreparation();
    }
  }

  private void finishPreparation() {
    ArrayList<PluginCall> waiters;
    synchronized (audioLock) {
      // Makes finishPreparation idempotent across all of its callers.
      if (preparationFinished) {
        return;
      }
      preparationFinished = true;
      // Waiters are copied and then resolved outside the lock.
      waiters = new ArrayList<>(preferenceWaiters);
      preferenceWaiters.clear();
    }
    main.removeCallbacks(readinessTimeout);
    for (PluginCall waiter : waiters) {
      waiter.resolve(preferencesObject());
    }
  }

  static FeedbackPolicy.Preferences readPreferences(SharedPreferences preferences) {
    // Lays the stored values over the defaults.
    return FeedbackPolicy.Preferences.defaults().patch(preferences.getAll());
  }

  static boolean writePreferences(
      SharedPreferences preferences, FeedbackPolicy.Preferences values) {
    // commit writes synchronously and reports success, which setPreferences relies on.
    return preferences
        .edit()
        .putBoolean("soundEnabled", values.soundEnabled)
        .putBoolean("hapticsEnabled", values.hapticsEnabled)
        .putFloat("volume", values.volume)
        .putBoolean("chosen", values.chosen)
        .commit();
  }

  private JSObject preferencesObject() {
    // Reads the volatile once so all four fields come from one snapshot.
    FeedbackPolicy.Preferences values = preferences;
    JSObject result = new JSObject();
    result.put("soundEnabled", values.soundEnabled);
    result.put("hapticsEnabled", values.hapticsEnabled);
    result.put("volume", values.volume);
    result.put("chosen", values.chosen);
    return result;
  }

  private void stopStreams() {
    synchronized (audioLock) {
      if (pool == null) {
        return;
      }
      for (int index = 0; index < streams.length; index += 1) {
        if (streams[index] != 0) {
          pool.stop(streams[index]);
        }
        // Resets each slot so play never stops an old stream ID.
        streams[index] = 0;
      }
    }
  }

  @Override
  protected void handleOnResume() {
    // A resume after destroy is ignored.
    if (!destroyed) {
      foreground = true;
    }
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    // Invalidates queued haptics and any play that captured the old generation.
    lifecycleGeneration += 1;
    stopStreams();
  }

  @Override
  protected void handleOnDestroy() {
    // Set before finishPreparation, so getPreferences calls after destroy return immediately.
    destroyed = true;
    foreground = false;
    lifecycleGeneration += 1;
    finishPreparation();
    synchronized (audioLock) {
      if (pool != null) {
        // The listener is removed before release so no load callback runs on a released pool.
        pool.setOnLoadCompleteListener(null);
        pool.release();
        pool = null;
      }
    }
    if (preparationThread != null) {
      // Anything still running on that thread sees destroyed and returns.
      preparationThread.quitSafely();
    }
  }
}
