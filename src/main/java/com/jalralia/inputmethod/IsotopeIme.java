/*
 * An Android input method that holds an in-progress composition (the draft), asks the dictionary
 * in the background for candidates, and writes the draft into the editor as composing text through
 * the InputConnection. On-screen keys reach key() and hardware keys reach onKeyDown(); both feed
 * the same commit, delete, cursor and candidate handlers. Each edit records the selection it
 * expects with predict(), so onUpdateSelection() can tell its own echoes apart from outside cursor
 * moves. Across configuration changes and input restarts, the composition is kept by re-anchoring
 * the composing region, or that check is deferred for a short grace period. Fold tracking runs
 * only while the window is shown.
 */
package com.jalralia.inputmethod;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.icu.text.BreakIterator;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.jalralia.inputmethod.core.Composition;
import com.jalralia.inputmethod.core.Editing;
import com.jalralia.inputmethod.core.EditorPolicy;
import com.jalralia.inputmethod.core.EmojiCandidates;
import com.jalralia.inputmethod.core.InputEngine;
import com.jalralia.inputmethod.core.JapaneseInput;
import com.jalralia.inputmethod.core.LatestTask;
import com.jalralia.inputmethod.core.NextWordSuggestions;
import com.jalralia.inputmethod.core.PendingT9Drafts;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.RegionalEngine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class IsotopeIme extends InputMethodService implements KeyboardView.Listener {
    /**
     * Grace window after a configuration change with a non-empty draft: selection reports that
     * match the old selection are tolerated until then, and afterwards the composing region is
     * checked once and the draft is dropped if it can no longer be found.
     */
    private static final long REFLOW_SELECTION_GRACE_MS = 500L;
    private KeyboardView keyboard;
    private Preferences preferences;
    private LatestTask requests;
    private final Composition draft = new Composition();
    /**
     * pinyinFilter is a space-separated list of T9 readings the user has picked (the PINYIN
     * handler appends " " + token). requestKey is the key of the last submitted candidate request
     * and deliveredKey the key of the last delivered one; when they are equal, the candidates are
     * current.
     */
    private String pinyinFilter = "", previousWord = "", regionalMethod = "full", requestKey = "", deliveredKey = "";
    private List<String> readings = Collections.emptyList();
    /**
     * englishWordCase holds the shift state (0, 1 or 2) applied to English T9 candidates.
     * composingStart is the editor offset of the composition, or -1 when unknown. chainParts
     * counts consecutive Chinese picks made from one draft.
     */
    private int englishWordCase, selectedCandidate, selectionStart, selectionEnd, composingStart = -1, chainParts;
    /**
     * Non-null only while a re-check of the composing region is pending; it holds the text the
     * composition is expected to show in the editor.
     */
    private String reflowRegionText;
    private long reflowSelectionDeadline;
    private boolean autoSpace, literalField, sensitive, direct, automaticCase, manualCase, rebuildingForConfiguration;
    /**
     * 0 is off, 1 is one-shot shift (cleared after one letter) and 2 is locked; SHIFT cycles
     * through these values modulo 3.
     */
    private int shiftState;
    /**
     * Queue of "start:end" selections that this class's own edits should produce, matched and
     * consumed in onUpdateSelection.
     */
    private final Deque<String> predictions = new ArrayDeque<>();
    /**
     * Text and space-joined pinyin of consecutive Chinese picks, recorded as one phrase once the
     * draft is used up.
     */
    private final StringBuilder chainText = new StringBuilder(), chainPinyin = new StringBuilder();
    private String chainContext = "";
    /**
     * T9 drafts saved when a composition is finished before it is resolved; they are listed in the
     * keyboard as recoveries and restored by restorePendingT9.
     */
    private final PendingT9Drafts pendingT9 = new PendingT9Drafts();
    private Dictionary dictionary;
    private EditorInfo activeEditor;
    /**
     * View state carried from the old keyboard into the one built during a configuration change;
     * it is non-null only inside onConfigurationChanged.
     */
    private KeyboardView.ViewState reflowState;
    /**
     * Incremented on every fresh onStartInput and made part of each request key, so that candidate
     * results started for an earlier field never match.
     */
    private long session;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the same Runnable instance can later be removed from the handler.
     */
    private final Runnable reflowRegionCheck = this::confirmReflowRegion;
    private Rect foldBounds;
    private boolean verticalFold;
    private WindowInfoTrackerCallbackAdapter foldTracker;
    /**
     * Kept in a field because the tracker removes its listener by identity.
     */
    private final Consumer<WindowLayoutInfo> foldListener = this::handleFoldingFeatures;

    /**
     * Combines the package name and field id with a U+001F separator, giving "" when there is no
     * editor or package. The key is used to compare editors and to tag saved T9 drafts.
     */
    private String editorKey(EditorInfo editorInfo) {
        return editorInfo == null || editorInfo.packageName == null
                ? "" : editorInfo.packageName + "\u001f" + editorInfo.fieldId;
    }

    private String query() { return draft.text(); }
    /**
     * The request runner comes from the shared Dictionary, so every candidate lookup in this class
     * goes through one LatestTask.
     */
    @Override public void onCreate() { super.onCreate(); dictionary = Dictionary.get(this); requests = dictionary.requests(); }

    @Override
    public View onCreateInputView() {
        // A snapshot of the configuration that the view was built with, compared against later
        // changes in onConfigurationChanged.
        keyboardConfiguration = new Configuration(getResources().getConfiguration());
        keyboard = new KeyboardView(this, this, dictionary);
        // Outside a configuration rebuild reflowState is null, so this restores nothing.
        keyboard.restoreViewState(reflowState);
        keyboard.foldingFeature(foldBounds, verticalFold);
        render();
        return keyboard;
    }

    private Configuration keyboardConfiguration;

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Opens the grace window that deferReflowRegion checks, so a draft survives the editor
        // briefly reporting a stale selection while it relayouts.
        if (!query().isEmpty())
            reflowSelectionDeadline = SystemClock.uptimeMillis() + REFLOW_SELECTION_GRACE_MS;
        KeyboardView currentKeyboard = keyboard;
        // Saved before super runs so that a keyboard created during the rebuild can restore panels
        // and scroll state.
        reflowState = currentKeyboard == null ? null : currentKeyboard.saveViewState();
        // While this flag is set, onFinishInput and onFinishInputView do nothing and onStartInput
        // keeps the draft, so the composition survives the restart cycle.
        rebuildingForConfiguration = true;
        try {
            super.onConfigurationChanged(newConfig);
            // Only acts when super left the same view in place; if the keyboard was replaced, the
            // new one has already rendered in onCreateInputView.
            if (keyboard != null && keyboard == currentKeyboard) {
                Configuration old = keyboardConfiguration;
                // Density, font scale, locales or UI mode change the inflated resources, so a new
                // view is built; any other change only needs a re-render and a new layout pass.
                if (old.densityDpi != newConfig.densityDpi
                        || old.fontScale != newConfig.fontScale
                        || !old.getLocales().equals(newConfig.getLocales())
                        || old.uiMode != newConfig.uiMode) setInputView(onCreateInputView());
                else { render(); keyboard.requestLayout(); }
            }
        } finally {
            // Runs in finally so an exception from super cannot leave finish callbacks disabled.
            rebuildingForConfiguration = false;
            reflowState = null;
        }
        systemBars();
    }

    @Override public void onWindowShown() {
        super.onWindowShown();
        // The null check stops a second registration when the window is shown again without having
        // been hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && foldTracker == null) {
            foldTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
            foldTracker.addWindowLayoutInfoListener(this, getMainExecutor(), foldListener);
        }
        systemBars();
    }

    @Override public void onWindowHidden() {
        stopFoldTracking();
        super.onWindowHidden();
    }

    /**
     * Takes the first folding feature that separates the screen or fully hides content, and passes
     * its bounds and orientation to the keyboard. With no such feature the bounds are null and
     * vertical is false, which tells the keyboard to lay out as a flat screen.
     */
    private void handleFoldingFeatures(WindowLayoutInfo info) {
        Rect bounds = null;
        boolean vertical = false;
        for (DisplayFeature feature : info.getDisplayFeatures())
            if (feature instanceof FoldingFeature fold) {
                if (fold.isSeparating() || fold.getOcclusionType() == FoldingFeature.OcclusionType.FULL) {
                    bounds = fold.getBounds();
                    vertical = fold.getOrientation() == FoldingFeature.Orientation.VERTICAL;
                    break;
                }
            }
        foldBounds = bounds;
        verticalFold = vertical;
        if (keyboard != null) keyboard.foldingFeature(bounds, vertical);
    }

    /**
     * Removes the listener and clears the saved fold, so a keyboard created while the window is
     * hidden does not use stale bounds.
     */
    private void stopFoldTracking() {
        if (foldTracker == null) return;
        foldTracker.removeWindowLayoutInfoListener(foldListener);
        foldTracker = null;
        foldBounds = null;
        verticalFold = false;
        if (keyboard != null) keyboard.foldingFeature(null, false);
    }

    /**
     * Makes the navigation bar icons dark on a light keyboard theme and light on a dark one.
     */
    private void systemBars() {
        if (getWindow() == null || getWindow().getWindow() == null) return;
        Window window = getWindow().getWindow();
        boolean night = KeyboardTheme.get(this).darkSurface();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The second argument is a mask, so only the light-navigation bit changes: passing
                // 0 clears it on a dark surface, and passing flag sets it.
                controller.setSystemBarsAppearance(night ? 0 : flag, flag);
            }
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Older releases toggle the same bit in the decor view flags and leave the other flags
            // as they were.
            decor.setSystemUiVisibility(night ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
    /**
     * The keyboard is never shown in fullscreen extract mode.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        super.onStartInput(editorInfo, restarting);
        Preferences nextPreferences = PreferenceStore.load(this);
        String nextRegional = nextPreferences == null
                ? "full" : PreferenceStore.regionalMethod(this, nextPreferences.input);
        // Treats the new editor as the same one only when input type, IME options, field name and
        // package/field key all match.
        boolean sameEditor = activeEditor != null && activeEditor.inputType == editorInfo.inputType
                && activeEditor.imeOptions == editorInfo.imeOptions
                && Objects.equals(activeEditor.fieldName, editorInfo.fieldName)
                && editorKey(activeEditor).equals(editorKey(editorInfo));
        activeEditor = editorInfo;
        // Keeps the draft only on a restart of the same editor with unchanged input settings, and
        // only when a configuration rebuild is under way, the composing text is found again, or
        // the check can be deferred. The short-circuit order means restoration is only tried
        // outside a rebuild.
        if (restarting && sameEditor && !inputChanged(nextPreferences, nextRegional)
                && (rebuildingForConfiguration
                        || restoreComposingRegion(editorInfo.initialSelStart, editorInfo.initialSelEnd)
                        || deferReflowRegion(editorInfo.initialSelStart, editorInfo.initialSelEnd))) {
            preferences = nextPreferences;
            render();
            return;
        }
        // A fresh start drops the draft, the phrase chain, learning context and predictions.
        // Bumping session invalidates any request still running for the old field.
        clearQuery(); resetChain(); previousWord = ""; autoSpace = false; predictions.clear(); session++;
        // A negative initial selection (unknown) is clamped to 0, and the end is never allowed
        // before the start.
        selectionStart = Math.max(0, editorInfo.initialSelStart); selectionEnd = Math.max(selectionStart, editorInfo.initialSelEnd);
        shiftState = 0; manualCase = false; automaticCase = false; preferences = nextPreferences; regionalMethod = nextRegional; literalField = EditorPolicy.literal(editorInfo.inputType);
        // Literal fields always count as sensitive, so they get no candidates or learning.
        sensitive = literalField || EditorPolicy.sensitive(editorInfo.inputType, editorInfo.imeOptions);
        direct = EditorPolicy.direct(editorInfo.inputType); if (keyboard != null) keyboard.resetPanels(); render();
    }

    /**
     * Re-marks the composition as composing text when the editor has lost its span. Works only for
     * a collapsed caret, a non-empty draft and a known composingStart. The text around the caret
     * must match the expected composition exactly. Example: composingStart 10, text "nihao" and
     * caret 13 give cursor 3; it reads 3 chars before and 2 after, and "nih" + "ao" must equal
     * "nihao".
     */
    private boolean restoreComposingRegion(int start, int end) {
        InputConnection connection = connection();
        if (connection == null || query().isEmpty() || composingStart < 0 || start != end) return false;
        // When a deferred check is pending, the snapshot taken at deferral time is compared,
        // because the display may have changed since.
        String reflowText = reflowRegionText == null ? displayComposition() : reflowRegionText;
        int cursor = start - composingStart;
        if (reflowText.isEmpty() || cursor < 0 || cursor > reflowText.length()) return false;
        String before = cursor == 0 ? "" : Objects.toString(connection.getTextBeforeCursor(cursor, 0), "");
        String after = cursor == reflowText.length() ? "" : Objects.toString(connection.getTextAfterCursor(reflowText.length() - cursor, 0), "");
        if (!reflowText.equals(before + after)
                || !connection.setComposingRegion(composingStart, composingStart + reflowText.length()))
            return false;
        clearReflowRegionCheck();
        // Earlier predictions may no longer match after the editor relayout, so they are discarded
        // and only the restored caret is expected.
        predictions.clear();
        predict(start, end);
        return true;
    }

    /**
     * Postpones the check while the editor still reports the selection tracked before the
     * configuration change and the grace deadline has not passed. The display text is captured
     * once, and confirmReflowRegion is scheduled at the deadline. postAtTime uses the uptime
     * clock, the same clock that set the deadline.
     */
    private boolean deferReflowRegion(int start, int end) {
        if (query().isEmpty() || composingStart < 0 || start != selectionStart
                || end != selectionEnd
                || SystemClock.uptimeMillis() >= reflowSelectionDeadline) return false;
        if (reflowRegionText == null) reflowRegionText = displayComposition();
        mainHandler.removeCallbacks(reflowRegionCheck);
        mainHandler.postAtTime(reflowRegionCheck, reflowSelectionDeadline);
        return true;
    }

    /**
     * True when no check is pending; otherwise the region has to be recovered at the tracked
     * selection. Callers that edit the composition stop when this returns false.
     */
    private boolean ensureComposingRegion() {
        return reflowRegionText == null || restoreComposingRegion(selectionStart, selectionEnd);
    }

    /**
     * Runs at the grace deadline: a composition that cannot be found in the editor is finished or
     * saved instead of being edited blindly.
     */
    private void confirmReflowRegion() {
        if (!ensureComposingRegion()) discardUnanchoredComposition();
    }

    private void clearReflowRegionCheck() {
        if (reflowRegionText == null) return;
        reflowRegionText = null;
        mainHandler.removeCallbacks(reflowRegionCheck);
    }

    /**
     * When either side is null, the input counts as changed unless both are null. Otherwise any
     * difference in primary input, input, target, layout or regional method counts as a change.
     */
    private boolean inputChanged(Preferences candidate, String candidateRegional) {
        if (candidate == null || preferences == null) return candidate != preferences;
        return !candidate.primaryInput.equals(preferences.primaryInput)
                || !candidate.input.equals(preferences.input)
                || !candidate.target().equals(preferences.target())
                || candidate.layout != preferences.layout
                || !candidateRegional.equals(regionalMethod);
    }

    /**
     * When the settings have changed, the draft is committed raw; an unresolved T9 draft, which
     * commitRaw refuses, is finished and saved instead, and the shift state is reset.
     */
    @Override public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting); Preferences nextPreferences = PreferenceStore.load(this); String nextRegional = nextPreferences == null
                ? "full" : PreferenceStore.regionalMethod(this, nextPreferences.input);
        // Committing is skipped when the composing region cannot be confirmed, so nothing is
        // written at the wrong place.
        if (inputChanged(nextPreferences, nextRegional)) { if (ensureComposingRegion()) commitRaw(false); if (!query().isEmpty()) finishDraft(); shiftState = 0; manualCase = false; }
        preferences = nextPreferences; regionalMethod = nextRegional; render(); systemBars(); if (keyboard != null) keyboard.requestApplyInsets();
    }
    /**
     * Skipped during a configuration rebuild so the draft outlives the restart; otherwise the
     * draft is finished and context is cleared.
     */
    @Override public void onFinishInput() { if (rebuildingForConfiguration) return; finishDraft(); activeEditor = null; previousWord = ""; if (keyboard != null) keyboard.resetPanels(); super.onFinishInput(); }
    @Override public void onFinishInputView(boolean finishing) { if (rebuildingForConfiguration) return; finishDraft(); if (keyboard != null) keyboard.resetPanels(); super.onFinishInputView(finishing); }

    /**
     * Stops the pending region check, fold tracking and any running candidate request before the
     * service goes away.
     */
    @Override public void onDestroy() {
        clearReflowRegionCheck();
        stopFoldTracking();
        if (requests != null) requests.cancel();
        super.onDestroy();
    }

    /**
     * Also updates the tracked selection right away, because the editor's report arrives later.
     * The queue is capped at 32 by dropping the oldest entries.
     */
    private void predict(int start, int end) {
        selectionStart = start; selectionEnd = end; predictions.addLast(start + ":" + end);
        while (predictions.size() > 32) predictions.removeFirst();
    }

    /**
     * When the reported selection was expected, it is removed together with every older entry,
     * since those reports were skipped or merged. Example: [5:5, 8:8, 9:9] with a report of 8:8
     * leaves [9:9].
     */
    private boolean consumePrediction(int start, int end) {
        String key = start + ":" + end;
        if (!predictions.contains(key)) return false;
        while (!predictions.isEmpty() && !predictions.removeFirst().equals(key)) {}
        return true;
    }

    @Override
    public void onUpdateSelection(int oldStart, int oldEnd, int start, int end,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldStart, oldEnd, start, end, candidatesStart, candidatesEnd);
        // An echo of this class's own edit: the composition start is taken from the editor's span
        // if there is one, and an idle keyboard re-renders so next-word suggestions see the new
        // context.
        if (consumePrediction(start, end)) {
            if (!query().isEmpty() && candidatesStart >= 0) {
                composingStart = candidatesStart;
                clearReflowRegionCheck();
            }
            else if (query().isEmpty()) render();
            return;
        }
        // No composing span and an unchanged selection usually means the editor dropped the span
        // during relayout, so the draft is re-anchored or the check is deferred instead of being
        // discarded.
        if (candidatesStart < 0 && start == selectionStart && end == selectionEnd
                && (restoreComposingRegion(start, end)
                        || deferReflowRegion(start, end))) return;
        clearReflowRegionCheck();
        selectionStart = start; selectionEnd = end;
        predictions.clear();
        // A tap inside the composing span moves the draft cursor to the tapped offset; for
        // Japanese, the offset in the displayed reading is mapped back to an offset in the raw
        // keys. An active conversion preview is dropped and the cursor goes to the end of the
        // draft.
        if (!query().isEmpty()) { if (start == end && candidatesStart >= 0 && start >= candidatesStart && start <= candidatesEnd) {
            composingStart = candidatesStart;
            if (japanese() && !japanesePreview.isEmpty()) { japanesePreview = ""; selectedCandidate = 0; draft.position(query().length()); syncComposition(); }
            else draft.position(japanese() ? JapaneseInput.rawOffset(query(), start - candidatesStart) : start - candidatesStart);
            render();
        } else discardUnanchoredComposition(); }
        else { manualCase = false; autoSpace = false; previousWord = ""; render(); }
    }

    /**
     * T9 drafts are saved for recovery without rewriting their text (finishDraft(false)); other
     * drafts are left in the editor as they are shown.
     */
    private void discardUnanchoredComposition() {
        if (hasT9Draft()) finishDraft(false);
        else {
            InputConnection connection = connection();
            if (connection != null) connection.finishComposingText();
            clearQuery(); resetChain();
        }
        render();
    }

    /**
     * Literal fields always type as English, whatever the selected input.
     */
    private boolean english() { return literalField || preferences != null && preferences.input.equals("en-US"); }
    private boolean japanese() { return !sensitive && !direct && !literalField && preferences != null && preferences.input.equals("ja-JP"); }
    /**
     * Regional methods in a non-English input, and sensitive fields, always use the 26-key layout;
     * otherwise the saved layout is used.
     */
    private int layout() { return !sensitive && (english() || !RegionalEngine.isRegional(regionalMethod)) ? preferences.layout : 26; }
    /**
     * Order matters: Japanese comes first, then English (T9 or full), then the regional method,
     * then Chinese T9, and finally the saved method.
     */
    private String mode() { return japanese() ? "japanese" : english() ? layout() == 9 ? "english-t9" : "english"
            : !sensitive && RegionalEngine.isRegional(regionalMethod) ? regionalMethod
                : layout() == 9 ? "t9" : preferences.method; }
    private InputConnection connection() { return getCurrentInputConnection(); }

    /**
     * Sets the shift from the editor's caps mode, but only for English with an empty draft and no
     * manual shift. A locked shift (2) is kept. Email and URI fields get no automatic caps. A
     * field that asks for no mode is treated as asking for sentence caps. Character caps gives
     * locked shift; any other mode gives one-shot shift.
     */
    private void updateAutomaticCase() {
        automaticCase = false;
        if (!english() || !query().isEmpty() || manualCase) return;
        if (shiftState == 2) return;
        shiftState = 0;
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        InputConnection connection = connection();
        if (sensitive || direct || editorInfo == null || connection == null) return;
        int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_URI) return;
        int requested = editorInfo.inputType & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (requested == 0) requested = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        int capitalized = connection.getCursorCapsMode(requested);
        if (capitalized != 0) {
            shiftState = ((capitalized & TextUtils.CAP_MODE_CHARACTERS) != 0) ? 2 : 1;
            automaticCase = true;
        }
    }

    /**
     * Matches candidate casing to what was typed. T9 applies englishWordCase. On the full
     * keyboard, a lowercase query keeps a candidate's own capitals. A candidate that starts with
     * the query keeps the typed prefix, e.g. query "Hel" and candidate "hello" give "Hello".
     * Otherwise the candidate follows an all-caps query or a capital first letter.
     */
    private void displayCase() {
        if (!english() || query().isEmpty()) return;
        for (InputEngine.Entry entry : candidates) {
            if (layout() == 9)
                entry.displayText = englishWordCase == 2 ? entry.text.toUpperCase(Locale.ROOT)
                        : englishWordCase == 1 && !entry.text.isEmpty()
                                ? entry.text.substring(0, 1).toUpperCase(Locale.ROOT) + entry.text.substring(1) : entry.text;
            else if (!entry.text.equals(entry.text.toLowerCase(Locale.ROOT)) && query().equals(query().toLowerCase(Locale.ROOT)))
                entry.displayText = entry.text;
            else if (entry.text.regionMatches(true, 0, query(), 0, query().length()))
                entry.displayText = query() + entry.text.substring(query().length());
            else if (query().equals(query().toUpperCase(Locale.ROOT)))
                entry.displayText = entry.text.toUpperCase(Locale.ROOT);
            else if (Character.isUpperCase(query().charAt(0)) && !entry.text.isEmpty())
                entry.displayText = entry.text.substring(0, 1).toUpperCase(Locale.ROOT) + entry.text.substring(1);
        }
    }

    /**
     * Starts a background candidate lookup whenever the request inputs change, and redraws right
     * away with whatever is current.
     */
    private void render() {
        if (keyboard == null) return;
        // Without preferences the keyboard only asks the user to finish setup.
        if (preferences == null) { keyboard.showSetupNeeded(); return; }
        updateAutomaticCase();
        if (sensitive || direct) {
            // Sensitive and direct fields show no candidates; the cancel stops a result from
            // arriving later.
            requests.cancel(); requestKey = ""; candidates = Collections.emptyList(); readings = Collections.emptyList(); updateView(); return;
        }
        String q = query(), m = mode(), filter = pinyinFilter, previous = previousWord,
                language = english() ? "en-US" : "zh-CN", region = preferences.input;
        String target = preferences.effectiveTarget();
        // With an empty draft, up to 128 chars before the caret feed next-word suggestions; they
        // are also part of the request key, so moving the caret refreshes suggestions.
        dictionary.prepare(m, region); CharSequence visibleBefore = q.isEmpty() && connection() != null ? connection().getTextBeforeCursor(128, 0) : ""; String contextBefore = visibleBefore == null ? "" : visibleBefore.toString(), context = literalField ? "" : previous;
        // Every input that affects the result is joined with U+001F, and the dictionary revision
        // is included so that pins and deletions also force a new request.
        String next = session + "\u001f" + q + "\u001f" + m + "\u001f" + filter + "\u001f" + previous + "\u001f" + region + "\u001f" + target + "\u001f" + dictionary.revision() + "\u001f" + contextBefore;
        if (!next.equals(requestKey)) {
            // An action queued for an older request is dropped, because its candidates will never
            // be delivered.
            if (!pendingActionRequest.isEmpty() && !pendingActionRequest.equals(next)) {
                pendingAction = "";
                pendingActionRequest = "";
            }
            requestKey = next; deliveredKey = ""; candidates = Collections.emptyList(); readings = Collections.emptyList();
            // An empty draft asks for after-commit suggestions; otherwise it asks for candidates.
            // Both pass through dictionary.regional with the input region and target.
            requests.submit(() -> dictionary.regional(q.isEmpty() ? dictionary.afterCommit(contextBefore, context, language, m, region)
                            : dictionary.candidates(q, m, filter, previous, region), region, target),
                    result -> { if (!next.equals(requestKey) || sensitive || direct) return; candidates = result.entries; readings = result.readings; deliveredKey = next; displayCase();
                        // The T9 display depends on the first candidate's pinyin, so the composing
                        // text is rewritten once candidates arrive.
                        if (mode().equals("t9") && !query().isEmpty()) syncComposition(); updateView();
                        if (next.equals(pendingActionRequest)) {
                            String action = pendingAction;
                            pendingAction = "";
                            pendingActionRequest = "";
                            // The queued key runs once, against the candidates it was waiting for.
                            if (!action.isEmpty()) key(action);
                        } });
        }
        // Also runs when no new request was needed, so state changes such as a new shift state or
        // selection are shown.
        displayCase(); updateView(); }
    private String pendingAction = "", pendingActionRequest = "";

    /**
     * Pushes the current state to the keyboard: recovery entries, readings, pending flag,
     * candidates with emoji, and the action label.
     */
    private void updateView() {
        if (keyboard == null || preferences == null) return;
        Map<String, String> recoveries = new LinkedHashMap<>();
        // Saved T9 drafts are offered only for Chinese inputs in ordinary fields; each row shows
        // its prefix ("…" when empty) and its pinyin.
        if (!sensitive && !direct && !literalField && preferences.input.startsWith("zh-"))
            for (PendingT9Drafts.Draft draft : pendingT9.list()) {
                String pinyin = InputEngine.t9Display(draft.raw, draft.filter, "");
                recoveries.put(Long.toString(draft.id),
                    AppText.get(this, "恢复完整输入，可先选中旧拼音以替换")
                            + " · " + (draft.prefix.isEmpty() ? "…" : draft.prefix)
                            + " · " + pinyin);
            }
        keyboard.recoveries(recoveries);
        // Keeps the selection inside the list, e.g. index 5 with 3 candidates becomes 2 and an
        // empty list gives 0.
        selectedCandidate = Math.max(0, Math.min(selectedCandidate, Math.max(0, candidates.size() - 1)));
        keyboard.inputState(readings, pinyinFilter, shiftState, mode());
        // Shows the pending state only while a typed draft is waiting for its result.
        keyboard.pending(!query().isEmpty() && !requestKey.equals(deliveredKey));
        keyboard.literalInput(literalField);
        List<InputEngine.Entry> shown = candidates;
        emojiCandidates = Collections.emptyList();
        // Emoji are suggested only once the candidates for the current draft have been delivered.
        if (!sensitive && !direct && !literalField && !query().isEmpty() && requestKey.equals(deliveredKey)) {
            emojiCandidates = EmojiCandidates.suggest(preferences.input, query(), candidates);
            if (!emojiCandidates.isEmpty()) {
                shown = new ArrayList<>(candidates);
                // Emoji suggestions are shown after the first two candidates.
                shown.addAll(Math.min(2, shown.size()), emojiCandidates);
            }
        }
        keyboard.update(preferences, sensitive, direct, displayComposition(), shown,
                actionLabel());
        // Looks up the selected candidate in the merged list, e.g. candidates [a, b, c] with emoji
        // [e] show as [a, b, e, c], so selection 2 (c) is highlighted at 3.
        if (!query().isEmpty() && !candidates.isEmpty()) keyboard.highlightCandidate(shown.indexOf(candidates.get(selectedCandidate)));
    }

    /**
     * Before a candidate is used, stale results are replaced with a lookup on the calling thread.
     * Regional and Japanese modes are left alone; they wait for delivery through
     * queueAfterCandidates.
     */
    private void currentCandidates() {
        if (query().isEmpty() || sensitive || direct) return;
        if (!requestKey.equals(deliveredKey)) {
            if (RegionalEngine.isRegional(mode()) || japanese()) return;
            requests.cancel();
            Dictionary.Result result = dictionary.regional(dictionary.candidates(query(),
                    mode(), pinyinFilter, previousWord, preferences.input),
                    preferences.input, preferences.effectiveTarget());
            candidates = result.entries;
            readings = result.readings;
            deliveredKey = requestKey;
            displayCase();
        }
    }

    /**
     * Returns a label for the editor's enter action; a no-enter-action flag, a missing editor or
     * an unknown action gives the newline label.
     */
    private String actionLabel() {
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        if (editorInfo == null
                || (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return "换行";
        switch (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_SEARCH: return "搜索";
            case EditorInfo.IME_ACTION_GO: return "前往";
            case EditorInfo.IME_ACTION_SEND: return "发送";
            case EditorInfo.IME_ACTION_NEXT: return "下一项";
            case EditorInfo.IME_ACTION_DONE: return "完成";
            default: return "换行";
        }
    }

    /**
     * NEW_TASK is required because the activity is started from a service.
     */
    private void settings() { Intent intent = new Intent(this, SettingsActivity.class); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent); }
    private void resetChain() { chainText.setLength(0); chainPinyin.setLength(0); chainParts = 0; chainContext = ""; }
    /**
     * Resets everything tied to the current draft, including the deferred region check, the grace
     * deadline, the running request and any queued action.
     */
    private void clearQuery() { clearReflowRegionCheck(); reflowSelectionDeadline = 0; if (requests != null) requests.cancel(); draft.clear(); japanesePreview = ""; pinyinFilter = ""; englishWordCase = 0; selectedCandidate = 0; candidates = Collections.emptyList(); readings = Collections.emptyList(); composingStart = -1; requestKey = ""; deliveredKey = ""; pendingAction = ""; pendingActionRequest = ""; }
    private boolean queueAfterCandidates(String action) {
        // Regional and Japanese input defer the action until the current
        // candidate request has been delivered.
        if (preferences == null || query().isEmpty()
                || !RegionalEngine.isRegional(mode()) && !japanese()
                || requestKey.equals(deliveredKey)) return false;
        // render's result callback replays this action through key() once candidates for
        // requestKey arrive.
        pendingAction = action;
        pendingActionRequest = requestKey;
        return true;
    }
    private String japanesePreview = ""; private List<InputEngine.Entry> candidates = Collections.emptyList();
    private List<InputEngine.Entry> emojiCandidates = Collections.emptyList();
    /**
     * A first cancel during Japanese conversion only drops the preview. Otherwise the composing
     * text is erased from the editor, the caret is expected at the old start, and the draft is
     * cleared.
     */
    private void cancel() {
        if (!japanesePreview.isEmpty()) { japanesePreview = ""; selectedCandidate = 0; syncComposition(); return; }
        InputConnection connection = connection();
        if (!query().isEmpty() && connection != null && composingStart >= 0) { connection.setComposingText("", 1); predict(composingStart, composingStart); connection.finishComposingText(); }
        clearQuery(); resetChain(); manualCase = false;
    }

    /**
     * True for a Chinese T9 draft in an ordinary field; such drafts are saved for recovery instead
     * of being discarded.
     */
    private boolean hasT9Draft() {
        return preferences != null && !sensitive && !direct && !literalField
                && mode().equals("t9") && !query().isEmpty();
    }

    /**
     * A bullet character in the T9 display blocks raw commits until the user picks readings or
     * types more.
     */
    private boolean hasUnresolvedT9() {
        return preferences != null && !sensitive && !direct && mode().equals("t9")
                && !query().isEmpty() && displayComposition().indexOf('\u2022') >= 0;
    }

    private void explainUnresolvedT9() {
        Toast.makeText(this, AppText.get(this, "请先选择拼音或继续输入"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The composing text is overwritten only when the region is confirmed; otherwise the draft is
     * saved without touching the editor.
     */
    private void finishDraft() {
        finishDraft(ensureComposingRegion());
    }

    /**
     * A T9 draft is saved with its editor key and start offset before it is finished. Without a
     * known composingStart, the start is the selection minus the draft cursor, e.g. selection 20
     * and cursor 4 give 16. Other drafts are finished in place. State is cleared in every case.
     */
    private void finishDraft(boolean replaceComposition) {
        InputConnection connection = connection();
        if (!query().isEmpty()) {
            if (hasT9Draft()) {
                String key = editorKey(getCurrentInputEditorInfo());
                String display = displayComposition();
                String commitText = InputEngine.t9CommitText(query(), display);
                int start = composingStart < 0
                        ? Math.max(0, Math.min(selectionStart, selectionEnd) - draft.cursor())
                        : composingStart;
                pendingT9.save(query(), pinyinFilter, commitText, key, start,
                        sensitive || direct || literalField);
                if (connection != null) {
                    if (replaceComposition) {
                        // Replaces the raw key display with the commit text chosen by
                        // InputEngine.t9CommitText before finishing, and expects the caret after
                        // it.
                        connection.setComposingText(commitText, 1);
                        predict(start + commitText.length(), start + commitText.length());
                    }
                    connection.finishComposingText();
                }
            } else if (connection != null) connection.finishComposingText();
        }
        clearQuery(); resetChain(); manualCase = false; autoSpace = false;
    }

    /**
     * Puts a saved T9 draft back as the live composition at the start of the selection.
     */
    private void restorePendingT9(String id) {
        if (preferences == null || sensitive || direct || literalField
                || !preferences.input.startsWith("zh-")) return;
        // Restoring needs Chinese T9 and an empty draft, so a live composition is never
        // overwritten.
        if (!mode().equals("t9") || !query().isEmpty()) {
            Toast.makeText(this,
                    AppText.get(this, "请先切换到中文九键并完成当前输入"), Toast.LENGTH_SHORT).show();
            return;
        }
        long draftId;
        // An id that does not parse is ignored.
        try { draftId = Long.parseLong(id); } catch (NumberFormatException ignored) { return; }
        PendingT9Drafts.Draft draft = pendingT9.get(draftId);
        InputConnection connection = connection();
        if (draft == null || connection == null) return;

        int insertionStart = Math.max(0, Math.min(selectionStart, selectionEnd));
        String restoredText = InputEngine.t9Display(draft.raw, draft.filter, "");
        // The draft and the saved entry are only changed after the editor accepts the composing
        // text.
        if (!connection.setComposingText(restoredText, 1)) return;
        this.draft.set(draft.raw);
        pinyinFilter = draft.filter;
        composingStart = insertionStart;
        predict(insertionStart + restoredText.length(),
                insertionStart + restoredText.length());
        pendingT9.remove(draftId);
        render();
    }

    /**
     * The text shown in the editor for the draft: a Japanese preview or reading, Cangjie/Quick
     * roots, the T9 reading display, or the raw keys.
     */
    private String displayComposition() {
        if (japanese()) return japanesePreview.isEmpty() ? JapaneseInput.reading(query(), false) : japanesePreview;
        if (preferences == null || sensitive || direct) return query();
        if (mode().equals("cangjie") || mode().equals("quick"))
            return RegionalEngine.cangjieRoots(query());
        if (mode().equals("t9"))
            return InputEngine.t9Display(query(), pinyinFilter,
                    candidates.isEmpty() ? "" : candidates.get(0).pinyin);
        return query();
    }

    /**
     * Writes the display into the editor at composingStart inside one batch edit. When the draft
     * cursor is not at its end, the editor caret is moved to the matching offset, e.g. start 10,
     * display "nihao" and cursor 2 give caret 12. For Japanese, the raw cursor is mapped to a
     * reading length and clamped to the display length.
     */
    private void syncComposition() {
        if (!ensureComposingRegion()) return;
        InputConnection connection = connection();
        if (connection == null) return;
        // With no anchor yet, the composition starts at the beginning of the selection.
        if (composingStart < 0) composingStart = Math.max(0, Math.min(selectionStart, selectionEnd));
        int start = composingStart;
        connection.beginBatchEdit();
        try {
            String display = displayComposition();
            connection.setComposingText(display, 1); predict(start + display.length(), start + display.length());
            // An empty draft ends composing and forgets the anchor.
            if (query().isEmpty()) { connection.finishComposingText(); composingStart = -1; }
            else if (draft.cursor() != query().length() && japanesePreview.isEmpty()) {
                int cursor = (japanese() ? Math.min(display.length(), JapaneseInput.reading(query().substring(0, draft.cursor()), false).length()) : draft.cursor()) + start;
                connection.setSelection(cursor, cursor); predict(cursor, cursor);
            }
        } finally { connection.endBatchEdit(); }
    }

    /**
     * Any edit to the keys invalidates a Japanese preview and the selected candidate.
     */
    private void compose() { japanesePreview = ""; selectedCandidate = 0; syncComposition(); render(); }

    /**
     * Commits text in place of the composition. When the caret is at the draft's end and the text
     * before it equals the display, the display is finished and deleted first. The caret is then
     * expected at start plus committed length.
     */
    private void replaceComposition(InputConnection connection, String committed) {
        if (!query().isEmpty() && draft.cursor() == query().length()) {
            String display = displayComposition();
            CharSequence before = connection.getTextBeforeCursor(display.length(), 0);
            if (before != null && before.toString().equals(display)) {
                connection.finishComposingText();
                connection.deleteSurroundingText(display.length(), 0);
            }
        }
        int start = composingStart < 0 ? Math.min(selectionStart, selectionEnd) : composingStart;
        connection.commitText(committed, 1);
        predict(start + committed.length(), start + committed.length());
    }
    /**
     * Commits the draft as shown (finished Japanese reading, T9 display, or Cangjie/Quick roots)
     * instead of a candidate. An unresolved T9 draft is refused and left as it is. With learn set,
     * English words are recorded and become the learning context.
     */
    private void commitRaw(boolean learn) {
        if (query().isEmpty() || hasUnresolvedT9()) return;
        String committed = japanese() ? JapaneseInput.reading(query(), true) : query();
        if (mode().equals("t9") || mode().equals("cangjie") || mode().equals("quick")) committed = displayComposition();
        InputConnection connection = connection();
        if (connection != null) { connection.beginBatchEdit(); try { replaceComposition(connection, committed); connection.finishComposingText(); } finally { connection.endBatchEdit(); } }
        if (learn && english() && !sensitive && !direct) { InputEngine.Entry entry = new InputEngine.Entry("", committed, "", "—", "", "en-zh"); dictionary.record(this, entry, previousWord); previousWord = committed; }
        clearQuery(); resetChain(); manualCase = false;
    }
    /**
     * Commits the draft and then value at the start of the selection in one batch edit. It stops
     * with a hint while T9 readings are unresolved.
     */
    private void raw(String value) { if (hasUnresolvedT9()) { explainUnresolvedT9(); return; } InputConnection connection = connection(); if (connection == null) return; connection.beginBatchEdit(); try { commitRaw(false); if (!value.isEmpty()) { int start = Math.min(selectionStart, selectionEnd); connection.commitText(value, 1); predict(start + value.length(), start + value.length()); } } finally { connection.endBatchEdit(); } manualCase = false; render(); }
    /**
     * Handles a candidate tap. Selection is blocked when the composing region cannot be confirmed.
     * Emoji replace the draft; next-word predictions are inserted as text; other candidates go to
     * choose(entry, false). Entries in neither list are ignored.
     */
    @Override public void choose(InputEngine.Entry entry) {
        if (!ensureComposingRegion()) return;
        if (emojiCandidates.contains(entry) && !sensitive && !direct && !literalField
                && !query().isEmpty() && requestKey.equals(deliveredKey)) {
            InputConnection connection = connection();
            if (connection == null) return;
            connection.beginBatchEdit();
            try { replaceComposition(connection, entry.text); clearQuery(); connection.finishComposingText(); }
            finally { connection.endBatchEdit(); }
            emojiCandidates = Collections.emptyList();
            previousWord = "";
            autoSpace = false;
            resetChain();
            render();
            return;
        }
        if (candidates.contains(entry) && !sensitive && !direct && !literalField
                && query().isEmpty() && NextWordSuggestions.isPrediction(entry)) {
            InputConnection connection = connection();
            if (connection == null) return;
            CharSequence preceding = connection.getTextBeforeCursor(1, 0);
            // English predictions get a leading space unless the caret follows whitespace or
            // starts the text.
            boolean addSpace = english() && preceding != null && preceding.length() > 0
                    && !Character.isWhitespace(preceding.charAt(0));
            // The context is captured before raw() runs, since raw may change previousWord.
            String learningContext = previousWord;
            raw((addSpace ? " " : "") + entry.text);
            dictionary.record(this, entry, learningContext);
            previousWord = entry.text;
            autoSpace = false;
            render();
        } else if (candidates.contains(entry)) choose(entry, false);
    }

    /**
     * Commits a candidate and keeps any unconsumed keys as a new draft that starts after the
     * committed text. Chinese picks that carry pinyin are chained; when the draft is used up after
     * two or more picks, the joined text and pinyin are also recorded as one phrase. Example:
     * picking 你 then 好 from "nihao" records each and then 你好 with "ni hao", given entries with
     * pinyin ni and hao.
     */
    private void choose(InputEngine.Entry entry, boolean typedSpace) {
        InputConnection connection = connection();
        if (connection == null || sensitive || direct || query().isEmpty()) return;
        String remaining = InputEngine.remaining(query(), entry);
        String learningContext = previousWord;
        // In T9, readings already picked for the consumed keys are removed from the filter left
        // for the remainder.
        String remainingReadings = mode().equals("t9")
                ? InputEngine.t9RemainingReadings(query(), pinyinFilter, entry.consumed) : "";
        int start = composingStart < 0 ? Math.min(selectionStart, selectionEnd) : composingStart;
        if (!english() && !japanese() && !RegionalEngine.isRegional(mode()) && !entry.pinyin.isEmpty()) {
            // The phrase is learned in the context from before its first part.
            if (chainParts == 0) chainContext = learningContext;
            chainText.append(entry.text);
            if (chainPinyin.length() > 0) chainPinyin.append(' ');
            chainPinyin.append(entry.pinyin);
            chainParts++;
        }
        String committed = entry.display() + (typedSpace ? " " : "");
        connection.beginBatchEdit();
        try {
            replaceComposition(connection, committed);
            clearQuery(); draft.set(remaining); pinyinFilter = remainingReadings;
            // The remainder is anchored right after what was just committed.
            if (!remaining.isEmpty()) { composingStart = start + committed.length(); syncComposition(); }
            else connection.finishComposingText();
        } finally { connection.endBatchEdit(); }
        dictionary.record(this, entry, learningContext); previousWord = entry.text;
        if (remaining.isEmpty()) { if (chainParts > 1) {
            InputEngine.Entry phrase = new InputEngine.Entry("", chainText.toString(), chainPinyin.toString(), "未收录", "", "zh-en");
            phrase.composed = true;
            dictionary.record(this, phrase, chainContext); previousWord = phrase.text;
        } resetChain(); }
        autoSpace = typedSpace; manualCase = false; render();
    }
    /**
     * With an empty draft, space is typed instead. The first press previews candidate 0 and later
     * presses cycle, e.g. selection 2 of 3 goes back to 0. Stale candidates queue the press.
     */
    private void convertJapanese() {
        if (query().isEmpty()) { raw(" "); return; }
        if (queueAfterCandidates("JA_CONVERT") || candidates.isEmpty()) return;
        selectedCandidate = japanesePreview.isEmpty() ? 0 : (selectedCandidate + 1) % candidates.size();
        japanesePreview = JapaneseInput.preview(query(), candidates.get(selectedCandidate));
        syncComposition(); updateView();
    }
    /**
     * Space in a literal field commits raw text plus a space. Otherwise it picks the selected
     * candidate, adding a space in English. With no candidates, it commits raw (plus a space in
     * English). With no draft, it types a space.
     */
    private void space() { if (japanese()) { convertJapanese(); return; } if (literalField) { commitRaw(true); raw(" "); return; } currentCandidates(); if (queueAfterCandidates("SPACE")) return; if (!query().isEmpty() && !candidates.isEmpty()) choose(candidates.get(Math.min(selectedCandidate, candidates.size() - 1)), english()); else if (!query().isEmpty()) { if (hasUnresolvedT9()) return; commitRaw(english()); raw(english() ? " " : ""); } else raw(" "); }
    /**
     * Finishes the draft before other input: Japanese picks the previewed candidate or commits its
     * reading. Regional modes wait for pending candidates. Other modes pick the selected
     * candidate, and commit raw if keys remain.
     */
    private void confirmComposition() { if (japanese()) { if (!japanesePreview.isEmpty() && !candidates.isEmpty()) choose(candidates.get(selectedCandidate), false); else commitRaw(false); return; } if (literalField) { commitRaw(false); return; } currentCandidates(); if (RegionalEngine.isRegional(mode()) && !query().isEmpty() && !requestKey.equals(deliveredKey)) return; if (!query().isEmpty() && !candidates.isEmpty()) choose(candidates.get(Math.min(selectedCandidate, candidates.size() - 1)), false); if (!query().isEmpty()) commitRaw(english()); }
    /**
     * Despite the name, page is a candidate index, and it is ignored when out of range.
     */
    @Override public void candidatePage(int page) { if (!query().isEmpty() && page >= 0 && page < candidates.size()) { selectedCandidate = page; updateView(); } }
    /**
     * Clearing requestKey forces a new lookup so that the pin or removal shows up right away.
     */
    @Override public void candidateAction(InputEngine.Entry entry, String action) { if (sensitive || direct) return; if (action.equals("pin")) dictionary.pin(this, entry); else dictionary.forget(this, entry); requestKey = ""; render(); }
    /**
     * Backspace removes, in order: a Japanese preview, the last picked T9 reading, one draft key,
     * the selected text, or the grapheme before the caret.
     */
    private void delete() {
        if (!japanesePreview.isEmpty()) { cancel(); render(); return; }
        autoSpace = false;
        // When the draft cursor is within the part locked by picked readings, only the last
        // reading in the space-separated filter is dropped.
        if (!pinyinFilter.isEmpty() && draft.cursor() <= InputEngine.t9LockedOffset(query(), pinyinFilter)) { int split = pinyinFilter.lastIndexOf(' '); pinyinFilter = split >= 0 ? pinyinFilter.substring(0, split) : ""; selectedCandidate = 0; syncComposition(); render(); return; }
        if (!query().isEmpty()) { draft.backspace(); if (query().isEmpty()) { englishWordCase = 0; manualCase = false; resetChain(); } compose(); return; }
        InputConnection connection = connection(); if (connection == null) return; CharSequence selection = connection.getSelectedText(0);
        if (selection != null && selection.length() > 0) { connection.commitText("", 1); predict(Math.min(selectionStart, selectionEnd), Math.min(selectionStart, selectionEnd)); } else {
            // Nothing readable before the caret: a DEL key event is sent so the editor can handle
            // it.
            CharSequence before = connection.getTextBeforeCursor(4096, 0); if (before == null || before.length() == 0) { sendDownUp(KeyEvent.KEYCODE_DEL); previousWord = ""; render(); return; }
            // Deletes from the start of the last grapheme in the 4096 chars before the caret, so
            // multi-unit characters go in one step.
            int end = before.length(), start = Editing.previousGraphemeStart(before.toString()); if (start < end) { connection.deleteSurroundingText(end - start, 0); predict(Math.max(0, selectionStart - (end - start)), Math.max(0, selectionStart - (end - start))); }
        }
        previousWord = ""; render();
    }
    private void sendDownUp(int keyCode) { InputConnection connection = connection(); if (connection != null) { connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)); connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)); } }
    /**
     * Moves the cursor within the draft while it stays inside it; moving past either end commits
     * the draft raw and then moves the editor caret. The editor caret moves by one grapheme found
     * with BreakIterator, e.g. an "e" followed by a combining accent before the caret moves it
     * back by 2.
     */
    private void moveCursor(int delta) { if (!japanesePreview.isEmpty()) cancel(); if (!query().isEmpty()) { int cursor = draft.cursor() + delta; if (cursor >= 0 && cursor <= query().length()) { draft.position(cursor); syncComposition(); render(); return; } commitRaw(false); } InputConnection connection = connection(); if (connection == null) return; int start = selectionStart, end = selectionEnd, cursor = delta < 0 ? Math.min(start, end) : Math.max(start, end);
        if (selectionStart == selectionEnd) { CharSequence text = delta < 0 ? connection.getTextBeforeCursor(4096, 0) : connection.getTextAfterCursor(4096, 0); if (text == null) { sendDownUp(delta < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT); autoSpace = false; return; } BreakIterator iterator = BreakIterator.getCharacterInstance(); iterator.setText(text.toString()); if (delta < 0) { int last = iterator.last(), previous = iterator.previous(); if (previous >= 0) cursor -= last - previous; } else { iterator.first(); int next = iterator.next(); if (next >= 0) cursor += next; } }
        // When the editor rejects the selection, an arrow key event is sent instead.
        cursor = Math.max(0, cursor); if (connection.setSelection(cursor, cursor)) predict(cursor, cursor); else sendDownUp(delta < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT); autoSpace = false;
    }

    /**
     * Digits, apostrophe and hyphen continue an English word that is in progress instead of
     * committing it.
     */
    private boolean extendEnglishWord(String value) {
        if (!english() || sensitive || direct || query().isEmpty() || !value.matches("[0-9'-]")) return false;
        insertCode(value); compose(); return true;
    }
    private void insertCode(String value) {
        // Typing before the part locked by picked T9 readings makes those readings invalid, so the
        // filter is cleared.
        if (mode().equals("t9") && !pinyinFilter.isEmpty() && draft.cursor() < InputEngine.t9LockedOffset(query(), pinyinFilter)) pinyinFilter = "";
        // At the 80-char cap, the draft is committed and the caret is set back to the draft
        // cursor's position within the committed text, which for Japanese is the finished reading.
        // If the commit fails, nothing is inserted.
        if (query().length() + value.length() > Composition.MAX_LENGTH) {
            InputConnection connection = connection();
            if (connection == null) return;
            // The target caret is computed before commitRaw clears the draft.
            int absolute = (composingStart < 0 ? Math.min(selectionStart, selectionEnd) : composingStart) + (japanese() ? Math.min(JapaneseInput.reading(query(), true).length(), JapaneseInput.reading(query().substring(0, draft.cursor()), true).length()) : draft.cursor());
            connection.beginBatchEdit();
            try {
                // At the length cap, commit the current draft and continue right after it.
                commitRaw(false);
                // A commit refused for unresolved T9 leaves the draft in place, and nothing more
                // is inserted.
                if (!query().isEmpty()) return;
                previousWord = "";
                if (connection.setSelection(absolute, absolute)) predict(absolute, absolute);
            } finally { connection.endBatchEdit(); }
            // The new draft takes the current shift as its English word case.
            englishWordCase = english() ? shiftState : 0;
        }
        draft.insert(value);
    }
    /**
     * Types punctuation or other text outside the draft, after finishing the draft. It waits
     * instead when regional or Japanese candidates are still pending.
     */
    private void directText(String value) {
        if (extendEnglishWord(value)) return;
        if (queueAfterCandidates("DIRECT:" + value)) return;
        confirmComposition();
        InputConnection connection = connection();
        // English punctuation right after an automatic space takes the place of that space, e.g.
        // "hello " + "," gives "hello,".
        if (english() && autoSpace && value.matches("[,.;:!?]") && connection != null) {
            CharSequence before = connection.getTextBeforeCursor(1, 0);
            if (before != null && before.toString().equals(" ")) {
                connection.deleteSurroundingText(1, 0);
                predict(Math.max(0, selectionStart - 1), Math.max(0, selectionStart - 1));
            }
        }
        autoSpace = false;
        // Sentence-ending marks and newlines clear the learning context for next-word suggestions.
        if (value.matches("[。！？.!?;；\\n]")) previousWord = "";
        raw(value);
    }
    /**
     * Switches to another allowed input. Switching is refused in sensitive and direct fields, and
     * when the input is unchanged, not allowed or not available. The draft must commit first; if
     * it remains, nothing changes.
     */
    private void switchKeyboard(String input) {
        if (sensitive || direct || preferences == null || input.equals(preferences.input)
                || !preferences.allows(input) || !PreferenceStore.keyboardAvailable(this, input)) return;
        if (hasUnresolvedT9()) { explainUnresolvedT9(); return; }
        Preferences switched; try { switched = preferences.update(null, input, null, null); }
        catch (IllegalArgumentException ignored) { return; }
        commitRaw(false);
        if (!query().isEmpty()) return;
        previousWord = ""; autoSpace = false; shiftState = 0; manualCase = false; preferences = switched;
        regionalMethod = PreferenceStore.regionalMethod(this, input); PreferenceStore.save(this, preferences);
        keyboard.resetPanels(); render();
    }

    /**
     * Stores a new regional method for the current input after committing the draft, and does
     * nothing when the method is invalid or already in use.
     */
    private void switchRegionalMethod(String method) {
        if (preferences == null || sensitive || direct || !preferences.allows(preferences.input)
                || !PreferenceStore.validRegionalMethod(preferences.input, method)
                || method.equals(regionalMethod)) return;
        if (hasUnresolvedT9()) { explainUnresolvedT9(); return; }
        commitRaw(false);
        if (!query().isEmpty()) return;
        PreferenceStore.setRegionalMethod(this, preferences.input, method);
        regionalMethod = method;
        previousWord = "";
        shiftState = 0;
        manualCase = false;
        keyboard.resetPanels();
        render();
    }

    /**
     * Entry point for every on-screen key and for keys replayed by onKeyDown and queued actions.
     * Preferences are reloaded on each key; if input settings changed elsewhere, the draft is
     * flushed and the key is dropped.
     */
    @Override public void key(String value) {
        if (!ensureComposingRegion()) return;
        // HIDE and SETTINGS are handled before the preferences check, so they also work before
        // setup.
        if (value.equals("HIDE")) {
            if (queueAfterCandidates("HIDE")) return;
            confirmComposition();
            requestHideSelf(0);
            return;
        }
        if (value.equals("SETTINGS")) {
            if (queueAfterCandidates("SETTINGS")) return;
            commitRaw(false);
            settings();
            return;
        }
        if (preferences == null) { settings(); return; }
        Preferences latestPreferences = PreferenceStore.load(this);
        String latestRegional = latestPreferences == null
                ? "full" : PreferenceStore.regionalMethod(this, latestPreferences.input);
        if (inputChanged(latestPreferences, latestRegional)) {
            commitRaw(false);
            if (!query().isEmpty()) finishDraft();
            preferences = latestPreferences;
            regionalMethod = latestRegional;
            keyboard.resetPanels();
            render();
            return;
        }
        preferences = latestPreferences;
        switch (value) {
        case "BACKSPACE": delete(); return;
        case "SKIN_CHANGED": keyboard.resetPanels(); systemBars(); render(); return;
        case "CLEAR_COMPOSITION": cancel(); render(); return;
        case "CURSOR_LEFT": moveCursor(-1); return;
        case "CURSOR_RIGHT": moveCursor(1); return;
        case "SHIFT":
            // When the shift came from automatic caps, a press turns it off; otherwise it cycles
            // 0, 1, 2.
            shiftState = automaticCase ? 0 : (shiftState + 1) % 3;
            manualCase = true;
            automaticCase = false; if (english() && preferences.layout == 9 && !query().isEmpty()) englishWordCase = shiftState; render(); return;
        case "SHIFT_LOCK": shiftState = 2; manualCase = true; automaticCase = false; if (english() && preferences.layout == 9 && !query().isEmpty()) englishWordCase = 2; render(); return;
        case "LAYOUT":
            if (sensitive || direct || RegionalEngine.isRegional(mode())) return;
            if (hasUnresolvedT9()) { explainUnresolvedT9(); return; }
            commitRaw(false); previousWord = ""; autoSpace = false; shiftState = 0; manualCase = false;
            // Japanese toggles between 12 and 26 keys; other inputs go to 26 from 9, and to 9 from
            // any other layout.
            preferences = preferences.update(null, null, null, japanese()
                    ? (preferences.layout == 12 ? 26 : 12)
                    : preferences.layout == 9 ? 26 : 9);
            PreferenceStore.save(this, preferences); keyboard.resetPanels(); render(); return;
        case "LANGUAGE": switchKeyboard(PreferenceStore.alternateKeyboard(this, preferences.input)); return;
        case "NUMBERS": keyboard.numbers(); return;
        case "PUNCT": keyboard.symbols(); return;
        case "JA_CONVERT": if (japanese()) convertJapanese(); return;
        // Commits the whole draft as katakana; consumed covers every key so nothing remains.
        case "JA_KATAKANA": if (japanese() && !query().isEmpty()) { InputEngine.Entry entry = new InputEngine.Entry("japanese-reading", JapaneseInput.katakana(JapaneseInput.reading(query(), true)), "", "", "", "ja"); entry.consumed = query().length(); choose(entry, false); } return;
        case "JA_VARIANT": case "JA_SMALL":
            // Replaces the kana just before the cursor with its variant or small form, and does
            // nothing when there is none.
            if (japanese() && draft.cursor() > 0) { int cursor = draft.cursor(); String original = query().substring(cursor - 1, cursor), transformed = JapaneseInput.variant(original, value.equals("JA_SMALL")); if (!transformed.equals(original)) { draft.backspace(); draft.insert(transformed); compose(); } } return;
        case "SPACE": if (sensitive || direct) raw(" "); else space(); return;
        case "SEPARATOR":
            if (sensitive || direct) raw(" ");
            else if (RegionalEngine.isRegional(mode()) || english()) space();
            else if (!query().isEmpty() && !query().endsWith("'")) { insertCode("'"); compose(); }
            return;
        case "ENTER":
            if (japanese() && !query().isEmpty()) { confirmComposition(); render(); return; }
            if (!query().isEmpty()) {
                if (hasUnresolvedT9()) { explainUnresolvedT9(); return; }
                commitRaw(english());
                render();
                return;
            }
            EditorInfo editorInfo = getCurrentInputEditorInfo(); InputConnection connection = connection();
            // Without an editor action, a plain ENTER key event is sent; otherwise the action
            // (search, send and so on) is performed.
            if (editorInfo != null && connection != null) { int action = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION; if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) sendDownUp(KeyEvent.KEYCODE_ENTER); else connection.performEditorAction(action); previousWord = ""; } return;
        default: break;
        }
        if (value.startsWith("RECOVER_T9:")) { restorePendingT9(value.substring("RECOVER_T9:".length())); return; }
        if (value.startsWith("SWITCH_KEYBOARD:")) { switchKeyboard(value.substring("SWITCH_KEYBOARD:".length())); return; }
        if (value.startsWith("SWITCH_METHOD:")) {
            switchRegionalMethod(value.substring("SWITCH_METHOD:".length()));
            return;
        }
        if (value.startsWith("JA:")) {
            String input = value.substring(3); if (!japanese()) { raw(input); return; }
            if ("、。？！・「」".contains(input)) { directText(input); return; }
            if (!japanesePreview.isEmpty()) confirmComposition(); insertCode(input); compose(); return;
        }
        if (value.startsWith("REGIONAL:")) { String token = value.substring("REGIONAL:".length()); if (RegionalEngine.isRegional(mode()) && !sensitive && !direct) { if (query().isEmpty()) { autoSpace = false; resetChain(); } insertCode(token); compose(); } return; }
        // Only readings offered for the current draft can be picked; each is added to the filter
        // to narrow the T9 candidates.
        if (value.startsWith("PINYIN:")) { currentCandidates(); String token = value.substring("PINYIN:".length()); if (sensitive || direct || english() || preferences.layout != 9 || !readings.contains(token)) return; pinyinFilter = pinyinFilter.isEmpty() ? token : pinyinFilter + " " + token; selectedCandidate = 0; syncComposition(); render(); return; }
        if (value.startsWith("CHAR:")) {
            if (extendEnglishWord(value.substring(5))) return;
            InputConnection connection = connection(); if (connection == null) return; connection.beginBatchEdit();
            try {
                // With a draft, the character is committed in place of the composing text and the
                // unchanged draft is composed again right after it.
                if (query().isEmpty()) connection.commitText(value.substring(5), 1);
                else { replaceComposition(connection, value.substring(5)); composingStart = selectionStart; syncComposition(); }
            } finally { connection.endBatchEdit(); } render(); return;
        }
        if (value.startsWith("DIRECT:")) { directText(value.substring(7)); return; }
        if (value.length() == 1) {
            // Single characters are keys for the draft; shift uppercases them, and a one-shot
            // shift is cleared after use.
            String code = shiftState > 0 ? value.toUpperCase(Locale.ROOT) : value;
            if (sensitive || direct) { raw(code); if (shiftState == 1) { shiftState = 0; render(); } return; }
            if (query().isEmpty()) { if (english()) englishWordCase = shiftState; autoSpace = false; resetChain(); }
            if (japanese() && !japanesePreview.isEmpty()) confirmComposition();
            insertCode(code); if (shiftState == 1) { shiftState = 0; manualCase = false; automaticCase = false; } compose();
        }
    }
    /**
     * Turns hardware keys into the same actions as on-screen keys while the keyboard is shown.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes any open keyboard panel.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyboard != null && keyboard.back()) return true;
        if (preferences == null || !isInputViewShown()) return super.onKeyDown(keyCode, event);
        if (!ensureComposingRegion()) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { moveCursor(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1); return true; }
        // Up/down cycle through candidates and update the preview during Japanese conversion. The
        // display index skips the emoji placed after the first two, e.g. selection 3 with 2 emoji
        // is shown at 5.
        if (!query().isEmpty() && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) { currentCandidates(); if (!candidates.isEmpty()) { selectedCandidate = (selectedCandidate + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : candidates.size() - 1)) % candidates.size(); if (!japanesePreview.isEmpty()) { japanesePreview = JapaneseInput.preview(query(), candidates.get(selectedCandidate)); syncComposition(); updateView(); } int displayIndex = selectedCandidate >= 2 ? selectedCandidate + emojiCandidates.size() : selectedCandidate; keyboard.highlightCandidate(displayIndex); keyboard.revealCandidate(displayIndex); return true; } }
        if (keyCode == KeyEvent.KEYCODE_DEL) { delete(); return true; }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) { cancel(); render(); return true; }
        if (keyCode == KeyEvent.KEYCODE_SPACE) { key("SPACE"); return true; }
        if (keyCode == KeyEvent.KEYCODE_ENTER) { key("ENTER"); return true; }
        // Ctrl/Alt chords and characters outside printable ASCII go to the framework.
        int unicode = event.getUnicodeChar(); if (event.isCtrlPressed() || event.isAltPressed() || unicode < 32 || unicode >= 127) return super.onKeyDown(keyCode, event); char value = (char) unicode;
        if (!sensitive && !direct && mode().equals("zhuyin")) { String token = RegionalEngine.zhuyinKey(value); if (!token.isEmpty()) { key("REGIONAL:" + token); return true; } }
        if (!sensitive && !direct && mode().equals("jyutping") && value >= '1' && value <= '6') { key("REGIONAL:" + value); return true; }
        if (!sensitive && !direct && !english() && !RegionalEngine.isRegional(mode()) && !query().isEmpty()
                && layout() != 9 && value >= '1' && value <= '9') {
            currentCandidates();
            // Digits 1 to 9 pick within 24-item pages, e.g. selection 30 is on the page starting
            // at 24, so '3' picks index 26.
            int index = selectedCandidate / 24 * 24 + value - '1';
            if (index < candidates.size()) choose(candidates.get(index), false); return true;
        }
        // Letters, T9 digits 2 to 9, and digits inside an English word become draft keys; a
        // Chinese apostrophe acts as the separator; everything else is typed as direct text.
        if ((Character.isLetter(value) || layout() == 9 && value >= '2' && value <= '9'
                || english() && !query().isEmpty() && Character.isDigit(value))) key(String.valueOf(value));
        else if (japanese() && (value == '\'' || value == '-')) key("JA:" + value);
        else key(value == '\'' && !english() && !query().isEmpty() ? "SEPARATOR" : "DIRECT:" + value);
        return true;
    }

}
