package com.lorvibex.app;

import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Reads the reader's text aloud with Android's TextToSpeech. */
@CapacitorPlugin(name = "ReaderSpeech")
public class ReaderSpeechPlugin extends Plugin {
    private TextToSpeech speech;
    /** Set on the main thread once the engine reports that it is ready. */
    private volatile boolean ready;

    @Override
    public void load() {
        speech = new TextToSpeech(getContext(), status -> ready = status == TextToSpeech.SUCCESS);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "").trim();
        if (text.isEmpty()) {
            call.reject("Text to read is required");
            return;
        }
        // Calls before the engine is ready are refused rather than queued.
        if (!ready) {
            call.reject("Reading aloud is not ready yet");
            return;
        }
        // A new text replaces whatever is still being read.
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, call.getCallbackId()) != TextToSpeech.SUCCESS) {
            call.reject("Reading aloud failed");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        speech.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        speech.shutdown();
    }
}
