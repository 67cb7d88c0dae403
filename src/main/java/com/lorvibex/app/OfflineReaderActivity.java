/*
 * Shows offline ebook pages one image at a time from the vault, in a capture-protected window,
 * with previous and next buttons bounded by the manifest's start and end pages. Each load runs on
 * one background thread, decodes the page bytes into a downsampled bitmap, zeroes the bytes, and
 * posts the bitmap back only if no newer request has superseded it. requestId is the shared
 * counter that lets loads, pauses and the locked state cancel older results. While resumed, a
 * repeating main-thread check re-reads the manifest and locks on failure. The nested view draws
 * the page fitted to the view with pinch zoom, pan and double-tap reset.
 */
package com.lorvibex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OfflineReaderActivity extends AppCompatActivity {
    private EbookVault vault;
    private PageView canvas;
    private TextView status;
    private Button previous;
    private Button next;
    /**
     * Zero-based page index, shown as page + 1 and restored from saved state after recreation.
     */
    private int page;
    /**
     * Bumped by every load, lock and pause; a finished decode is shown only if its id still
     * matches.
     */
    private int requestId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread serialises loads so decodes never overlap; shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Re-checks the offline manifest every second and locks the reader once it is no longer valid
    private final Runnable check = new Runnable() { public void run() { try { vault.manifest(); handler.postDelayed(this, 1000); } catch (Exception ignored) { locked(); } } };

    @Override public void onCreate(Bundle state) {
        // Secure flag is set before super.onCreate so no frame of the page can be captured.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(state);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getWindow().setHideOverlayWindows(true);
        vault = EbookVault.get(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TypedValue background = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        root.setBackgroundColor(background.data);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        Button back = new Button(this);
        back.setText("Back to Folio");
        back.setMinHeight(dp(48));
        back.setOnClickListener(view -> finish());
        root.addView(back);
        status = new TextView(this);
        status.setTextSize(16);
        status.setPadding(0, dp(8), 0, dp(8));
        root.addView(status);
        canvas = new PageView();
        root.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout controls = new LinearLayout(this);
        controls.setPadding(0, dp(8), 0, 0);
        previous = new Button(this);
        previous.setText("Previous");
        previous.setMinHeight(dp(48));
        next = new Button(this);
        next.setText("Next");
        next.setMinHeight(dp(48));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        weight.setMargins(dp(4), 0, dp(4), 0);
        controls.addView(previous, weight);
        controls.addView(next, weight);
        root.addView(controls);
        // Buttons change page before loading; both are disabled during a load and re-enabled only
        // within start to end, keeping page in range.
        previous.setOnClickListener(view -> { page--; load(); });
        next.setOnClickListener(view -> { page++; load(); });
        setContentView(root);
        // A fresh start opens the manifest's start page, a recreation the saved page; no load
        // happens here, the first one runs in onResume, and a failing manifest locks at once.
        try { page = state == null ? vault.manifest().getInt("start") : state.getInt("page"); } catch (Exception ignored) { locked(); }
    }

    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 gives round(44.0) = 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void load() {
        int id = ++requestId;
        previous.setEnabled(false);
        next.setEnabled(false);
        // Clearing first recycles the shown page, so two full pages are not held at once.
        canvas.setBitmap(null);
        status.setText("Opening private page…");
        worker.execute(() -> {
            try {
                JSONObject manifest = vault.manifest();
                byte[] data = vault.page(page);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // The bounds-only decode reads the size without allocating pixels; a zero or
                // negative size means the bytes are not a decodable image.
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IllegalStateException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Downsample so the longest side stays at most 4096 pixels
                int sample = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2;
                // Example: a 10000×6000 page gives 10000 > 4096, then 5000 > 4096, then 2500, so
                // sample 4 decodes about 2500×1500.
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // The page bytes are zeroed as soon as decoding returns, whether or not it
                // produced a bitmap.
                Arrays.fill(data, (byte) 0);
                if (bitmap == null) throw new IllegalStateException();
                runOnUiThread(() -> {
                    // Runs on the UI thread, where requestId is also changed, so the comparison
                    // sees the latest value; a superseded result or one reaching a finishing
                    // activity is recycled rather than shown.
                    if (id != requestId || isFinishing()) bitmap.recycle();
                    else {
                        canvas.setBitmap(bitmap);
                        // The expiry is read as epoch milliseconds and formatted in local time.
                        status.setText(manifest.optString("title") + "\nPage " + (page + 1) + " • Private offline reading\nConnect to renew by " + android.text.format.DateFormat.format("d MMM, HH:mm", manifest.optLong("expires")));
                        previous.setEnabled(page > manifest.optInt("start"));
                        next.setEnabled(page < manifest.optInt("end"));
                    }
                });
            } catch (Exception ignored) {
                // Errors from a superseded request are ignored; only the current one locks.
                runOnUiThread(() -> { if (id == requestId) locked(); });
            }
        });
    }

    private void locked() {
        // Bumping requestId makes any in-flight decode discard its bitmap instead of replacing the
        // locked state.
        requestId++;
        if (canvas != null) canvas.setBitmap(null);
        status.setText("Offline access unavailable. Connect to Folio and prepare pages again.");
        previous.setEnabled(false);
        next.setEnabled(false);
    }

    /**
     * Loading on every resume re-checks the manifest and redraws the page that onPause cleared.
     */
    @Override protected void onResume() { super.onResume(); load(); handler.post(check); }
    /**
     * Pausing stops the checks, cancels pending results and drops the bitmap, so no page stays
     * decoded in the background.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(check); requestId++; canvas.setBitmap(null); }
    /**
     * shutdownNow interrupts queued and running decodes; a result that still arrives is discarded
     * because onPause already bumped requestId.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(check); worker.shutdownNow(); super.onDestroy(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("page", page); super.onSaveInstanceState(state); }

    /**
     * Draws the bitmap fitted to the view times zoom, centred and offset by the pan, which onDraw
     * clamps so a page larger than the view never shows a gap at its edge.
     */
    private final class PageView extends View {
        Bitmap bitmap;
        float zoom = 1, panX, panY;
        final ScaleGestureDetector scale;
        final GestureDetector gestures;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PageView() {
            super(OfflineReaderActivity.this);
            setContentDescription("Ebook page. Pinch to zoom, drag to pan, double tap to reset.");
            scale = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Zoom multiplies by each gesture step and is clamped to 1 through 4, e.g. 3.5 ×
                // 1.5 = 5.25 becomes 4.
                @Override public boolean onScale(ScaleGestureDetector detector) { zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor())); invalidate(); return true; }
            });
            gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                // Double tap toggles between fit (1) and 2×, resetting the pan either way.
                @Override public boolean onDoubleTap(MotionEvent event) { zoom = zoom > 1 ? 1 : 2; panX = panY = 0; invalidate(); return true; }
                // Drags pan only when zoomed and not mid-pinch; the distances are subtracted
                // because they are reported opposite to the finger's motion.
                @Override public boolean onScroll(MotionEvent start, MotionEvent end, float dx, float dy) { if (!scale.isInProgress() && zoom > 1) { panX -= dx; panY -= dy; invalidate(); } return true; }
                // Returning true from onDown lets the detector go on to report the scrolls and
                // double taps that follow.
                @Override public boolean onDown(MotionEvent event) { return true; }
            });
        }
        /**
         * The old bitmap is recycled only after the field is replaced, so onDraw never sees a
         * recycled bitmap, and each new page starts unzoomed.
         */
        void setBitmap(Bitmap value) { Bitmap old = bitmap; bitmap = value; zoom = 1; panX = panY = 0; invalidate(); if (old != null) old.recycle(); }
        @Override protected void onDraw(android.graphics.Canvas destination) {
            super.onDraw(destination);
            if (bitmap == null) return;
            // Example: a 1000×1500 bitmap in a 1080×1800 view gives min(1.08, 1.2) = 1.08; at zoom
            // 2 it draws 2160×3240, so maxX = 540 and maxY = 720.
            float base = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom;
            float width = bitmap.getWidth() * base, height = bitmap.getHeight() * base;
            float maxX = Math.max(0, (width - getWidth()) / 2), maxY = Math.max(0, (height - getHeight()) / 2);
            panX = Math.max(-maxX, Math.min(maxX, panX)); panY = Math.max(-maxY, Math.min(maxY, panY));
            RectF target = new RectF((getWidth() - width) / 2 + panX, (getHeight() - height) / 2 + panY, (getWidth() + width) / 2 + panX, (getHeight() + height) / 2 + panY);
            destination.drawBitmap(bitmap, null, target, paint);
        }
        /**
         * Both detectors see every event so a pinch and a drag or double tap can be recognised in
         * the same stream.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { scale.onTouchEvent(event); gestures.onTouchEvent(event); return true; }
    }
}
