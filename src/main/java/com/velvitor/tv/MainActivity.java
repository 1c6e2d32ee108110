/*
 * Shows either a full-screen video surface or a pairing layout with a four-digit code, the device
 * name and the local IP. onStart takes a Wi-Fi multicast lock and creates a StreamServer, which
 * reports events through the Listener methods and obtains a render Surface through awaitSurface;
 * onStop stops that server. Listener calls come in on other threads and are reposted to the main
 * thread through ui. The surface is shared under surfaceLock: the SurfaceHolder callback publishes
 * it and wakes any waiters, and its destruction ends the current session.
 */
package com.velvitor.tv;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Единственный экран: либо чёрный полноэкранный плеер, либо макет ожидания (бренд, код, IP).
 */
public class MainActivity extends Activity implements StreamServer.Listener, StreamServer.SurfaceProvider {

    /**
     * Created anew in every onStart and set to null in onStop, which is why every use checks for
     * null.
     */
    private StreamServer server;
    private WifiManager.MulticastLock multicastLock;

    // --- вью ---
    private FrameLayout root;
    private SurfaceView video;
    private View pairing;
    /**
     * Filled by buildCells; onCode writes one character of the code into each.
     */
    private TextView[] digits = new TextView[4];
    private View[] cells = new View[4];
    private TextView status;
    private TextView netinfo;
    private Typeface light, medium, semibold;

    /**
     * The last reported stream size, read and written only on the main thread through ui posts.
     */
    private int videoW, videoH;
    /** Surface для рендера; null до создания и после уничтожения. Под {@link #surfaceLock}. */
    private volatile android.view.Surface surface;
    private final Object surfaceLock = new Object();

    private String tvName;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        goImmersive();

        // The fonts are loaded before buildCells, which applies semibold to the digits; a missing
        // asset falls back to the default typeface.
        light = font("manrope_light.ttf");
        medium = font("manrope_medium.ttf");
        semibold = font("manrope_semibold.ttf");

        root = findViewById(R.id.root);
        video = findViewById(R.id.video);
        pairing = findViewById(R.id.pairing);
        status = findViewById(R.id.status);
        netinfo = findViewById(R.id.netinfo);

        TextView logo = findViewById(R.id.logo);
        SpannableString logoText = new SpannableString("tv.most");
        // Colors the first two characters, "tv", with the gold resource.
        logoText.setSpan(new ForegroundColorSpan(compatColor(R.color.gold)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logo.setText(logoText);
        logo.setTypeface(semibold);
        logo.setLetterSpacing(0.02f);

        TextView badge = findViewById(R.id.badge);
        badge.setTypeface(medium);
        TextView eyebrow = findViewById(R.id.eyebrow);
        eyebrow.setTypeface(medium);
        ((TextView) findViewById(R.id.company)).setTypeface(medium);
        ((TextView) findViewById(R.id.title)).setTypeface(light);
        ((TextView) findViewById(R.id.hint)).setTypeface(medium);
        status.setTypeface(medium);
        netinfo.setTypeface(medium);

        buildCells();
        tvName = deviceName();
        badge.setText(tvName);

        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                synchronized (surfaceLock) {
                    // The surface is published and notifyAll is called under the same lock, so a
                    // thread in awaitSurface cannot miss the wake-up between its check and its
                    // wait.
                    surface = holder.getSurface();
                    surfaceLock.notifyAll();
                }
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                synchronized (surfaceLock) { surface = null; }
                // With no surface left to draw on, the active session is ended.
                if (server != null) server.disconnect();
            }
        });

        startAmbientAnimations();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lock is taken before the server starts and is released in onStop.
        acquireMulticast();
        int[] dim = displaySize();
        // The display size is passed as the long side, then the short side, whatever the
        // orientation.
        server = new StreamServer(this, this, tvName, dim[0], dim[1]);
        server.start();
        updateNetInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (server != null) {
            server.stop();
            server = null;
        }
        // No animation here, so the pairing layout is already fully visible when the activity
        // comes back.
        showPairing(false);
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied on each focus gain, because the system bars can return
        // while another window has focus.
        if (hasFocus) goImmersive();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Во время стрима «Назад» не выбрасывает из приложения — он закрывает сессию.
        if (keyCode == KeyEvent.KEYCODE_BACK && server != null && server.isStreaming()) {
            server.disconnect();
            // Returning true consumes the key, so the activity is not finished.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---------------- StreamServer.Listener ----------------

    @Override
    public void onCode(String code) {
        ui.post(() -> {
            // The code must have at least four characters; each cell gets one, and then the cells
            // replay their entrance animation.
            for (int i = 0; i < 4; i++) digits[i].setText(String.valueOf(code.charAt(i)));
            animateCellsIn();
        });
    }

    @Override
    public void onConnecting(String clientName) {
        ui.post(() -> {
            status.setText(getString(R.string.status_connecting, clientName));
            netinfo.setText("");
        });
    }

    @Override
    public void onVideoSize(int w, int h) {
        ui.post(() -> {
            // The video is relaid out only when the size actually changes, so repeated reports
            // cost nothing.
            if (w != videoW || h != videoH) {
                videoW = w;
                videoH = h;
                fitVideo();
            }
        });
    }

    @Override
    public void onFirstFrame() {
        // The pairing layout stays up until the server reports its first frame, so the viewer
        // never faces an empty black surface.
        ui.post(this::hidePairing);
    }

    @Override
    public void onDisconnected() {
        ui.post(() -> {
            status.setText(R.string.status_waiting);
            updateNetInfo();
            // Returns the status line to waiting, refreshes the IP and fades the pairing layout
            // back in.
            showPairing(true);
        });
    }

    @Override
    public android.view.Surface awaitSurface(long timeoutMs) {
        // The deadline is fixed once, so each wake-up waits only the remaining time. For example,
        // with timeoutMs 2000 and a wake-up after 500 ms with no valid surface, the next wait is
        // about 1500 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (surfaceLock) {
            // A loop rather than a single wait handles spurious wake-ups, and also a surface that
            // exists but is not yet valid or is no longer valid.
            while (surface == null || !surface.isValid()) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) return null;
                // An interruption is treated like a timeout and yields null.
                try { surfaceLock.wait(wait); } catch (InterruptedException e) { return null; }
            }
            return surface;
        }
    }

    // ---------------- ожидание ----------------

    private void buildCells() {
        LinearLayout row = findViewById(R.id.cells);
        // Each cell is 108 × 136 dp with an 11 dp margin on both sides, so neighbouring cells sit
        // 22 dp apart.
        int w = dp(108), h = dp(136), gap = dp(11);
        for (int i = 0; i < 4; i++) {
            FrameLayout cell = new FrameLayout(this);
            cell.setBackgroundResource(R.drawable.cell_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            lp.leftMargin = gap;
            lp.rightMargin = gap;
            cell.setLayoutParams(lp);

            TextView digit = new TextView(this);
            digit.setTypeface(semibold);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 66);
            digit.setTextColor(compatColor(R.color.text));
            digit.setGravity(Gravity.CENTER);
            digit.setIncludeFontPadding(false);
            digit.setShadowLayer(dp(18), 0, 0, 0x55D6B680);
            // Небольшой отступ снизу чуть поднимает цифру в ячейке.
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            tlp.bottomMargin = dp(6);
            cell.addView(digit, tlp);

            row.addView(cell);
            cells[i] = cell;
            digits[i] = digit;
        }
    }

    private void animateCellsIn() {
        for (int i = 0; i < 4; i++) {
            View c = cells[i];
            // Cancelling first lets a new code restart the animation from the hidden state instead
            // of continuing an old one.
            c.animate().cancel();
            c.setAlpha(0f);
            c.setTranslationY(dp(18));
            c.setScaleX(0.96f);
            c.setScaleY(0.96f);
            // The starts are staggered: cells 0 to 3 begin at 120, 190, 260 and 330 ms.
            c.animate().alpha(1f).translationY(0).scaleX(1f).scaleY(1f)
                    .setStartDelay(120 + i * 70L).setDuration(520)
                    .setInterpolator(new DecelerateInterpolator(2.2f)).start();
        }
    }

    /** Едва заметное дыхание: точка и ореол. */
    private void startAmbientAnimations() {
        // The dot fades between full and quarter opacity over 1.1 s each way, and the glow between
        // full and 0.55 over 4.2 s each way; both repeat forever.
        ObjectAnimator dot = ObjectAnimator.ofFloat(findViewById(R.id.dot), View.ALPHA, 1f, 0.25f);
        dot.setDuration(1100);
        dot.setRepeatMode(ValueAnimator.REVERSE);
        dot.setRepeatCount(ValueAnimator.INFINITE);
        dot.start();

        ObjectAnimator glow = ObjectAnimator.ofFloat(findViewById(R.id.glow), View.ALPHA, 1f, 0.55f);
        glow.setDuration(4200);
        glow.setRepeatMode(ValueAnimator.REVERSE);
        glow.setRepeatCount(ValueAnimator.INFINITE);
        glow.start();
    }

    private void hidePairing() {
        pairing.animate().cancel();
        pairing.animate().alpha(0f).setDuration(260)
                .withEndAction(() -> pairing.setVisibility(View.INVISIBLE)).start();
    }

    private void showPairing(boolean animate) {
        // Cancelling stops a running fade-out, so its end action cannot hide the overlay again
        // after it is shown.
        pairing.animate().cancel();
        pairing.setVisibility(View.VISIBLE);
        if (animate) pairing.animate().alpha(1f).setDuration(260).start();
        else pairing.setAlpha(1f);
    }

    // ---------------- видео ----------------

    /** Масштаб «вписать с сохранением пропорций», без обрезки кадра. */
    private void fitVideo() {
        int containerW = root.getWidth(), containerH = root.getHeight();
        // Before layout the root has zero size, so the method reposts itself until the sizes are
        // known.
        if (containerW == 0 || containerH == 0 || videoW == 0 || videoH == 0) {
            root.post(this::fitVideo);
            return;
        }
        // fullWidthH is the height the video would need at full container width; long arithmetic
        // avoids int overflow. In a 1920 × 1080 container, 1280 × 720 video gives fullWidthH =
        // 1080, which fits, so the surface is 1920 × 1080. A 720 × 1280 video gives fullWidthH =
        // 3413, so the height is capped at 1080 and the width becomes 1080 × 720 / 1280 = 607.
        long fullWidthH = (long) containerW * videoH / videoW;
        int outW, outH;
        if (fullWidthH <= containerH) { outW = containerW; outH = (int) fullWidthH; }
        else { outH = containerH; outW = (int) ((long) containerH * videoW / videoH); }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(outW, outH, Gravity.CENTER);
        video.setLayoutParams(lp);
    }

    // ---------------- служебное ----------------

    private void updateNetInfo() {
        String ip = localIp();
        // Adds a separator before the address; when no IPv4 address is found, a fixed no-network
        // label is shown instead.
        netinfo.setText(ip != null ? ("   ·   " + ip) : ("   ·   нет сети"));
    }

    private void goImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private Typeface font(String name) {
        try {
            // Any failure to read the asset falls back to Typeface.DEFAULT.
            return Typeface.createFromAsset(getAssets(), "fonts/" + name);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    private int compatColor(int id) {
        // Before API 23 the deprecated Resources.getColor is used; ApiCompat keeps the newer call
        // behind the version check.
        return Build.VERSION.SDK_INT >= 23 ? ApiCompat.getColor(this, id)
                : getResources().getColor(id);
    }

    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private void acquireMulticast() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                if (multicastLock == null) {
                    multicastLock = wm.createMulticastLock("tvmost");
                    // The lock is not reference-counted, so the acquire in every onStart does not
                    // stack, and the single release in onStop frees it.
                    multicastLock.setReferenceCounted(false);
                }
                multicastLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    /** [длинная, короткая] сторона экрана в пикселях. */
    private int[] displaySize() {
        android.view.Display d = getWindowManager().getDefaultDisplay();
        // On API 23+ the physical size of the current display mode is used; older versions use the
        // real display metrics.
        if (Build.VERSION.SDK_INT >= 23) {
            android.view.Display.Mode m = d.getMode();
            return new int[]{Math.max(m.getPhysicalWidth(), m.getPhysicalHeight()),
                    Math.min(m.getPhysicalWidth(), m.getPhysicalHeight())};
        }
        DisplayMetrics dm = new DisplayMetrics();
        //noinspection deprecation
        d.getRealMetrics(dm);
        return new int[]{Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels)};
    }

    /** Имя устройства: настройка device_name, иначе модель. */
    private String deviceName() {
        String n = null;
        try {
            // An exception or a blank value falls through to Build.MODEL, and a null model falls
            // through to "Android TV".
            n = Settings.Global.getString(getContentResolver(), "device_name");
        } catch (Exception ignored) {}
        if (n == null || n.trim().isEmpty()) n = Build.MODEL;
        return n == null ? "Android TV" : n.trim();
    }

    /** IP для подписи на экране: предпочитаем проводной интерфейс, иначе любой не-loopback. */
    private static String localIp() {
        String best = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    // An interface whose name starts with eth wins at once; otherwise the first
                    // other non-loopback IPv4 address is kept. Null means none was found or the
                    // enumeration failed.
                    if (ni.getName().startsWith("eth")) return ip;
                    if (best == null) best = ip;
                }
            }
        } catch (Exception ignored) {}
        return best;
    }
}
