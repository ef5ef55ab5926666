/*
 * Runs the whole app in one activity that builds every view in code. It has four modes: a
 * three-page onboarding, a four-tab shell (seal, proofs, verify, settings), and full-screen
 * overlay screens stacked on top of the shell in rootLayout. Incoming intents, picker and camera
 * results, and proof links are routed into seal or verify flows run by controller objects, each of
 * which is given this activity. References into the current tab's views live in fields only while
 * that tab is shown; showTab nulls them, so the refresh methods quietly skip hidden tabs.
 * Background work goes to the static executors, and mainHandler posts to the UI thread.
 */
package ch.galmerio.hcproof;

import app.proof.ActionClickListener;
import app.proof.ActivityClickListener;
import app.proof.ApiClient;
import app.proof.ApiException;
import app.proof.BackgroundTask;
import app.proof.BitmapCache;
import app.proof.ButtonClickListener;
import app.proof.Crypto;
import app.proof.DeferredAction;
import app.proof.DelayedRefresh;
import app.proof.DetailClickListener;
import app.proof.DialogClickListener;
import app.proof.DocumentTask;
import app.proof.ExportTarget;
import app.proof.FadeRunnable;
import app.proof.FileIconDrawable;
import app.proof.HistoryAdapter;
import app.proof.Icon;
import app.proof.InsetsListener;
import app.proof.ItemHolder;
import app.proof.JsonObject;
import app.proof.OptionClickListener;
import app.proof.ProofDetailPanel;
import app.proof.ProofDocument;
import app.proof.ProofStore;
import app.proof.ProofUploader;
import app.proof.ProofUtils;
import app.proof.ProofVerifier;
import app.proof.RecorderFactory;
import app.proof.RecordingInfo;
import app.proof.RecordingSession;
import app.proof.SealController;
import app.proof.SealRecord;
import app.proof.Settings;
import app.proof.ThumbnailLoadRunnable;
import app.proof.ToastTask;
import app.proof.UiUpdate;
import app.proof.VerifierClickListener;
import app.proof.ViewFactory;
import app.proof.ViewUtils;
import app.proof.WarmupRunnable;
import app.proof.WaveformView;
import app.proof.WindowHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Single-Activity-App mit programmatischer UI: vier Tabs und darüber gestapelte
 * Overlay-Screens. */
public class MainActivity extends Activity {

    /* Proof-Links (/v/ oder /c/ plus Hash), die in der App statt im Browser geöffnet werden. */
    public static final Pattern PROOF_URL_PATTERN =
            Pattern.compile("/(v|c)/([0-9a-fA-F]{64})(?:[/?#]|$)");

    /* Geteilter Hintergrund-Pool mit drei Threads. */
    public static final ExecutorService IO_EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * Bound to the main looper, so anything posted here, such as refreshTask or the recording
     * ticker, runs on the UI thread no matter which thread posts it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate before any view is built. Its prefs hold the onboarding flag, cached network
     * stats, identity, and pending camera targets, so all other methods assume onCreate has run.
     */
    public ProofStore store;
    public ViewFactory ui;
    public ProofUploader uploader;

    /**
     * Chooses the tab built by showTab: 1 is proofs, 2 is verify, 3 is settings, and anything else
     * builds the seal tab. With a value outside 0 to 3, no tab icon is highlighted, because the
     * styling loop compares against indexes 0 to 3 only.
     */
    public int currentTab = 0;
    /**
     * Filled each time showTab rebuilds the bar. The styling loop skips null slots, so calling it
     * before the first build is harmless.
     */
    public final View[] tabViews = new View[4];
    /**
     * rootLayout is the activity's content view. contentFrame holds the current tab and is nulled
     * by showOnboarding, which forces showTab to rebuild the whole shell.
     */
    public FrameLayout rootLayout, contentFrame;
    /**
     * Wraps the separator and the tab row. It is null while onboarding is shown, and onBackPressed
     * relies on that to skip its back-to-first-tab step.
     */
    public LinearLayout tabBar;

    /* Screen-Stack: wohin der Zurück-Button geht. Jeder Eintrag nutzt eigene Container,
     * damit Vorgänger-Zustand beim Zurückkehren erhalten bleibt. */
    public final ArrayList<ItemHolder> screenStack = new ArrayList<>();

    /* Tab-Inhalte, solange der jeweilige Tab sichtbar ist */
    public LinearLayout recentContainer, networkContainer;
    /**
     * proofCountView exists only in the proofs tab and networkNameView only in the seal tab. Both
     * are set back to null by showTab before a new tab is built.
     */
    public TextView proofCountView, networkNameView;
    /**
     * Non-null only while the proofs tab is shown; refreshProofList returns at once otherwise.
     */
    public HistoryAdapter proofAdapter;
    /**
     * Takes the chip values 0, 1, 2, 3, 4, 5, 10 and 11. Values 5 and 11 also admit neighbouring
     * icon types, as traced in refreshProofList.
     */
    public int filterCategory = 0; // 0 = alle
    /**
     * Wall-clock milliseconds of the last sync that actually went to the server; syncProofs
     * compares against it to throttle reloads.
     */
    public long lastReloadTime;

    /* Controller für Aufnahme, Import und Prüfen. */
    public RecordingSession recorderController;
    public ProofDocument importedProof;
    /**
     * Assigned only by buildVerifyTab and nulled on every tab switch. Code that calls into it
     * first goes through ensureSealTab, which guarantees it exists.
     */
    public ProofVerifier verifyController;

    /**
     * resumed is true between onResume and onPause.
     */
    public boolean resumed, busy;
    /**
     * Posted on resume and again, delayed, after a detail screen opens. Every post is preceded by
     * removeCallbacks, so at most one copy is ever queued.
     */
    public final ToastTask refreshTask = new ToastTask(this, 1);

    /* Vorschaubilder der Proof-Liste, bis 24 MB */
    public final BitmapCache thumbnailCache = new BitmapCache(25165824);

    /* Hash, dessen Proof nach der Zielwahl gespeichert wird */
    public String pendingSaveHash;
    /* Datei, die nach der Zielwahl exportiert wird */
    public File pendingExportFile;

    /* Liest den Stream ganz; mehr als maxBytes Bytes ergeben eine IOException. */
    public static byte[] readLimited(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long total = 0L;
        int n;
        // The loop ends when read returns -1 at end of stream, so an empty stream yields an empty
        // array.
        while ((n = in.read(buf)) > 0) {
            total += n;
            // The total is checked before the chunk is copied, so the buffer never holds more than
            // maxBytes. Example: with maxBytes 100000 and full 65536-byte reads, the totals are
            // 65536 and then 131072, and the second read throws before anything from it is
            // written.
            if (total > maxBytes) throw new IOException("too large");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /* Inset je Seite: 0 oben, 1 unten, 2 links, sonst rechts. */
    public static int insetFor(WindowInsets insets, int side) {
        // Reads the legacy system-window insets. Every side value other than 0, 1 and 2, for
        // example 3 or -1, falls through to the right inset.
        if (side == 0) return insets.getSystemWindowInsetTop();
        if (side == 1) return insets.getSystemWindowInsetBottom();
        if (side == 2) return insets.getSystemWindowInsetLeft();
        return insets.getSystemWindowInsetRight();
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // store, ui and uploader are created first because the onboarding and tab builders called a
        // few lines below use them right away.
        store = ProofStore.getInstance(this);
        ui = new ViewFactory(this);
        uploader = new ProofUploader(this);

        /* Edge-to-edge: die Abstände setzt der Inset-Listener. */
        if (Build.VERSION.SDK_INT >= 30) WindowHelper.disableFitsSystemWindows(getWindow());
        else {
            // Below API 30, the same draw-behind-the-bars layout is requested through the older
            // system UI visibility flags, so content can extend under the status and navigation
            // bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Transparent bars let the dark root background show through the area the content now
        // covers.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF0B0D12);
        setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());

        // The pending save hash is restored before any screen is built. A save-target result that
        // arrives after recreation (request code 7) then still finds its hash.
        if (saved != null) {
            String h = saved.getString("saveHash");
            if (h != null) pendingSaveHash = h;
        }

        // The stored onboarded flag chooses between the three-page intro and the tab shell;
        // handleIntent can set the flag later.
        if (!store.prefs.getBoolean("onboarded", false)) showOnboarding(0);
        else showTab(0);

        // The launching intent is handled only on a fresh start. After recreation, the detail
        // screen whose hash onSaveInstanceState stored is reopened instead.
        if (saved == null) handleIntent(getIntent());
        else {
            String d = saved.getString("detail");
            if (d != null) showProofDetail(d, false);
        }

        // Queued on the shared IO pool instead of being run here, so onCreate does not wait for
        // it.
        IO_EXECUTOR.execute(new WarmupRunnable());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, and handleIntent then marks this
        // same object as consumed.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // Ignores null intents, intents without an action, and the plain launcher action.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) return;
        // Rewriting the action to MAIN marks the intent as handled. Any later pass over the same
        // object, for example through getIntent, stops at the check above.
        intent.setAction(Intent.ACTION_MAIN); // einmalig konsumieren
        // Opening content from outside counts as finishing onboarding. The flag is stored and the
        // tab shell replaces the intro, giving the seal or verify screens a base underneath.
        if (!store.prefs.getBoolean("onboarded", false)) {
            store.prefs.edit().putBoolean("onboarded", true).apply();
            showTab(0);
        }

        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without a stream extra, shared text is tested for a proof link. Text that is not a
            // link produces the nothing-to-seal toast; a send with neither stream nor text does
            // nothing.
            if (stream == null) {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null && !tryHandleProofLink(text.toString())) toast(getString(R.string.err_nothing_to_seal));
                return;
            }
            sealUris(Collections.singletonList(stream));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // A multi-send without URIs is ignored. Otherwise all items go to sealUris, which
            // seals them together as one bundle.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null || uris.isEmpty()) return;
            sealUris(uris);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            Uri data = intent.getData();
            String scheme = data.getScheme() == null ? "" : data.getScheme();
            // startsWith("http") accepts both http and https. Links matching the proof pattern
            // open inside the app; other links go to openExternalUrl, which drops anything that is
            // neither a valid https address nor under the server URL.
            if (scheme.startsWith("http")) {
                if (!tryHandleProofLink(data.toString())) openExternalUrl(data.toString());
            } else {
                // Other schemes, such as content URIs of opened files, are verified. ensureSealTab
                // runs first so verifyController exists before it is used.
                ensureSealTab();
                verifyController.verifyContentUri(data); // geöffnete Datei prüfen
            }
        }
    }

    public final void sealUris(List<Uri> uris) {
        // A single item whose display name ends in .hcproof is verified instead of sealed. The
        // name is lowercased with Locale.ROOT first, so "Proof.HCPROOF" also matches.
        if (uris.size() == 1) {
            ExportTarget info = ProofUtils.queryFileInfo(this, uris.get(0));
            if (info.name != null && info.name.toLowerCase(Locale.ROOT).endsWith(".hcproof")) {
                ensureSealTab();
                verifyController.verifyContentUri(uris.get(0)); // eine geteilte .hcproof-Datei wird geprüft
                return;
            }
        }
        // Otherwise the file info of each URI is collected, in input order, into one bundle.
        // Overlays are closed, and a SealController prepares sealing the bundle as a whole.
        RecordingInfo bundle = new RecordingInfo();
        for (Uri u : uris) bundle.entries.add(ProofUtils.queryFileInfo(this, u));
        popAllScreens();
        new SealController(this, bundle).prepare();
    }

    /**
     * Prefers clip data, which carries multi-select picker results. getData is used only when the
     * clip yields no URI, so a single pick still works. Clip items without a URI are skipped, and
     * the returned list may be empty.
     */
    public static ArrayList<Uri> urisFromIntent(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        }
        if (uris.isEmpty() && intent.getData() != null) uris.add(intent.getData());
        return uris;
    }

    public final void showOnboarding(int page) {
        // Tears down overlays and the shell, and nulls tabBar and contentFrame so the next showTab
        // call rebuilds everything. page must be 0, 1 or 2 because it indexes the three-element
        // arrays below.
        popAllScreens();
        rootLayout.removeAllViews();
        tabBar = null;
        contentFrame = null;

        LinearLayout col = ui.verticalLayout();
        col.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(24));
        rootLayout.addView(col, new FrameLayout.LayoutParams(-1, -1));

        /* Kopf: Sprachwahl links, Überspringen rechts */
        LinearLayout top = ui.horizontalLayout();
        TextView lang = ui.createText(currentLanguageName(), 14, 0xFFBBBFC9, ViewFactory.mediumTypeface);
        lang.setCompoundDrawablePadding(ui.dp(8));
        Drawable globe = new FileIconDrawable(Icon.GLOBE, 0xFFBBBFC9, ui.dp(1.8f));
        globe.setBounds(0, 0, ui.dp(18), ui.dp(18));
        lang.setCompoundDrawables(globe, null, null, null);
        lang.setPadding(ui.dp(12), ui.dp(10), ui.dp(14), ui.dp(10));
        lang.setBackground(ui.rippleWrap(ui.strokedBackground(0xFF14171F, 0x17FFFFFF, 99), 99));
        lang.setOnClickListener(new ActivityClickListener(this, 17));
        top.addView(lang);
        top.addView(new View(this), ViewFactory.weightedParams());
        // Skip is offered on the first two pages only; the last page has just the start button.
        if (page < 2) {
            TextView skip = ui.createText(getString(R.string.ob_skip), 15, 0xFF858A98, ViewFactory.mediumTypeface);
            skip.setPadding(ui.dp(14), ui.dp(12), ui.dp(6), ui.dp(12));
            skip.setOnClickListener(new ActivityClickListener(this, 18));
            top.addView(skip);
        }
        col.addView(top);

        LinearLayout content = ui.verticalLayout();
        content.setGravity(Gravity.CENTER_VERTICAL);
        /* Inhalt zentriert, aber immer scrollbar, falls der Text bei großer Schrift
         * nicht mehr passt. */
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        final Icon[] icons = {Icon.LOGO, Icon.FILES, Icon.CHAIN};
        final int[] titles = {R.string.ob1_t, R.string.ob2_t, R.string.ob3_t};
        final int[] bodies = {R.string.ob1_b, R.string.ob2_b, R.string.ob3_b};

        /* Heldenbild: weicher Farbkreis hinter dem Icon */
        FrameLayout heroSpot = new FrameLayout(this);
        View spotGlow = new View(this);
        GradientDrawable spotDisc = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x33FF473E, 0x00FF473E});
        spotDisc.setCornerRadius(ui.dp(70));
        spotGlow.setBackground(spotDisc);
        heroSpot.addView(spotGlow, new FrameLayout.LayoutParams(ui.dp(150), ui.dp(150), Gravity.CENTER));
        // The first page draws its icon in white and the other two in the accent red, all on the
        // same dark badge.
        View iconBadge = ui.fileIconBadge(icons[page], page == 0 ? 0xFFFFFFFF : 0xFFFF473E, 0xFF1C2029, 108);
        heroSpot.addView(iconBadge, new FrameLayout.LayoutParams(ui.dp(108), ui.dp(108), Gravity.CENTER));
        content.addView(heroSpot, new LinearLayout.LayoutParams(-1, ui.dp(160)));

        TextView ttl = ui.createText(getString(titles[page]), 32, 0xFFF5F6F8, ViewFactory.boldTypeface);
        ttl.setLetterSpacing(-0.02f);
        ttl.setPadding(0, ui.dp(24), 0, 0);
        content.addView(ttl);

        TextView bodyTxt = ui.bodyText(getString(bodies[page]));
        bodyTxt.setTextSize(16.5f);
        bodyTxt.setPadding(0, ui.dp(12), 0, 0);
        content.addView(bodyTxt);

        /* sanftes Einblenden von Icon und Titel */
        iconBadge.setAlpha(0f);
        iconBadge.setScaleX(0.85f);
        iconBadge.setScaleY(0.85f);
        iconBadge.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420)
                .setInterpolator(new DecelerateInterpolator()).start();
        ttl.setAlpha(0f);
        ttl.setTranslationY(ui.dp(12));
        ttl.animate().alpha(1f).translationY(0).setStartDelay(80).setDuration(380).start();

        /* Seiten-Indikator */
        LinearLayout dots = ui.horizontalLayout();
        dots.setGravity(Gravity.CENTER);
        // The current page's dot is 22dp wide and accent-coloured; the others are 8dp and faint.
        // Page 1, for example, gives narrow, wide, narrow.
        for (int i = 0; i < 3; i++) {
            View dot = new View(this);
            dot.setBackground(ViewFactory.roundedBackground(i == page ? 0xFFFF473E : 0x2BFFFFFF, ui.dp(4)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(i == page ? 22 : 8), ui.dp(8));
            lp.leftMargin = ui.dp(4);
            lp.rightMargin = ui.dp(4);
            dots.addView(dot, lp);
        }
        ViewUtils.addFullWidth(ui, 8, -2, col, dots);

        // The button reads next on pages 0 and 1 and start on page 2. OptionClickListener
        // receives the page number with mode 1.
        LinearLayout btn = ui.actionRow(getString(page < 2 ? R.string.ob_next : R.string.ob_start),
                null, 0, new OptionClickListener(this, page, 1));
        ViewUtils.addFullWidth(ui, 20, ui.dp(56), col, btn);
    }

    public final void startPicker(Intent intent, int requestCode) {
        // Any launch failure, such as no activity able to handle the intent, is caught and shown
        // as the no-picker toast instead of crashing.
        try { startActivityForResult(intent, requestCode); }
        catch (Exception e) { toast(getString(R.string.err_no_picker)); }
    }

    public final void pickDocument(int requestCode, boolean multiple) {
        // Uses the system document picker, limited to openable items of any MIME type. Multiple
        // selection is requested only when asked for. The result arrives in onActivityResult under
        // the given requestCode.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startPicker(intent, requestCode);
    }

    public final String errorMessage(Exception e) {
        // Checks run in a fixed order: API errors by code, then IOExceptions by message, then
        // everything else. IOException("unreadable ...") maps to file-gone and IOException("empty
        // folder") to empty-folder. Any other IOException, including "too large" from readLimited
        // or "storage" from saveToDownloads, maps to network-unreachable.
        if (e instanceof ApiException) return apiErrorMessage(((ApiException) e).errorCode, e.getMessage());
        if (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("unreadable"))
            return getString(R.string.err_file_gone);
        if (e instanceof IOException && "empty folder".equals(e.getMessage()))
            return getString(R.string.err_empty_folder);
        if (e instanceof IOException) return getString(R.string.net_unreachable);
        // The generic text carries the message or, when there is none, the class name. An
        // unmessaged NullPointerException, for example, shows "NullPointerException".
        return getString(R.string.err_generic,
                e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    public final String apiErrorMessage(String code, String fallback) {
        // A null code means no server code is known: the fallback message is used if present,
        // otherwise network-unreachable. Unknown codes get the generic text with the fallback, or
        // with the code itself when there is no fallback.
        if (code == null) return fallback != null ? fallback : getString(R.string.net_unreachable);
        switch (code) {
            case "rate_limit": return getString(R.string.err_limit);
            case "too_many":   return getString(R.string.err_too_many);
            case "clock":      return getString(R.string.err_clock);
            case "bad_label":  return getString(R.string.err_label);
            case "bad_prev":   return getString(R.string.err_prev);
            case "bad_manifest": return getString(R.string.err_manifest);
            case "domain_check": return getString(R.string.err_domain_check);
            case "bad_identity": return getString(R.string.err_identity);
            case "bad_signature": return getString(R.string.err_signature);
            case "not_found":  return getString(R.string.v_none_t);
            case "server":     return getString(R.string.err_server);
            default: return getString(R.string.err_generic, fallback != null ? fallback : code);
        }
    }


    /** Teilt eine Datei über den System-Teilen-Dialog. */
    public final void shareFile(File file, String mimeType, String text) {
        // The URI carries only the file name, as a single path segment under the share authority;
        // the file's directory is not part of it.
        Uri contentUri = new Uri.Builder().scheme("content").authority("ch.galmerio.hcproof.share")
                .appendPath(file.getName()).build();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, contentUri);
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
        // Putting the URI in clip data as well lets the read-grant flag cover it when the chooser
        // passes the intent to the chosen app.
        send.setClipData(ClipData.newRawUri("", contentUri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapped in a chooser. Any launch failure becomes a generic error toast that names share.
        try { startActivity(Intent.createChooser(send, getString(R.string.share))); }
        catch (Exception e) { toast(getString(R.string.err_generic, "share")); }
    }

    /* Kopiert eine PDF-Datei nach Downloads/HC Proof. */
    public final void saveToDownloads(File file) throws IOException {
        // Creates a Downloads entry in the HC Proof subfolder, under the file's own name and
        // always with the PDF MIME type, then streams the bytes into it.
        ContentValues meta = new ContentValues();
        meta.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        meta.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        meta.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/HC Proof");
        Uri target = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
        // A null insert result or a null output stream becomes IOException("storage") for the
        // caller. Both streams are closed by try-with-resources even when the copy fails.
        if (target == null) throw new IOException("storage");
        try (OutputStream out = getContentResolver().openOutputStream(target);
             InputStream in = new FileInputStream(file)) {
            if (out == null) throw new IOException("storage");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }


    // ═══════════════════════════════════════════════════════════════════
    // Overlay-Screens
    // ═══════════════════════════════════════════════════════════════════

    /* Screen mit Kopfzeile (Zurück + Titel) und scrollbarem Inhalt; der Inhalt landet in bodyOut[0]. */
    public final LinearLayout buildScreen(String title, LinearLayout[] bodyOut, View.OnClickListener onBack) {
        // Callers pass a one-element array and read the scrollable body from it after the call.
        // The returned layout is what they hand to pushScreen.
        LinearLayout screen = ui.verticalLayout();
        LinearLayout bar = ui.horizontalLayout();
        bar.setPadding(ui.dp(6), ui.dp(6), ui.dp(12), ui.dp(6));
        View back = ui.fileIcon(Icon.BACK, 0xFFF5F6F8, 48);
        back.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        back.setBackground(ui.rippleWrap(ViewFactory.roundedBackground(0, ui.dp(24)), 24));
        back.setContentDescription(getString(R.string.back));
        // When onBack is null, the back icon uses the default ActivityClickListener with code 15.
        back.setOnClickListener(onBack == null ? new ActivityClickListener(this, 15) : onBack);
        bar.addView(back);
        TextView titleView = ui.createText(title, 18, 0xFFF5F6F8, ViewFactory.boldTypeface);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(ui.dp(4), 0, 0, 0);
        bar.addView(titleView, ViewFactory.weightedParams());
        screen.addView(bar);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout body = ui.verticalLayout();
        body.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(32));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll area take all the space below the title bar.
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        bodyOut[0] = body;
        return screen;
    }

    public final ItemHolder pushScreen(LinearLayout content, DelayedRefresh action) {
        // Each entry wraps its content in its own opaque frame laid on top of rootLayout. Earlier
        // screens keep their views and state underneath, which is what makes going back restore
        // them.
        ItemHolder entry = new ItemHolder();
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF0B0D12);
        // Making the frame clickable swallows touches, so taps on empty parts of an overlay never
        // reach the views beneath it.
        frame.setClickable(true);
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        entry.container = frame;
        entry.row = action;
        screenStack.add(entry);
        rootLayout.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        // The frame starts 40dp to the right and transparent, then slides in and fades up over 200
        // ms.
        frame.setTranslationX(ui.dp(40));
        frame.setAlpha(0f);
        frame.animate().translationX(0f).alpha(1f).setDuration(200)
                .setInterpolator(new DecelerateInterpolator()).start();
        // The entry is returned so callers can attach onPop or detailHash after pushing, as
        // startRecording and showProofDetail do.
        return entry;
    }

    public final void popScreen() {
        // Does nothing on an empty stack. The entry leaves the stack before its onPop runs, so
        // onPop already sees the stack without it.
        if (screenStack.isEmpty()) return;
        ItemHolder entry = screenStack.remove(screenStack.size() - 1);
        Runnable onPop = entry.onTap;
        if (onPop != null) onPop.run();
        View container = entry.container;
        // The exit reverses the entrance: 40dp to the right and fading out over 150 ms. UiUpdate
        // mode 7 receives the container as the end action once the animation finishes.
        container.animate().translationX(ui.dp(40)).alpha(0f).setDuration(150)
                .withEndAction(new UiUpdate(this, container, 7)).start();
        // Both lists refresh after every pop because the closed screen may have changed stored
        // proofs; each method returns early when its tab is not shown.
        refreshRecent();
        refreshProofList();
    }

    /**
     * Pops one screen at a time so every entry's onPop runs. With n screens open, the lists are
     * therefore refreshed n times.
     */
    public final void popAllScreens() {
        while (!screenStack.isEmpty()) popScreen();
    }

    /* Schließt den Screen und alle darüberliegenden. */
    public final void popTo(ItemHolder entry) {
        // Entries not on the stack are ignored. Otherwise screens are popped until the size equals
        // the entry's index: with a stack of 4 and the entry at index 1, three screens close, the
        // entry among them.
        int index = screenStack.indexOf(entry);
        if (index < 0) return;
        while (screenStack.size() > index) popScreen();
    }

    public final ItemHolder topScreen() {
        // Returns null when no overlay is open.
        return screenStack.isEmpty() ? null : screenStack.get(screenStack.size() - 1);
    }


    // ═══════════════════════════════════════════════════════════════════
    // Tabs
    // ═══════════════════════════════════════════════════════════════════

    public final void showTab(int index) {
        currentTab = index;

        // The shell is rebuilt when it was never built or has been torn down. A contentFrame
        // without a parent means rootLayout.removeAllViews detached it, which is what
        // showOnboarding does.
        if (tabBar == null || contentFrame == null || contentFrame.getParent() == null) {
            rootLayout.removeAllViews();
            LinearLayout wrapper = ui.verticalLayout();

            contentFrame = new FrameLayout(this);
            wrapper.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1f));

            LinearLayout bar = ui.horizontalLayout();
            bar.setBackgroundColor(0xFF0B0D12);
            bar.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
            Icon[] ic = {Icon.SEAL, Icon.PROOFS, Icon.SHIELD, Icon.SETTINGS};
            int[] lb = {R.string.tab_seal, R.string.tab_proofs, R.string.tab_verify, R.string.tab_settings};
            // Four equal-width tabs. Each tab's tag stores its Icon so the styling loop below can
            // redraw the icon in the right colour without rebuilding the tab.
            for (int i = 0; i < 4; i++) {
                LinearLayout tab = ui.verticalLayout();
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(0, ui.dp(6), 0, ui.dp(4));

                ImageView iconView = new ImageView(this);
                tab.addView(iconView, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));

                TextView label = ui.createText(getString(lb[i]), 11.5f, 0xFF858A98, ViewFactory.mediumTypeface);
                label.setPadding(0, ui.dp(3), 0, 0);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                tab.addView(label);

                tab.setTag(ic[i]);
                tab.setContentDescription(getString(lb[i]));
                // OptionClickListener receives the tab index with mode 2.
                tab.setOnClickListener(new OptionClickListener(this, i, 2));
                tab.setBackground(ui.rippleWrap(ViewFactory.roundedBackground(0, ui.dp(14)), 14));
                tabViews[i] = tab;
                bar.addView(tab, new LinearLayout.LayoutParams(0, ui.dp(58), 1f));
            }
            /* dünne Trennlinie über der Leiste */
            LinearLayout barWrap = ui.verticalLayout();
            View sep = new View(this);
            sep.setBackgroundColor(0x17FFFFFF);
            barWrap.addView(sep, new LinearLayout.LayoutParams(-1, 1));
            barWrap.addView(bar, new LinearLayout.LayoutParams(-1, -2));
            tabBar = barWrap;
            wrapper.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));
            // Inserted at index 0, so the shell sits below any overlay frames still in rootLayout;
            // the loop after it re-adds overlays that removeAllViews detached.
            rootLayout.addView(wrapper, 0, new FrameLayout.LayoutParams(-1, -1));

            /* offene Overlays wieder über die neu aufgebaute Oberfläche legen */
            for (ItemHolder e : screenStack) if (e.container.getParent() == null)
                rootLayout.addView(e.container);
        }

        // Runs on every call, rebuilt or not, so a plain tab switch only recolours. The active tab
        // gets a red icon with a 2.2dp stroke and a light label; the others get grey at 1.9dp.
        for (int i = 0; i < 4; i++) {
            boolean active = (i == currentTab);
            LinearLayout tab = (LinearLayout) tabViews[i];
            if (tab == null) continue;
            int color = active ? 0xFFFF473E : 0xFF858A98;
            /* aktiver Tab bekommt ein etwas kräftigeres Symbol */
            ((ImageView) tab.getChildAt(0)).setImageDrawable(new FileIconDrawable((Icon) tab.getTag(), color,
                    ui.dp(active ? 2.2f : 1.9f)));
            ((TextView) tab.getChildAt(1)).setTextColor(active ? 0xFFF5F6F8 : 0xFF858A98);
        }

        // The old tab and every field that pointed into it are cleared before the new tab is
        // built. Refresh methods and verify flows therefore never touch the views of a hidden tab.
        contentFrame.removeAllViews();
        networkContainer = null;
        recentContainer = null;
        networkNameView = null;
        proofCountView = null;
        proofAdapter = null;
        verifyController = null;

        View content;
        // Indexes other than 1 to 3 build the seal tab.
        switch (currentTab) {
            case 1: content = buildProofsTab(); break;
            case 2: content = buildVerifyTab(); break;
            case 3: content = buildSettingsTab(); break;
            default: content = buildSealTab(); break;
        }
        contentFrame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // The new tab fades in over 150 ms.
        content.setAlpha(0f);
        content.animate().alpha(1f).setDuration(150).start();
        // Every tab switch requests a sync. syncProofs limits server reloads to one per 10 seconds
        // and otherwise only refreshes the network display.
        syncProofs(false);
    }

    // ─── Tab 1: Siegeln (Hero) ──────────────────────────────────────────

    private View buildSealTab() {
        // networkNameView and recentContainer are kept in fields while this tab is shown so that
        // refreshNetwork and refreshRecent can update them in place.
        LinearLayout tab = ui.verticalLayout();

        /* Kopfzeile mit Netzwerk-Status-Pille */
        LinearLayout header = ui.horizontalLayout();
        header.addView(ui.fileIcon(Icon.LOGO, 0xFFFFFFFF, 34));
        TextView brand = ui.createText(getString(R.string.app_name), 21, 0xFFF5F6F8, ViewFactory.boldTypeface);
        brand.setPadding(ui.dp(10), 0, 0, 0);
        header.addView(brand, ViewFactory.weightedParams());
        // Starts as a placeholder label. refreshNetwork, reached through syncProofs at the end of
        // showTab, replaces the text and adds the coloured status dot.
        networkNameView = ui.pill("Casper", 0xFFBBBFC9, 0xFF1C2029);
        networkNameView.setCompoundDrawablePadding(ui.dp(6));
        networkNameView.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        networkNameView.setOnClickListener(new ActivityClickListener(this, 8));
        header.addView(networkNameView);
        tab.addView(header);

        /* Hero */
        TextView hero = ui.createText(getString(R.string.hero_title), 30, 0xFFF5F6F8, ViewFactory.boldTypeface);
        hero.setLetterSpacing(-0.02f);
        hero.setLineSpacing(0, 1.05f);
        hero.setPadding(0, ui.dp(22), 0, 0);
        tab.addView(hero);

        TextView sub = ui.bodyText(getString(R.string.hero_sub));
        sub.setPadding(0, ui.dp(8), 0, ui.dp(18));
        tab.addView(sub);

        /* zwei Reihen mit je drei Kacheln */
        LinearLayout row = ui.horizontalLayout();
        LinearLayout row2 = ui.horizontalLayout();
        // Tiles in a row have equal weight; the first of each row has no leading margin and the
        // others have 10dp.
        row.addView(ui.tileButton(getString(R.string.src_photo), Icon.CAMERA, true, new ActivityClickListener(this, 9)),
                ui.weightedParamsWithMargin(92, 0));
        row.addView(ui.tileButton(getString(R.string.src_video), Icon.VIDEO, false, new ActivityClickListener(this, 10)),
                ui.weightedParamsWithMargin(92, 10));
        row.addView(ui.tileButton(getString(R.string.src_audio), Icon.MIC, false, new ActivityClickListener(this, 11)),
                ui.weightedParamsWithMargin(92, 10));

        row2.addView(ui.tileButton(getString(R.string.src_files), Icon.FILES, false, new ActivityClickListener(this, 12)),
                ui.weightedParamsWithMargin(92, 0));
        row2.addView(ui.tileButton(getString(R.string.src_folder), Icon.FOLDER, false, new ActivityClickListener(this, 13)),
                ui.weightedParamsWithMargin(92, 10));
        row2.addView(ui.tileButton(getString(R.string.tab_verify), Icon.SHIELD, false,
                new ActivityClickListener(this, 14)), ui.weightedParamsWithMargin(92, 10));
        tab.addView(row);
        ViewUtils.addFullWidth(ui, 10, -2, tab, row2);

        TextView shareNote = ui.secondaryText(getString(R.string.share_tip));
        shareNote.setGravity(Gravity.CENTER);
        shareNote.setPadding(ui.dp(8), ui.dp(12), ui.dp(8), 0);
        tab.addView(shareNote);

        /* jüngste Siegel */
        recentContainer = ui.verticalLayout();
        tab.addView(recentContainer, ViewFactory.fullWidthParams(-2, 0));
        // Called as soon as the container exists so the latest proofs appear on the first build.
        refreshRecent();

        /* So funktioniert's: vier Schritte */
        tab.addView(buildSectionHeader(getString(R.string.how_title), null, null));
        final int[] hWhat = {R.string.how1_t, R.string.how2_t, R.string.how3_t, R.string.how4_t};
        final int[] hBody = {R.string.how1_b, R.string.how2_b, R.string.how3_b, R.string.how4_b};
        final Icon[] hIcon = {Icon.FILES, Icon.KEY, Icon.CHAIN, Icon.SHARE};
        LinearLayout how = ui.card();
        how.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
        // Dividers are added only between steps, so four steps get three dividers.
        for (int i = 0; i < 4; i++) {
            LinearLayout step = ui.horizontalLayout();
            step.setGravity(Gravity.TOP);
            step.setPadding(0, ui.dp(12), 0, ui.dp(12));
            View stepDot = ui.fileIconBadge(hIcon[i], 0xFFFF473E, 0x26FF473E, 40);
            step.addView(stepDot);
            LinearLayout stepText = ui.verticalLayout();
            stepText.setPadding(ui.dp(14), 0, 0, 0);
            TextView stepTitle = ui.createText(getString(hWhat[i]), 15.5f, 0xFFF5F6F8, ViewFactory.boldTypeface);
            stepText.addView(stepTitle);
            TextView stepBody = ui.bodyText(getString(hBody[i]));
            stepBody.setTextSize(14);
            stepBody.setPadding(0, ui.dp(2), 0, 0);
            stepText.addView(stepBody);
            step.addView(stepText, ViewFactory.weightedParams());
            how.addView(step);
            if (i < 3) how.addView(ui.divider());
        }
        tab.addView(how);

        LinearLayout privacy = ui.horizontalLayout();
        privacy.setGravity(Gravity.TOP);
        privacy.setPadding(ui.dp(4), ui.dp(18), ui.dp(4), 0);
        privacy.addView(ui.fileIcon(Icon.SHIELD, 0xFF858A98, 18));
        TextView privacyNote = ui.secondaryText(getString(R.string.privacy_note));
        privacyNote.setPadding(ui.dp(10), 0, 0, 0);
        privacy.addView(privacyNote, ViewFactory.weightedParams());
        tab.addView(privacy);

        return wrapInScroll(tab);
    }


    // ═══════════════════════════════════════════════════════════════════
    // Tab 2: Proofs
    // ═══════════════════════════════════════════════════════════════════

    private View buildProofsTab() {
        // Title, count line and filter chips become a non-selectable list header, so they scroll
        // together with the proof rows.
        LinearLayout header = ui.verticalLayout();
        header.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(6));
        TextView title = ui.createText(getString(R.string.proofs_title), 22, 0xFFF5F6F8, ViewFactory.boldTypeface);
        title.setLetterSpacing(-0.01f);
        header.addView(title);
        (proofCountView = ui.secondaryText("")).setPadding(0, ui.dp(4), 0, ui.dp(10));
        header.addView(proofCountView);

        /* Filter-Chips nach Kategorie */
        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = ui.horizontalLayout();
        chips.addView(chipRow);
        // Eight chips, each carrying a filter value; 0 means all. Filters 5 and 11 cover extra
        // types, as refreshProofList shows.
        int[] filters = {0, 1, 2, 3, 4, 5, 10, 11};
        for (int i = 0; i < 8; i++) {
            int filter = filters[i];
            // The selected chip is inverted to dark text on a light pill; the others get light
            // text on a stroked dark pill.
            TextView chip = ui.createText(filter == 0 ? getString(R.string.filter_all) : categoryLabel(filter), 13.5f,
                    filter == filterCategory ? 0xFF0B0D12 : 0xFFBBBFC9, ViewFactory.mediumTypeface);
            chip.setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9));
            chip.setBackground(ui.rippleWrap(filter == filterCategory
                    ? ViewFactory.roundedBackground(0xFFF5F6F8, ui.dp(99))
                    : ui.strokedBackground(0xFF14171F, 0x2BFFFFFF, 99), 99));
            // OptionClickListener receives the chip's filter value with mode 0.
            chip.setOnClickListener(new OptionClickListener(this, filter, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = ui.dp(8);
            chipRow.addView(chip, lp);
        }
        header.addView(chips);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, ui.dp(24));
        list.addHeaderView(header, null, false);
        // The adapter is stored before refreshProofList runs, because that method returns early
        // while proofAdapter is null.
        list.setAdapter(proofAdapter = new HistoryAdapter(this));
        refreshProofList();
        return list;
    }

    /**
     * Replaces whatever padding the content had with the standard tab padding. Fill viewport lets
     * short content still stretch to the screen height.
     */
    public final ScrollView wrapInScroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(28));
        scroll.addView(content);
        return scroll;
    }

    /**
     * The action link is added only when actionLabel is non-null; the title takes the remaining
     * width.
     */
    public final LinearLayout buildSectionHeader(String title, String actionLabel, ActivityClickListener onAction) {
        LinearLayout row = ui.horizontalLayout();
        row.setPadding(ui.dp(2), ui.dp(26), ui.dp(2), ui.dp(8));
        row.addView(ui.captionText(title), ViewFactory.weightedParams());
        if (actionLabel != null) {
            TextView link = ui.createText(actionLabel, 14, 0xFFFF473E, ViewFactory.mediumTypeface);
            link.setPadding(ui.dp(12), ui.dp(8), ui.dp(4), ui.dp(8));
            link.setOnClickListener(onAction);
            row.addView(link);
        }
        return row;
    }

    /**
     * Settings-style row with icon, title, optional value and chevron. A null value leaves the
     * title next to the chevron.
     */
    public final LinearLayout buildRow(Icon icon, String title, String value, View.OnClickListener onClick) {
        LinearLayout row = ui.horizontalLayout();
        row.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(14));
        row.setMinimumHeight(ui.dp(52));

        View iconView = ui.fileIcon(icon, 0xFFBBBFC9, 20);
        row.addView(iconView);

        TextView label = ui.createText(title, 15.5f, 0xFFF5F6F8, ViewFactory.mediumTypeface);
        label.setPadding(ui.dp(14), 0, ui.dp(8), 0);
        row.addView(label, ViewFactory.weightedParams());

        if (value != null) {
            TextView val = ui.createText(value, 14, 0xFF858A98, ViewFactory.regularTypeface);
            val.setSingleLine(true);
            val.setEllipsize(TextUtils.TruncateAt.END);
            // Values wider than 150dp, such as a long server host, are cut off with an ellipsis at
            // the end.
            val.setMaxWidth(ui.dp(150));
            row.addView(val);
        }

        View chevron = ui.fileIcon(Icon.CHEVRON, 0xFF858A98, 16);
        row.addView(chevron);

        /* Ripple mit abgerundeten Ecken (14dp) */
        row.setBackground(ui.rippleWrap(ViewFactory.roundedBackground(0, ui.dp(14)), 14));
        row.setOnClickListener(onClick);
        return row;
    }

    /* Statuskarte: Icon-Plakette oder, während gearbeitet wird, ein Spinner. */
    public final LinearLayout buildStatusCard(Icon icon, String title, String detail, int accent, int background,
                                              boolean loading) {
        LinearLayout card = ui.horizontalLayout();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        card.setBackground(ViewFactory.roundedBackground(background, ui.dp(20)));
        // A badge is drawn only when not loading and an icon is given; in every other case a
        // spinner is shown, so a null icon always produces a spinner.
        if (!loading && icon != null) {
            FrameLayout badge = new FrameLayout(this);
            badge.setBackground(ViewFactory.roundedBackground(accent, ui.dp(13)));
            ImageView iconView = new ImageView(this);
            iconView.setImageDrawable(new FileIconDrawable(icon, 0xFF0B0D12, ui.dp(2.6f)));
            int pad = ui.dp(8);
            iconView.setPadding(pad, pad, pad, pad);
            badge.addView(iconView, new FrameLayout.LayoutParams(-1, -1));
            card.addView(badge, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
        } else {
            // The neutral grey accent is swapped for the red accent on the spinner; every other
            // accent is used as given.
            ProgressBar spinner = ui.spinner(accent == 0xFFBBBFC9 ? 0xFFFF473E : accent);
            card.addView(spinner, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
        }
        LinearLayout text = ui.verticalLayout();
        text.setPadding(ui.dp(14), 0, 0, 0);
        text.addView(ui.createText(title, 16.5f, 0xFFF5F6F8, ViewFactory.boldTypeface));
        // The detail line is left out when it is null or empty, leaving only the title.
        if (detail != null && !detail.isEmpty()) {
            TextView detailView = ui.createText(detail, 14, 0xFFBBBFC9, ViewFactory.regularTypeface);
            detailView.setLineSpacing(0, 1.12f);
            detailView.setPadding(0, ui.dp(3), 0, 0);
            text.addView(detailView);
        }
        card.addView(text, ViewFactory.weightedParams());
        return card;
    }

    /* Prüfzeile: null = ausstehend, true = erfüllt, false = fehlgeschlagen. */
    public final LinearLayout buildCheckRow(Boolean ok, String text) {
        LinearLayout row = ui.horizontalLayout();
        row.setGravity(Gravity.TOP);
        row.setPadding(0, ui.dp(6), 0, ui.dp(6));
        int color;
        // Grey for pending, green for passed, coral for failed. The same colour drives the icon,
        // the tinted badge and, for decided checks, a lighter label.
        if (ok == null) color = 0xFF858A98;
        else if (ok) color = 0xFF3DD68C;
        else color = 0xFFFF8F7A;
        FrameLayout badge = new FrameLayout(this);
        // Keeps the colour's RGB and replaces its alpha with 0x26. Green 0xFF3DD68C, for example,
        // becomes 0x263DD68C for the badge background.
        badge.setBackground(ViewFactory.roundedBackground(color & 0xFFFFFF | 0x26000000, ui.dp(11)));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new FileIconDrawable(ok == null ? Icon.CLOCK : ok ? Icon.CHECK : Icon.CLOSE, color,
                ui.dp(2.2f)));
        int pad = ui.dp(4);
        icon.setPadding(pad, pad, pad, pad);
        badge.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        row.addView(badge, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
        // Pending checks get the dimmer label colour; decided checks get the lighter one.
        TextView label = ui.createText(text, 14, ok != null ? 0xFFBBBFC9 : 0xFF858A98, ViewFactory.regularTypeface);
        label.setPadding(ui.dp(12), ui.dp(1), 0, 0);
        row.addView(label, ViewFactory.weightedParams());
        return row;
    }


    // ═══════════════════════════════════════════════════════════════════
    // Proofs
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps at most one refresh queued when the activity resumes
        // repeatedly.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        // Dropping the queued refresh stops refresh work while the activity is in the background.
        mainHandler.removeCallbacks(refreshTask);
        /* laufende Aufnahme beim Pausieren abschließen */
        if (recorderController != null && recorderController.recording) recorderController.finishRecording();
    }

    public final void syncProofs(boolean force) {
        // Without force, a call within 10 seconds of the last reload only refreshes the network
        // display. Example: a load at t=0 and a tab switch at t=4 s skip the fetch; a call at t=12
        // s fetches again.
        if (!force && System.currentTimeMillis() - lastReloadTime < 10_000) { refreshNetwork(); return; }
        lastReloadTime = System.currentTimeMillis();
        // A fresh ApiClient is made for each sync and handed to UiUpdate mode 10 on the
        // single-thread fetch executor, so syncs run one after another.
        ApiClient api = store.newApiClient();
        FETCH_EXECUTOR.execute(new UiUpdate(this, api, 10));
        // The network display updates right away from cached stats, without waiting for the fetch.
        refreshNetwork();
    }

    public final void refreshRecent() {
        // Does nothing unless the seal tab is shown. The container is cleared on every call and
        // stays empty when no proofs exist, so no section header appears either.
        if (recentContainer == null) return;
        recentContainer.removeAllViews();
        ArrayList<SealRecord> all = store.copyItems();
        if (all.isEmpty()) return;

        recentContainer.addView(buildSectionHeader(getString(R.string.latest), getString(R.string.see_all),
                new ActivityClickListener(this, 16)));

        // Shows at most three rows, in store order: five proofs show the first three, one proof
        // shows one. Only rows after the first get an 8dp top margin.
        int shown = Math.min(3, all.size());
        for (int i = 0; i < shown; i++) {
            LinearLayout row = buildProofRow(all.get(i));
            recentContainer.addView(row, ViewFactory.fullWidthParams(-2, i == 0 ? 0 : ui.dp(8)));
        }
    }

    public final void refreshProofList() {
        if (proofAdapter == null) return;
        ArrayList<SealRecord> all = store.copyItems();
        ArrayList<SealRecord> shown = new ArrayList<>();
        int anchored = 0;
        for (SealRecord r : all) {
            // Anchored proofs are counted over all records before filtering, so the count line
            // ignores the current filter.
            if ("anchored".equals(r.status)) anchored++;
            int type = r.getIconType();
            // A record is skipped only when a filter is set, its type differs from it, and neither
            // widening applies. With filter 5, types 5, 6 and 7 pass and type 8 is skipped; with
            // filter 11, types 8, 9 and 11 pass.
            int filter = filterCategory;
            /* Filter 5 umfasst auch 6 und 7, Filter 11 auch 8 und 9 */
            if (filter != 0 && type != filter && (filter != 5 || type != 6 && type != 7)
                    && (filter != 11 || type != 8 && type != 9)) continue;
            shown.add(r);
        }
        if (proofCountView != null) {
            // Both numbers use the locale's digit grouping; 1234 becomes "1,234" in English.
            proofCountView.setText(getString(R.string.proofs_count,
                    String.format(currentLocale(), "%,d", all.size()),
                    String.format(currentLocale(), "%,d", anchored)));
        }
        // The adapter's list is replaced wholesale and the ListView redraws from it.
        proofAdapter.items = shown;
        proofAdapter.notifyDataSetChanged();
    }

    public final LinearLayout buildProofRow(SealRecord r) {
        LinearLayout row = ui.horizontalLayout();
        row.setPadding(ui.dp(10), ui.dp(10), ui.dp(12), ui.dp(10));
        row.setBackground(ui.rippleWrap(ui.strokedBackground(0xFF14171F, 0x17FFFFFF, 18), 18));
        row.setMinimumHeight(ui.dp(72));

        /* Vorschau: Typ-Icon, darüber das Vorschaubild, sobald geladen */
        FrameLayout thumb = new FrameLayout(this);
        int type = r.getIconType();
        int color = ViewFactory.kindColor(type);
        // The thumbnail background is the category colour with its alpha replaced by 0x24, a faint
        // tint of the same hue.
        thumb.setBackground(ViewFactory.roundedBackground(color & 0xFFFFFF | 0x24000000, ui.dp(14)));
        thumb.setClipToOutline(true);
        ImageView icon = new ImageView(this);
        // Recordings (kind 4) always show a microphone; everything else shows its category icon.
        icon.setImageDrawable(new FileIconDrawable(r.kind == 4 ? Icon.MIC : ViewFactory.kindOf(type), color,
                ui.dp(2)));
        float size = 54;
        // The icon side is 42 percent of the 54dp thumbnail, but at least 20dp: 0.42 × 54 = 22.68,
        // so about 22.7dp.
        int iconSize = ui.dp(Math.max(20f, 0.42f * size));
        thumb.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ImageView badge;
        // Only types 2 and 3 get a corner play or mic badge. It starts hidden and becomes visible
        // only once a real thumbnail covers the icon.
        if (type == 2 || type == 3) {
            badge = new ImageView(this);
            badge.setImageDrawable(new FileIconDrawable(type == 2 ? Icon.PLAY : Icon.MIC, 0xFFFFFFFF, ui.dp(1.8f)));
            badge.setBackground(ViewFactory.roundedBackground(0x99000000, ui.dp(9)));
            int pad = ui.dp(4);
            badge.setPadding(pad, pad, pad, pad);
            badge.setVisibility(View.GONE);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ui.dp(18), ui.dp(18),
                    Gravity.BOTTOM | Gravity.END);
            bp.rightMargin = ui.dp(4);
            bp.bottomMargin = ui.dp(4);
            thumb.addView(badge, bp);
        } else {
            badge = null;
        }
        // Memory cache first. Failing that, an existing JPEG in thumbnailDir is loaded on the IO
        // pool by ThumbnailLoadRunnable. With neither, the type icon stays.
        Bitmap cached = (Bitmap) thumbnailCache.get(r.hash);
        if (cached != null) {
            image.setImageBitmap(cached);
            icon.setVisibility(View.GONE);
            if (badge != null) badge.setVisibility(View.VISIBLE);
        } else if (new File(store.thumbsDir, r.hash + ".jpg").exists()) {
            IO_EXECUTOR.execute(new ThumbnailLoadRunnable(this, r, image, icon, badge));
        }
        thumb.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)));
        row.addView(thumb);

        LinearLayout text = ui.verticalLayout();
        text.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        TextView title = ui.createText(proofTitle(r), 15, 0xFFF5F6F8, ViewFactory.boldTypeface);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        text.addView(title);
        StringBuilder meta = new StringBuilder(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                currentLocale()).format(new Date(r.capturedAt)));
        // Packages (kind 5) with files show a plural file count instead of a size. Otherwise a
        // size of 0 or more is shown, so a negative size is left out. A three-file package, for
        // example, reads date · 3 files.
        if (r.kind == 5 && r.fileCount > 0) {
            meta.append("  \u00b7  ");
            int count = (int) r.fileCount;
            meta.append(getResources().getQuantityString(R.plurals.n_files, count, count));
        } else if (r.size >= 0) {
            meta.append("  \u00b7  ");
            meta.append(ProofUtils.formatFileSize(r.size, currentLocale()));
        }
        // Duration is appended only when positive, after the count or size.
        if (r.durationMs > 0) {
            meta.append("  \u00b7  ");
            meta.append(ProofUtils.formatDuration(r.durationMs));
        }
        TextView sub = ui.secondaryText(meta);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setPadding(0, ui.dp(2), 0, 0);
        text.addView(sub);
        row.addView(text, ViewFactory.weightedParams());

        Settings style = statusStyle(r.status);
        row.addView(ui.pill(getString(style.pillText), style.color, style.background));
        // ActionClickListener receives the record with mode 1.
        row.setOnClickListener(new ActionClickListener(this, r, 1));
        return row;
    }

    /**
     * Maps a status to title, description and pill-text resources, a colour, that colour at 0x1F
     * alpha, and an icon. Any status not listed, null included, gets the sealed style. Revoked
     * reuses its title string as pill text.
     */
    public static Settings statusStyle(String status) {
        if ("anchored".equals(status)) {
            return new Settings(R.string.st_anchored, R.string.sd_anchored, R.string.pill_anchored,
                    0xFF3DD68C, 0x1F3DD68C, Icon.CHECK);
        }
        if ("submitted".equals(status)) {
            return new Settings(R.string.st_submitted, R.string.sd_submitted, R.string.pill_anchoring,
                    0xFF62AEFF, 0x1F62AEFF, Icon.CHAIN);
        }
        if ("test".equals(status)) {
            return new Settings(R.string.st_test, R.string.sd_test, R.string.pill_test,
                    0xFFA5A6FF, 0x1FA5A6FF, Icon.CHECK);
        }
        if ("revoked".equals(status)) {
            return new Settings(R.string.st_revoked, R.string.sd_revoked, R.string.st_revoked,
                    0xFFFF8F7A, 0x1FFF8F7A, Icon.ALERT);
        }
        if ("rejected".equals(status)) {
            return new Settings(R.string.st_rejected, R.string.sd_rejected, R.string.pill_rejected,
                    0xFFFF8F7A, 0x1FFF8F7A, Icon.ALERT);
        }
        if ("local".equals(status)) {
            return new Settings(R.string.st_local, R.string.sd_local, R.string.pill_local,
                    0xFFF6B94A, 0x1FF6B94A, Icon.WIFI_OFF);
        }
        return new Settings(R.string.st_sealed, R.string.sd_sealed, R.string.pill_sealed,
                0xFF3DD68C, 0x1F3DD68C, Icon.CHECK);
    }

    public final void refreshNetwork() {
        // Stats are read from the copy cached in prefs. A parse failure is swallowed and treated
        // like missing stats.
        String rawStats = store.prefs.getString("stats", null);
        JsonObject stats = null;
        if (rawStats != null) try { stats = ProofUtils.parseJsonObject(rawStats); } catch (Exception ignored) {}

        if (networkNameView != null) {
            // Online only when the relay object exists and its online flag is set.
            boolean online = stats != null && stats.getObject("relay") != null && stats.getObject("relay").getBoolean("online");
            // With no stats the pill reads "Casper"; otherwise "Mainnet" when the network field is
            // "casper", and "Testnet" for any other value.
            networkNameView.setText(stats == null ? "Casper"
                    : "casper".equals(stats.getString("network")) ? "Mainnet" : "Testnet");
            // The dot is grey without stats, green when online and amber when offline.
            Drawable dot = ViewFactory.roundedBackground(
                    stats == null ? 0xFF858A98 : (online ? 0xFF3DD68C : 0xFFF6B94A), ui.dp(4));
            dot.setBounds(0, 0, ui.dp(8), ui.dp(8));
            networkNameView.setCompoundDrawables(dot, null, null, null);
        }
        // The network card exists only in the settings tab; elsewhere the method ends after
        // updating the pill.
        if (networkContainer == null) return;
        networkContainer.removeAllViews();
        // Missing stats collapse the card to a single network-unreachable row.
        if (stats == null) {
            networkContainer.addView(statusRowLabel(getString(R.string.set_network), getString(R.string.net_unreachable), 0xFFFF8F7A));
            return;
        }

        JsonObject relay = stats.getObject("relay");
        boolean online = relay != null && relay.getBoolean("online");

        LinearLayout head = ui.horizontalLayout();
        View dot = new View(this);
        dot.setBackground(ViewFactory.roundedBackground(online ? 0xFF3DD68C : 0xFFF6B94A, ui.dp(10)));
        dot.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(10), ui.dp(10)));
        head.addView(dot);
        /* pulsierender Punkt, solange das Netz erreichbar ist */
        if (online) dot.animate().alpha(0.35f).setDuration(900).withEndAction(new FadeRunnable(this, dot, 0)).start();
        TextView name = ui.createText(getString("casper".equals(stats.getString("network"))
                        ? R.string.net_mainnet : R.string.net_testnet),
                17, 0xFFF5F6F8, ViewFactory.boldTypeface);
        name.setPadding(ui.dp(10), 0, 0, 0);
        head.addView(name, ViewFactory.weightedParams());
        head.addView(ui.pill(getString(online ? R.string.net_online : R.string.pill_local),
                online ? 0xFF3DD68C : 0xFFF6B94A, online ? 0x1F3DD68C : 0x1FF6B94A));
        networkContainer.addView(head);
        if (!online) {
            TextView note = ui.secondaryText(getString(R.string.net_offline));
            note.setPadding(0, ui.dp(8), 0, 0);
            networkContainer.addView(note);
        }

        networkContainer.addView(ui.spacer(8));
        // The average is shown in seconds with one decimal, for example 1500 ms as "1.5". A
        // missing or zero value hides the row.
        long avgMs = stats.getLong("avgAnchorMs", 0L);
        if (avgMs > 0)
            networkContainer.addView(statusRowLabel(getString(R.string.net_avg),
                    getString(R.string.seconds, String.format(currentLocale(), "%.1f", avgMs / 1000.0)), 0xFFF5F6F8));
        // Submissions are always shown, as 0 when missing; bytes, signers and last anchor appear
        // only when positive.
        networkContainer.addView(statusRowLabel(getString(R.string.net_total),
                String.format(currentLocale(), "%,d", stats.getLong("submissions", 0L)), 0xFFF5F6F8));
        long bytesSealed = stats.getLong("bytesSealed", 0L);
        if (bytesSealed > 0)
            networkContainer.addView(statusRowLabel(getString(R.string.net_bytes),
                    ProofUtils.formatFileSize(bytesSealed, currentLocale()), 0xFFF5F6F8));
        long verifiedSigners = stats.getLong("verifiedSigners", 0L);
        if (verifiedSigners > 0)
            networkContainer.addView(statusRowLabel(getString(R.string.net_signers),
                    String.format(currentLocale(), "%,d", verifiedSigners), 0xFFF5F6F8));
        long last = stats.getLong("lastAnchor", 0L);
        if (last > 0) networkContainer.addView(statusRowLabel(getString(R.string.net_last),
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currentLocale()).format(new Date(last)),
                0xFFF5F6F8));
    }

    // ═══════════════════════════════════════════════════════════════════
    // Tab 3: Verify
    // ═══════════════════════════════════════════════════════════════════

    private View buildVerifyTab() {
        // The new verifier becomes verifyController immediately, so ensureSealTab callers can use
        // it once showTab returns.
        ProofVerifier verifier = new ProofVerifier(this);
        verifyController = verifier;
        ViewFactory vui = verifier.viewBuilder;
        LinearLayout tab = vui.verticalLayout();
        tab.addView(vui.fileIconBadge(Icon.SHIELD, 0xFFFF473E, 0x26FF473E, 52));
        MainActivity activity = verifier.activity;
        TextView title = vui.createText(activity.getString(R.string.verify_title), 30, 0xFFF5F6F8,
                ViewFactory.boldTypeface);
        title.setLetterSpacing(-0.02f);
        title.setLineSpacing(0, 1.05f);
        title.setPadding(0, vui.dp(16), 0, 0);
        tab.addView(title);
        TextView sub = vui.bodyText(activity.getString(R.string.verify_sub));
        sub.setPadding(0, vui.dp(8), 0, vui.dp(18));
        tab.addView(sub);
        tab.addView(vui.actionRow(activity.getString(R.string.verify_pick), Icon.FILE, 0,
                new VerifierClickListener(verifier, 0)), ViewFactory.fullWidthParams(vui.dp(56), 0));
        LinearLayout row = vui.horizontalLayout();
        row.addView(vui.actionRow(activity.getString(R.string.verify_folder), Icon.FOLDER, 1,
                new VerifierClickListener(verifier, 1)), vui.weightedParamsWithMargin(52, 0));
        row.addView(vui.actionRow(activity.getString(R.string.verify_proof_file), Icon.CERT, 1,
                new VerifierClickListener(verifier, 2)), vui.weightedParamsWithMargin(52, 10));
        ViewUtils.addFullWidth(vui, 10, -2, tab, row);
        tab.addView(vui.actionRow(activity.getString(R.string.verify_web), Icon.GLOBE, 2,
                new VerifierClickListener(verifier, 3)), ViewFactory.fullWidthParams(vui.dp(48), vui.dp(6)));
        // Both result containers are assigned to the verifier before reset is called.
        tab.addView(verifier.checkContainer = vui.verticalLayout(), ViewFactory.fullWidthParams(-2, vui.dp(8)));
        ViewUtils.addFullWidth(vui, 8, -2, tab, verifier.resultContainer = vui.verticalLayout());
        verifier.showProofContext();
        return activity.wrapInScroll(tab);
    }

    /* Wechselt zum Prüfen-Tab, falls er nicht schon offen ist. */
    public final void ensureSealTab() {
        // Shows tab 2, the verify tab, and closes overlays when that tab is not current or has no
        // controller. Afterwards verifyController is non-null because buildVerifyTab sets it.
        if (currentTab != 2 || verifyController == null) {
            popAllScreens();
            showTab(2);
        }
    }

    public final void capturePhoto(boolean isVideo) {
        // The stamp uses Locale.US so the file name always has ASCII digits, whatever the app
        // language.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String mimeType = isVideo ? "video/mp4" : "image/jpeg";
        ContentValues meta = new ContentValues();
        meta.put(MediaStore.MediaColumns.DISPLAY_NAME, "HCP_" + stamp + (isVideo ? ".mp4" : ".jpg"));
        meta.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        meta.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/HC Proof");
        // Photos and videos go to their own MediaStore collections on the primary external volume,
        // in DCIM/HC Proof.
        Uri collection = isVideo
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri saved;
        // A failing insert is treated like a null result and ends in the storage toast.
        try {
            saved = getContentResolver().insert(collection, meta);
        } catch (Exception e) {
            saved = null;
        }
        if (saved == null) { toast(getString(R.string.err_storage)); return; }

        Intent capture = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, saved);
        // A quality value of 1 asks the camera app for high quality video.
        if (isVideo) capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Clip data plus read and write grants let the camera app write into the pre-created
        // entry.
        capture.setClipData(ClipData.newRawUri("", saved));
        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        /* Ziel-Uri für onActivityResult in den Prefs merken */
        store.prefs.edit().putString("pUri", saved.toString())
                .putInt("pKind", isVideo ? 1 : 0).putString("pMime", mimeType).apply();
        try {
            // Request code 1 is photo and 2 is video; onActivityResult handles exactly these two
            // codes as camera returns.
            startActivityForResult(capture, isVideo ? 2 : 1);
        } catch (ActivityNotFoundException | SecurityException e) {
            /* Keine Kamera-App: angelegten Eintrag wieder entfernen */
            try { getContentResolver().delete(saved, null, null); } catch (Exception ignored) {}
            // Clearing the saved keys keeps a later result from picking up this failed attempt's
            // target.
            store.prefs.edit().remove("pUri").remove("pKind").remove("pMime").apply();
            toast(getString(R.string.err_no_camera));
        }
    }

    public final void startRecording() {
        // 0 is the granted result. Without permission, the request uses code 20 and
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 20);
            return;
        }
        // Stored in recorderController so onPause can finish a running recording.
        RecordingSession session = new RecordingSession(this);
        recorderController = session;
        LinearLayout[] body = new LinearLayout[1];
        MainActivity activity = session.activity;
        // The screen's back button is wired to the session (ButtonClickListener mode 0) instead
        // of the default back handler.
        LinearLayout screen = activity.buildScreen(activity.getString(R.string.rec_title), body,
                new ButtonClickListener(session, 0));
        LinearLayout content = body[0];
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewFactory rui = session.ui;
        content.addView(rui.spacer(24));
        (session.elapsedView = rui.createText("0:00", 56, 0xFFF5F6F8, ViewFactory.boldTypeface)).setGravity(Gravity.CENTER);
        session.elapsedView.setLetterSpacing(0.02f);
        content.addView(session.elapsedView);
        (session.statusView = rui.secondaryText(activity.getString(R.string.rec_starting))).setGravity(Gravity.CENTER);
        session.statusView.setPadding(0, rui.dp(6), 0, rui.dp(20));
        content.addView(session.statusView);
        WaveformView wave = session.waveformView = new WaveformView(activity);
        content.addView(wave, new LinearLayout.LayoutParams(-1, rui.dp(120)));

        FrameLayout stop = new FrameLayout(activity);
        stop.setBackground(rui.rippleWrap(ViewFactory.roundedBackground(0xFFFF473E, rui.dp(44)), 44));
        ImageView stopIcon = new ImageView(activity);
        stopIcon.setImageDrawable(new FileIconDrawable(Icon.STOP, 0xFFFFFFFF, rui.dp(2)));
        stop.addView(stopIcon, new FrameLayout.LayoutParams(rui.dp(36), rui.dp(36), Gravity.CENTER));
        stop.setContentDescription(activity.getString(R.string.rec_stop));
        stop.setOnClickListener(new ButtonClickListener(session, 1));
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(rui.dp(88), rui.dp(88));
        stopParams.topMargin = rui.dp(32);
        stopParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(stop, stopParams);
        TextView stopLabel = rui.createText(activity.getString(R.string.rec_stop), 14, 0xFFBBBFC9,
                ViewFactory.mediumTypeface);
        stopLabel.setPadding(0, rui.dp(10), 0, 0);
        content.addView(stopLabel);

        LinearLayout discard = rui.actionRow(activity.getString(R.string.rec_discard), Icon.TRASH, 2,
                new ButtonClickListener(session, 2));
        ViewUtils.addFullWidth(rui, 28, rui.dp(48), content, discard);
        TextView note = rui.secondaryText(activity.getString(R.string.rec_note));
        note.setGravity(Gravity.CENTER);
        note.setPadding(rui.dp(8), rui.dp(16), rui.dp(8), 0);
        content.addView(note);
        (session.screen = activity.pushScreen(screen, null)).onTap = new DeferredAction(session, 1);

        // The screen is pushed before the recorder is set up, so any failure below can close it
        // again with popTo.
        try {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            ContentValues meta = new ContentValues();
            meta.put(MediaStore.MediaColumns.DISPLAY_NAME, "HCP_" + stamp + ".m4a");
            meta.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
            meta.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (Build.VERSION.SDK_INT >= 31 ? Environment.DIRECTORY_RECORDINGS : Environment.DIRECTORY_MUSIC)
                            + "/HC Proof");
            // IS_PENDING 1 keeps the new audio entry hidden from other apps until the flag is
            // cleared.
            meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
            if ((session.outputUri = activity.getContentResolver()
                    .insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), meta)) == null) {
                throw new IllegalStateException("storage");
            }
            if ((session.outputFd = activity.getContentResolver().openFileDescriptor(session.outputUri, "rw")) == null) {
                throw new IllegalStateException("storage");
            }
            // From API 31 the recorder comes from RecorderFactory; older versions use the plain
            // constructor.
            MediaRecorder recorder = Build.VERSION.SDK_INT >= 31 ? RecorderFactory.createRecorder(activity) : new MediaRecorder();
            session.recorder = recorder;
            // MediaRecorder needs this order: source, output format, encoder, then parameters and
            // output, then prepare and start. The settings give mono AAC at 44.1 kHz and 128
            // kbit/s in an MP4 container.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            session.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            session.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            session.recorder.setAudioSamplingRate(44100);
            session.recorder.setAudioEncodingBitRate(128000);
            session.recorder.setAudioChannels(1);
            session.recorder.setOutputFile(session.outputFd.getFileDescriptor());
            session.recorder.prepare();
            session.recorder.start();
            // elapsedRealtime is monotonic, so the timer is not affected by clock changes.
            session.startTime = SystemClock.elapsedRealtime();
            session.recording = true;
            session.statusView.setText(activity.getString(R.string.rec_running));
            activity.mainHandler.post(session.tickTask);
        } catch (Exception e) {
            // Any failure in setup or start stops the session, shows the recorder error and closes
            // the recording screen.
            session.releaseRecorder(true);
            activity.toast(activity.getString(R.string.err_recorder));
            activity.popTo(session.screen);
        }
    }

    public final LinearLayout buildField(String label, String valueText, boolean mono,
                                         View.OnClickListener copy) {
        LinearLayout col = ui.verticalLayout();
        col.setPadding(0, ui.dp(9), 0, ui.dp(9));
        col.addView(ui.createText(label, 12.5f, 0xFF858A98, ViewFactory.regularTypeface));

        TextView val = mono ? ui.monoText(valueText)
                : ui.createText(valueText, 15, 0xFFF5F6F8, ViewFactory.mediumTypeface);
        // A copy listener turns the value red and makes it tappable; selection is switched off so
        // the tap reaches the listener.
        if (copy != null) {
            val.setTextColor(0xFFFF473E);
            val.setTextIsSelectable(false);
            val.setOnClickListener(copy);
        }
        val.setPadding(0, ui.dp(3), 0, 0);
        col.addView(val);
        return col;
    }

    public final EditText createInput(String text, String hint, int inputType) {
        // Single-line input on a stroked dark background, at least 50dp high.
        EditText input = new EditText(this);
        input.setInputType(inputType);
        input.setText(text);
        input.setHint(hint);
        input.setTextColor(0xFFF5F6F8);
        input.setHintTextColor(0xFF858A98);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        input.setBackground(ui.strokedBackground(0xFF1C2029, 0x2BFFFFFF, 14));
        input.setMinHeight(ui.dp(50));
        return input;
    }

    /** Gibt die URL nur zurück, wenn sie eine gültige https-Adresse ohne Benutzerdaten ist. */
    public static String sanitizeHttpsUrl(String s) {
        if (s == null || s.length() > 2048 || !s.regionMatches(true, 0, "https://", 0, 8)) return null;
        try {
            URI u = new URI(s);
            if ("https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null
                    && !u.getHost().isEmpty() && u.getRawUserInfo() == null) return s;
        } catch (Exception ignored) {}
        return null;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Tab 4: Einstellungen
    // ═══════════════════════════════════════════════════════════════════

    private View buildSettingsTab() {
        LinearLayout tab = ui.verticalLayout();

        TextView title = ui.createText(getString(R.string.tab_settings), 22, 0xFFF5F6F8, ViewFactory.boldTypeface);
        title.setLetterSpacing(-0.01f);
        tab.addView(title);
        tab.addView(ui.spacer(16));

        tab.addView(ui.captionText(getString(R.string.set_network)));
        // Kept in the field so refreshNetwork can rebuild the card; it is called right away to
        // fill it.
        networkContainer = ui.card();
        ViewUtils.addFullWidth(ui, 10, -2, tab, networkContainer);
        refreshNetwork();

        /* Identity */
        tab.addView(buildSectionHeader(getString(R.string.set_identity_section), null, null));
        LinearLayout identity = ui.card();
        identity.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
        String identRaw = null;
        JsonObject ident = null;
        identRaw = store.prefs.getString("identity", null);
        // Stored identity that cannot be parsed is treated as not set.
        try { if (identRaw != null) ident = ProofUtils.parseJsonObject(identRaw); } catch (Exception ignored) {}
        // Without a name, the row shows not-set. A verified identity appends a check mark and its
        // domain, for example "X  ✓ d".
        String identLabel = (ident == null || ident.getStringOrNull("name") == null)
                ? getString(R.string.id_not_set)
                : ident.getString("name") + (ident.getBoolean("verified") ? "  ✓ " + ident.getString("domain") : "");
        identity.addView(buildRow(Icon.USER, getString(R.string.id_title), identLabel,
                new ActivityClickListener(this, 0)));
        tab.addView(identity);

        /* App */
        tab.addView(buildSectionHeader(getString(R.string.set_app_section), null, null));
        LinearLayout appCard = ui.card();
        appCard.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
        appCard.addView(buildRow(Icon.GLOBE, getString(R.string.set_language), currentLanguageName(),
                new ActivityClickListener(this, 1)));
        appCard.addView(ui.divider());
        appCard.addView(buildRow(Icon.LINK, getString(R.string.set_server), store.getServerUrl().replace("https://", ""),
                new ActivityClickListener(this, 2)));
        appCard.addView(ui.divider());
        appCard.addView(buildRow(Icon.UPLOAD, getString(R.string.set_export), null, new ActivityClickListener(this, 3)));
        appCard.addView(ui.divider());
        appCard.addView(buildRow(Icon.DOWNLOAD, getString(R.string.set_import), null, new ActivityClickListener(this, 4)));
        tab.addView(appCard);

        LinearLayout info = ui.card();
        info.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
        info.addView(buildRow(Icon.EXTERNAL, getString(R.string.set_website), null,
                new ActivityClickListener(this, 5)));
        info.addView(ui.divider());
        info.addView(buildRow(Icon.SHIELD, getString(R.string.set_privacy), null,
                new ActivityClickListener(this, 6)));
        info.addView(ui.divider());
        info.addView(buildRow(Icon.LOGO, getString(R.string.set_intro), null,
                new ActivityClickListener(this, 7)));
        ViewUtils.addFullWidth(ui, 12, -2, tab, info);

        TextView ver = ui.secondaryText(getString(R.string.set_version, "3.0.0"));
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, ui.dp(24), 0, ui.dp(2));
        tab.addView(ver);

        TextView operator = ui.secondaryText(getString(R.string.set_operator));
        operator.setGravity(Gravity.CENTER);
        tab.addView(operator);

        return wrapInScroll(tab);
    }


    // ═══════════════════════════════════════════════════════════════════
    // Utils
    // ═══════════════════════════════════════════════════════════════════

    public final LinearLayout statusRowLabel(String text, String trailing, int trailingColor) {
        LinearLayout r = ui.horizontalLayout();
        r.setPadding(0, ui.dp(7), 0, ui.dp(7));
        TextView name = ui.createText(text, 14, 0xFF858A98, ViewFactory.regularTypeface);
        r.addView(name, ViewFactory.weightedParams());
        TextView val = ui.createText(trailing, 14, trailingColor, ViewFactory.mediumTypeface);
        val.setGravity(Gravity.END);
        r.addView(val);
        return r;
    }

    public final String categoryLabel(int type) {
        // categoryOrdinal maps the type to 0 to 9; any other result reads as other.
        switch (ViewUtils.toZeroBased(type)) {
            case 0: return getString(R.string.cat_image);
            case 1: return getString(R.string.cat_video);
            case 2: return getString(R.string.cat_audio);
            case 3: return getString(R.string.cat_pdf);
            case 4: return getString(R.string.cat_document);
            case 5: return getString(R.string.cat_spreadsheet);
            case 6: return getString(R.string.cat_presentation);
            case 7: return getString(R.string.cat_archive);
            case 8: return getString(R.string.cat_code);
            case 9: return getString(R.string.cat_package);
            default: return getString(R.string.cat_other);
        }
    }

    public final String kindLabel(int kind, int type) {
        // Kinds 0, 1, 4, 5 and 6 have fixed labels. Any other kind uses the category label, except
        // types 0 and 11, which read as a generic file.
        switch (kind) {
            case 0: return getString(R.string.k_photo);
            case 1: return getString(R.string.k_video);
            case 4: return getString(R.string.k_audio);
            case 5: return getString(R.string.k_package);
            case 6: return getString(R.string.k_api);
            default: return type != 0 && type != 11 ? categoryLabel(type) : getString(R.string.k_file);
        }
    }

    public final String formatDateTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, currentLocale()).format(new Date(millis));
    }

    public final Locale currentLocale() {
        // The first locale of the resource configuration, so it follows the language override
        // applied in attachBaseContext.
        return getResources().getConfiguration().getLocales().get(0);
    }

    // ═══════════════════════════════════════════════════════════════════
    // Sprache
    // ═══════════════════════════════════════════════════════════════════

    public static final String[] LANGUAGE_CODES = {"", "en", "de", "it", "fr", "es"};
    /**
     * Parallel to LANGUAGE_CODES. Entry 0 is the system-default choice; its null name is replaced
     * by the system label wherever it is shown.
     */
    public static final String[] LANGUAGE_NAMES = {null, "English", "Deutsch", "Italiano", "Français", "Español"};

    /* gespeicherte Sprache beim Start auf den Kontext anwenden */
    @Override
    public final void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource lookup in this activity uses the stored
        // language. When none is stored, the base context is used unchanged.
        String lang = base.getSharedPreferences("hcproof", MODE_PRIVATE).getString("lang", "");
        if (lang == null || lang.isEmpty()) { super.attachBaseContext(base); return; }
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(new Locale(lang));
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    public final String currentLanguageName() {
        String lang = getSharedPreferences("hcproof", MODE_PRIVATE).getString("lang", "");
        // Starts at 1 to skip the system entry; a stored code not in the list also reads as the
        // system label.
        for (int i = 1; i < LANGUAGE_CODES.length; i++) if (LANGUAGE_CODES[i].equals(lang)) return LANGUAGE_NAMES[i];
        return getString(R.string.lang_system);
    }

    public final void showLanguageDialog() {
        // Cloned so that writing the system label into index 0 leaves the static array untouched.
        String[] names = LANGUAGE_NAMES.clone();
        names[0] = getString(R.string.lang_system);
        String lang = getSharedPreferences("hcproof", MODE_PRIVATE).getString("lang", "");
        int selected = 0;
        // Codes are distinct, so at most one matches; without a match, entry 0 stays selected.
        for (int i = 0; i < 6; i++) if (LANGUAGE_CODES[i].equals(lang)) selected = i;
        new AlertDialog.Builder(this).setTitle(R.string.set_language)
                .setSingleChoiceItems(names, selected, new DialogClickListener(this, 0))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * A single thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService ANCHOR_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * A single thread, so the syncs queued by syncProofs never overlap.
     */
    public static final ExecutorService FETCH_EXECUTOR = Executors.newSingleThreadExecutor();

    // ═══════════════════════════════════════════════════════════════════
    // Proof ansehen
    // ═══════════════════════════════════════════════════════════════════

    public final void showProofDetail(String hash, boolean openCertificate) {
        // Anything other than 64 hex digits is ignored. The hash is then lowercased, so the key
        // and saved state always use one spelling.
        if (!Crypto.isHexOfLength(hash, 64)) return;
        String key = hash.toLowerCase(Locale.ROOT);
        ProofDetailPanel panel = new ProofDetailPanel(this, key);
        LinearLayout[] body = new LinearLayout[1];
        LinearLayout screen = buildScreen(getString(R.string.proof_title), body, null);
        LinearLayout content = body[0];

        /* Vorschau: Typ-Icon mit Namen, darüber das Vorschaubild */
        FrameLayout preview = new FrameLayout(this);
        ViewFactory pui = panel.layouts;
        preview.setBackground(ViewFactory.roundedBackground(0xFF14171F, pui.dp(22)));
        preview.setClipToOutline(true);
        int type = panel.record.getIconType();
        LinearLayout placeholder = pui.verticalLayout();
        placeholder.setGravity(Gravity.CENTER);
        placeholder.addView(pui.fileIconBadge(panel.record.kind == 4 ? Icon.MIC : ViewFactory.kindOf(type),
                ViewFactory.kindColor(type), ViewFactory.kindColor(type) & 0xFFFFFF | 0x24000000, 84));
        // Without a stored record, the name under the icon stays empty.
        boolean hasRecord = panel.hasRecord;
        TextView name = pui.createText(hasRecord ? proofTitle(panel.record) : "", 14, 0xFFBBBFC9,
                ViewFactory.mediumTypeface);
        name.setPadding(pui.dp(20), pui.dp(12), pui.dp(20), 0);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        placeholder.addView(name);
        preview.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        (panel.icon = new ImageView(this)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.addView(panel.icon, new FrameLayout.LayoutParams(-1, -1));
        content.addView(preview, new LinearLayout.LayoutParams(-1, pui.dp(210)));
        preview.setOnClickListener(new DetailClickListener(panel, 13));
        // The stored thumbnail is loaded synchronously and covers the placeholder when present.
        Bitmap thumbnail = ProofUtils.loadCachedThumbnail(store, key);
        if (thumbnail != null) panel.icon.setImageBitmap(thumbnail);
        if (hasRecord) {
            SealRecord record = panel.record;
            if (record.uri != null) {
                int previewType = record.getIconType();
                // Only records with a URI and icon type 1, 2 or 4 queue a background preview load
                // (UiUpdate mode 0) on the IO pool.
                if (previewType == 1 || previewType == 2 || previewType == 4) {
                    Uri uri = Uri.parse(panel.record.uri);
                    IO_EXECUTOR.execute(new UiUpdate(panel, uri, 0));
                }
            }
        }

        // The boxes are added in display order and assigned to the panel so its render methods can
        // fill them.
        content.addView(panel.statusContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, pui.dp(14)));
        content.addView(panel.timelineContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, pui.dp(12)));
        content.addView(panel.detailContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, pui.dp(14)));
        content.addView(panel.actionContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, pui.dp(6)));
        content.addView(panel.versionsContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, 0));
        content.addView(panel.checksContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, 0));
        content.addView(panel.packageContainer = pui.verticalLayout(), ViewFactory.fullWidthParams(-2, 0));
        (panel.screen = pushScreen(screen, new DelayedRefresh(panel, 1))).label = key;
        // Rendering runs only after the screen is pushed and all boxes exist.
        panel.fetchRemote();
        panel.renderDetails();
        // When the certificate was requested and remote info is ready for a non-pending record, it
        // opens at once. Otherwise pendingCertificate stays true.
        if (openCertificate) {
            panel.autoExport = true;
            if (panel.proofBundle != null && !panel.record.isPending()) {
                panel.autoExport = false;
                panel.exportCertificate();
            }
        }
        // The refresh is rescheduled for 900 ms later, replacing any queued one.
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 900);
    }

    public final boolean tryHandleProofLink(String text) {
        // find, not matches, so a link anywhere in longer text is found. A /c/ link also opens the
        // certificate, while /v/ opens only the detail.
        Matcher matcher = PROOF_URL_PATTERN.matcher(text);
        if (!matcher.find()) return false;
        popAllScreens();
        showProofDetail(matcher.group(2).toLowerCase(Locale.ROOT), "c".equals(matcher.group(1)));
        return true;
    }

/* ─── Detail ────────────────────────────────────────────────────────────── */

    public final String proofUrl(String hash) { return store.getServerUrl() + "/v/" + hash; }

    // ═══════════════════════════════════════════════════════════════════
    // Ergebnisse & Lebenszyklus
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are camera returns; every other code is handled only when the
        // result is OK and carries data.
        if (requestCode != 1 && requestCode != 2) {
            if (resultCode == RESULT_OK && data != null) {
                Executor executor = IO_EXECUTOR;
                switch (requestCode) {
                    case 3:
                    case 10: {
                        // Codes 3 and 10 seal the picked files as one bundle; an empty pick ends
                        // here.
                        ArrayList<Uri> uris = urisFromIntent(data);
                        if (uris.isEmpty()) return;
                        for (Uri uri : uris) {
                            try {
                                // A persistent read grant is taken when possible so the files stay
                                // readable later; failures are ignored.
                                getContentResolver().takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (Exception ignored) {}
                        }
                        RecordingInfo bundle = new RecordingInfo();
                        for (Uri uri : uris) bundle.entries.add(ProofUtils.queryFileInfo(this, uri));
                        // Code 10 also links the bundle to the previous hash stored under pPrev,
                        // using an empty string when none is stored.
                        if (requestCode == 10) {
                            bundle.prevHash = store.prefs.getString("pPrev", null) == null
                                    ? "" : store.prefs.getString("pPrev", null);
                        }
                        new SealController(this, bundle).prepare();
                        break;
                    }
                    case 4:
                        if (data.getData() != null) {
                            Uri uri = data.getData();
                            try {
                                getContentResolver().takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (Exception ignored) {}
                            // Code 4 seals a single picked tree or document URI through the other
                            // SealController constructor.
                            new SealController(this, data.getData()).prepare();
                        }
                        break;
                    case 5: {
                        ArrayList<Uri> uris = urisFromIntent(data);
                        if (!uris.isEmpty()) {
                            // Code 5 verifies only the first picked URI, even when several were
                            // selected.
                            ensureSealTab();
                            verifyController.verifyContentUri(uris.get(0));
                        }
                        break;
                    }
                    case 6:
                        if (data.getData() != null) {
                            ensureSealTab();
                            verifyController.verifyFileUri(data.getData());
                        }
                        break;
                    case 7:
                        if (data.getData() != null) {
                            // Code 7 saves the proof whose hash was recorded before the target
                            // picker opened. The hash is cleared after an OK result whether or not
                            // it was used.
                            String hash = pendingSaveHash;
                            if (hash != null) executor.execute(new BackgroundTask(this, hash, data.getData(), 0));
                        }
                        pendingSaveHash = null;
                        break;
                    case 8:
                        // Codes 8 and 9 both run DocumentTask, with modes 0 and 1.
                        if (data.getData() != null) executor.execute(new DocumentTask(this, data.getData(), 0));
                        break;
                    case 9:
                        if (data.getData() != null) executor.execute(new DocumentTask(this, data.getData(), 1));
                        break;
                    case 11:
                        if (data.getData() != null) {
                            ensureSealTab();
                            // Codes 11 and 12 reset the verifier before verifying a file or
                            // folder.
                            verifyController.showProofContext();
                            verifyController.verifyContentUri(data.getData());
                        }
                        break;
                    case 12:
                        if (data.getData() != null) {
                            ensureSealTab();
                            verifyController.showProofContext();
                            verifyController.verifyFileUri(data.getData());
                        }
                        break;
                    case 13:
                        if (data.getData() != null) {
                            // Code 13 exports the file recorded before the picker opened, then
                            // clears it.
                            File file = pendingExportFile;
                            if (file != null) {
                                executor.execute(new BackgroundTask(this, data.getData(), file, 2, false));
                            }
                        }
                        pendingExportFile = null;
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        /* Rückkehr von der Kamera */
        String pending = store.prefs.getString("pUri", null);
        // The video kind and MIME type were saved with the target URI; the defaults describe a
        // photo.
        int kind = store.prefs.getInt("pKind", 0);
        String mime = store.prefs.getString("pMime", "image/jpeg");
        // The keys are cleared before the null check, so each camera target is used at most once.
        store.prefs.edit().remove("pUri").remove("pKind").remove("pMime").apply();
        if (pending == null) return;
        Uri uri = Uri.parse(pending);
        // On cancel or failure, the entry created before launching the camera is deleted.
        if (resultCode != RESULT_OK) {
            try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            return;
        }
        ExportTarget info = ProofUtils.queryFileInfo(this, uri);
        // The MIME type saved at launch replaces the one queried from the entry.
        info.mimeType = mime;
        RecordingInfo bundle = new RecordingInfo();
        bundle.entries.add(info);
        bundle.mode = kind;
        bundle.createdAt = System.currentTimeMillis();
        SealController controller = new SealController(this, bundle);
        // Camera results skip prepare: the seal screen is shown and sealing starts at once, with
        // the capture time set to now.
        controller.createScreen();
        controller.startSealing();
    }

    @Override
    public final void onBackPressed() {
        // Back first closes the top overlay, then returns to the first tab, and only then leaves
        // the activity. During onboarding tabBar is null, so the tab step is skipped.
        if (!screenStack.isEmpty()) { popScreen(); return; }
        if (tabBar != null && currentTab != 0) { showTab(0); return; }
        super.onBackPressed();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 20 is the microphone request from startRecording; a grant restarts recording, and
        // anything else shows the permission toast.
        if (requestCode == 20) {
            if (grantResults.length > 0 && grantResults[0] == 0) startRecording();
            else toast(getString(R.string.err_mic_permission));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the top screen's detail hash is saved; onCreate reopens that one detail screen
        // after recreation.
        ItemHolder top = topScreen();
        if (top != null && top.label != null) bundle.putString("detail", top.label);
        if (pendingSaveHash != null) bundle.putString("saveHash", pendingSaveHash);
    }

    // ═══════════════════════════════════════════════════════════════════
    // UI Helfer
    // ═══════════════════════════════════════════════════════════════════

    public final void copyToClipboard(String label, String value) {
        // Does nothing when no clipboard service is returned.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, value));
        /* ab Android 13 bestätigt das System das Kopieren selbst */
        if (Build.VERSION.SDK_INT < 33) toast(getString(R.string.copied));
    }

    public final void openExternalUrl(String url) {
        // Only a valid https address, or a URL under the server URL followed by a slash, is
        // opened; everything else is silently dropped.
        if (sanitizeHttpsUrl(url) == null && (url == null || !url.startsWith(store.getServerUrl() + "/"))) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            /* Proof-Links im Browser öffnen statt wieder in dieser App */
            if (PROOF_URL_PATTERN.matcher(url).find()) {
                // The selector limits resolution to browsable handlers of a plain https link, so
                // proof links go to a browser and not back into this app.
                Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
                browserProbe.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setSelector(browserProbe);
            }
            startActivity(intent);
        }
        catch (Exception primary) {
            // If the selector launch fails, the plain view intent is tried; if that fails too, the
            // no-browser toast is shown.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception fallback) { toast(getString(R.string.err_no_browser)); }
        }
    }

    public final void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    public final void openProofFile(SealRecord r) {
        // Records without a URI are ignored. A missing MIME type falls back to any type, and a
        // failed launch is reported as the file being gone.
        if (r.uri == null) return;
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(r.uri), r.mime != null ? r.mime : "*/*");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(view); }
        catch (Exception e) { toast(getString(R.string.err_file_gone)); }
    }

    public final String proofTitle(SealRecord r) {
        // Prefers a non-empty label, then a non-empty file name, then the kind or category label.
        if (r.label != null && !r.label.isEmpty()) return r.label;
        if (r.name != null && !r.name.isEmpty()) return r.name;
        return kindLabel(r.kind, r.getIconType());
    }

}
