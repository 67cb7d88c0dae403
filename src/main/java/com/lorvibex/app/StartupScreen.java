package com.lorvibex.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Startup overlay over the bridge WebView: plays the intro over its poster with the loading status
 * until the first page finishes, shows the connection error with Retry, and can be replayed. Each
 * showing calls onDone once, when it goes away.
 */
final class StartupScreen {
    private final Activity activity;
    private final Runnable onDone;
    private final View root;
    private final VideoView video;
    private final ImageView poster;
    private final View status;
    private final View error;
    private final View action;
    /** The overlay is gone and onDone has run for the current showing. */
    private boolean done;
    /** The current load reached onPageFinished without a main-frame error. */
    private boolean loaded;
    /** The current load failed; the finish callbacks that follow an error leave the error up. */
    private boolean failed;

    StartupScreen(Activity activity, WebView webView, Runnable onDone) {
        this.activity = activity;
        this.onDone = onDone;
        root = activity.getLayoutInflater().inflate(R.layout.pmlt_startup, null);
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        video = root.findViewById(R.id.pmlt_startup_video);
        poster = root.findViewById(R.id.pmlt_startup_poster);
        status = root.findViewById(R.id.pmlt_startup_status);
        error = root.findViewById(R.id.pmlt_startup_error);
        action = root.findViewById(R.id.pmlt_startup_action);
        action.setOnClickListener(view -> {
            failed = false;
            showStatus(true);
            webView.reload();
        });
        video.setOnPreparedListener(player -> poster.setVisibility(View.INVISIBLE));
        // A replay has no page load to wait for, so the end of the intro closes it.
        video.setOnCompletionListener(player -> { if (loaded) finish(); });
        video.setOnErrorListener((player, what, extra) -> {
            poster.setVisibility(View.VISIBLE);
            if (loaded) finish();
            return true;
        });
        show();
    }

    void onPageStarted() {
        loaded = false;
        failed = false;
        if (!done) showStatus(true);
    }

    void onPageFinished() {
        if (failed) return;
        loaded = true;
        finish();
    }

    void showConnectionError() {
        failed = true;
        if (done) {
            done = false;
            root.setVisibility(View.VISIBLE);
            // The intro has stopped, so the error shows on the poster rather than the empty video.
            poster.setVisibility(View.VISIBLE);
        }
        showStatus(false);
    }

    void replay() {
        show();
    }

    void onResume() {
        if (!done) video.start();
    }

    void onPause() {
        if (!done) video.pause();
    }

    void destroy() {
        video.stopPlayback();
        ((ViewGroup) root.getParent()).removeView(root);
    }

    private void show() {
        done = false;
        root.setVisibility(View.VISIBLE);
        showStatus(!failed);
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        poster.setImageResource(portrait ? R.drawable.pmlt_intro_portrait_poster : R.drawable.pmlt_intro_poster);
        poster.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + (portrait ? R.raw.pmlt_intro_portrait : R.raw.pmlt_intro)));
        video.start();
    }

    private void showStatus(boolean loading) {
        status.setVisibility(loading ? View.VISIBLE : View.GONE);
        error.setVisibility(loading ? View.GONE : View.VISIBLE);
        action.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void finish() {
        if (done) return;
        done = true;
        video.stopPlayback();
        root.setVisibility(View.GONE);
        onDone.run();
    }
}
