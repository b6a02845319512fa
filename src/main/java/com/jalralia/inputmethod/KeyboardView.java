/*
 * Builds and redraws an input-method keyboard: a column holding a setup notice and a deck of
 * toolbar, composition line, horizontal candidate strip and an input area that stacks the key
 * body, a right-hand split body and a candidate grid. Callers push state through update(),
 * inputState() and the other package methods. update() rebuilds the toolbar and body only when a
 * string signature of the relevant settings changes, and otherwise just refreshes key faces.
 * onMeasure() turns window size, insets and any folding hinge into a KeyboardGeometry pane mode,
 * places the views, and re-renders when the mode or body height changes. Scroll positions survive
 * rebuilds through a ScrollAnchor parked in pendingScroll and applied in onLayout(), while keys,
 * tools, candidates and menus report back through the Listener.
 */
package com.jalralia.inputmethod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalralia.inputmethod.core.EmojiCandidates;
import com.jalralia.inputmethod.core.InputEngine.Entry;
import com.jalralia.inputmethod.core.KeyboardCapabilities;
import com.jalralia.inputmethod.core.KeyboardGeometry;
import com.jalralia.inputmethod.core.NextWordSuggestions;
import com.jalralia.inputmethod.core.PartOfSpeech;
import com.jalralia.inputmethod.core.Preferences;
import com.jalralia.inputmethod.core.RegionalEngine;
import com.jalralia.inputmethod.core.TranslationDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Fields are either view references built once in the constructor or mutable state read by the
 * render methods; changing state shows nothing until update(), renderBody() or requestLayout()
 * runs.
 */
final class KeyboardView extends LinearLayout {
    private final Listener listener;
    private final Dictionary dictionary;
    private Preferences preferences;
    private final LinearLayout deck;
    private final LinearLayout setupNotice;
    private final LinearLayout toolbar;
    private final TextView composition;
    private final HorizontalScrollView candidateScroll;
    private final LinearLayout candidateCells;
    private final LinearLayout candidateBand;
    private final TextView expandCandidates;
    /**
     * Compared by identity in update(), so handing in a new list with equal contents still counts
     * as a change. Both the strip and the grid adapter read this list directly.
     */
    private List<Entry> lastEntries = Collections.emptyList();
    private LinearLayout emptyCandidate;
    private TextView emptyUpper;
    private TextView emptyLower;
    /**
     * Together with direct and literalInput this suppresses key popups, most toolbar tools and the
     * wide layouts, and forces the letter layout through visualLayout().
     */
    private boolean sensitive;
    private boolean direct;
    private boolean literalInput;
    private boolean loading;
    /**
     * Label for the enter key; addKey uses it as the key face and spoken description, and
     * refreshKeyFaces reapplies it without rebuilding the body.
     */
    private String action = "换行";
    private String lastQuery = "";
    /**
     * Number of candidates bound into the horizontal strip. It grows in steps of 48 as the user
     * nears the right edge or a highlight or anchor falls past it, and drops back to 48 on a new
     * query or pinyin filter.
     */
    private int visibleCandidateLimit = 48;
    /**
     * Empty means the normal keyboard. renderBody treats "translation", "skins" and "numbers"
     * specially; any other non-empty value is looked up as a category list in
     * dictionary.characters.
     */
    private String panel = "";
    /**
     * When not null, a scrollable text with a back key replaces the whole body, ahead of every
     * panel except the translation detail.
     */
    private String detail = null;
    private Entry translationDetail;
    /**
     * Expansion state saved when the translation detail opens, so returnFromTranslation can bring
     * the grid back as it was.
     */
    private boolean returnToExpanded;
    /**
     * In compact mode this overlays the candidate grid on the body; the body turns INVISIBLE
     * rather than GONE so the input area keeps its height.
     */
    private boolean displayExpanded;
    private final FrameLayout inputArea;
    private final LinearLayout body;
    private final LinearLayout rightBody;
    private final LinearLayout expandedDisplay;
    private final TextView wideStatus;
    private final GridView expandedGrid;
    private final ExpandedCandidateAdapter expandedAdapter;
    /**
     * Row height and upper-label height for the wide grid in pixels, computed by updateGrid. Both
     * stay zero outside wide mode, which makes the adapter and CandidateCell fall back to fixed dp
     * sizes.
     */
    private int wideRowPx;
    private int wideUpperPx;
    /**
     * Selected category index and 80-item page of the emoji, kaomoji or symbol panel; openPanel
     * and a category change reset them to zero.
     */
    private int category;
    private int page;
    /**
     * Values 0, 1 and 2 give three different shift faces and spoken labels; any positive value
     * shows letters in upper case and marks the shift key selected.
     */
    private int shiftState;
    private List<String> pinyinChoices = Collections.emptyList();
    private String inputMethod = "full";
    private String pinyinFilter = "";
    /**
     * Maps a recovery id to its menu label. It takes part in the toolbar signature, so a change
     * adds or removes the undo tool.
     */
    private Map<String, String> recoveries = Collections.emptyMap();
    /**
     * Signatures of the settings the body and toolbar were last built from. Setting one to empty
     * forces the next render to discard and recreate every child.
     */
    private String bodyKey = "";
    private String toolbarKey = "";
    private LinearLayout pinyinSidebar;
    private String sidebarKey = "";
    /**
     * Key currently showing a press popup; dispatchDraw paints it only while the key is still
     * pressed and attached.
     */
    private KeyButton feedbackKey;
    /**
     * Height left for the body in dp, computed in onMeasure. Starting at Integer.MAX_VALUE means
     * the row-height methods return their normal sizes until the first measure caps them.
     */
    private int availableBodyDp = Integer.MAX_VALUE;
    /**
     * Copy of the folding-feature bounds in window coordinates, or null when the display has no
     * hinge.
     */
    private Rect hinge;
    private boolean verticalHinge;
    /**
     * Scroll position waiting to be applied by the next onLayout; null when there is nothing to
     * restore.
     */
    private ScrollAnchor pendingScroll;
    /**
     * Starts as a compact, zero-width arrangement so wide() is false until onMeasure computes real
     * panes.
     */
    private KeyboardGeometry.Panes panes = new KeyboardGeometry.Panes(
            KeyboardGeometry.Mode.COMPACT, 0, -1, 0, 0, 0, 0, 0);
    /**
     * Column count the grid was last given; onLayout rounds an anchor index down to the start of
     * its row with it.
     */
    private int gridColumns = 4;
    /**
     * Bottom padding without any hinge adjustment: 4dp plus the bottom system inset once insets
     * arrive.
     */
    private int baseBottom;

    KeyboardView(Context c, Listener listener, Dictionary dictionary) {
        super(c);
        this.listener = listener;
        this.dictionary = dictionary;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.color(c, Ui.PAPER));
        // Lets touches on different child views be dispatched separately, so presses on two keys
        // at once each reach their own key.
        setMotionEventSplittingEnabled(true);
        // Only a default until the insets listener below calls applySafeInsets with the real
        // bottom inset.
        baseBottom = Ui.dp(c, 4);
        setPadding(Ui.dp(c, 4), 0, Ui.dp(c, 4), baseBottom);
        deck = Ui.column(c);
        addView(deck, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setupNotice = Ui.column(c);
        setupNotice.setVisibility(GONE);
        setupNotice.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 16), Ui.dp(c, 8));
        addView(setupNotice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Thin divider between the deck rows; applyArt later replaces it with a theme colour or a
        // transparent one.
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Ui.color(c, Ui.LINE));
        divider.setSize(1, Ui.dp(c, 1));
        deck.setDividerDrawable(divider);
        deck.setShowDividers(SHOW_DIVIDER_MIDDLE);
        toolbar = Ui.row(c);
        GradientDrawable toolDivider = new GradientDrawable();
        toolDivider.setColor(Ui.color(c, Ui.MUTED));
        toolDivider.setSize(Ui.dp(c, 1), 1);
        toolbar.setDividerDrawable(toolDivider);
        toolbar.setShowDividers(SHOW_DIVIDER_MIDDLE);
        toolbar.setDividerPadding(Ui.dp(c, 10));
        deck.addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(c, 44)));
        composition = Ui.text(c, "", 12, Ui.MUTED);
        composition.setSingleLine(true);
        composition.setPadding(Ui.dp(c, 9), 0, 0, 0);
        composition.setContentDescription(AppText.get(c, "组字编码"));
        composition.setVisibility(GONE);
        // The composition line is created with zero height and hidden; update() also keeps its
        // height at 0dp.
        deck.addView(composition, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        candidateScroll = new HorizontalScrollView(c);
        candidateScroll.setHorizontalScrollBarEnabled(false);
        candidateScroll.setFillViewport(true);
        candidateScroll.setContentDescription(AppText.get(c, "横向候选列表"));
        candidateCells = Ui.row(c);
        candidateScroll.addView(candidateCells);
        candidateBand = Ui.row(c);
        // Placeholder height; update() sets the band to 66dp or 76dp depending on the large-text
        // setting.
        deck.addView(candidateBand, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(c, 66)));
        candidateBand.addView(candidateScroll, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        expandCandidates = Ui.button(c, "", this::toggleCandidates);
        expandCandidates.setCompoundDrawablesWithIntrinsicBounds(
                null, new CandidateIcon(c, false), null, null);
        expandCandidates.setContentDescription(AppText.get(getContext(), "展开候选"));
        candidateBand.addView(expandCandidates,
                new LayoutParams(Ui.dp(c, 36), LayoutParams.MATCH_PARENT));

        // The compact keyboard and the expanded candidate display occupy exactly
        // the same rectangle. Expansion is therefore a content transition, not a
        // second card whose size is negotiated by the surrounding layout.
        inputArea = new FrameLayout(c);
        // Placeholder height; renderBody resizes the input area to bodyHeight() every time it
        // runs.
        deck.addView(inputArea, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(c, 222)));
        body = Ui.column(c);
        inputArea.addView(body,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Only shown in SPLIT mode, where the right halves of the key rows are built into it.
        rightBody = Ui.column(c);
        rightBody.setVisibility(GONE);
        inputArea.addView(rightBody,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        expandedDisplay = Ui.column(c);
        expandedDisplay.setVisibility(GONE);
        inputArea.addView(expandedDisplay,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Shown instead of the grid when the wide layout has no candidates; update() copies the
        // two placeholder lines into it.
        wideStatus = Ui.rawText(c, "", 14, Ui.MUTED);
        wideStatus.setGravity(Gravity.CENTER);
        wideStatus.setPadding(Ui.dp(c, 6), Ui.dp(c, 6), Ui.dp(c, 6), Ui.dp(c, 6));
        wideStatus.setVisibility(GONE);
        expandedDisplay.addView(wideStatus,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The four columns are a starting value; updateGrid recomputes the count from the
        // available width and candidate text.
        expandedGrid = new GridView(c);
        expandedGrid.setNumColumns(4);
        expandedGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        expandedGrid.setScrollingCacheEnabled(false);
        expandedGrid.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        expandedGrid.setHorizontalSpacing(Ui.dp(c, 2));
        expandedGrid.setVerticalSpacing(Ui.dp(c, 2));
        expandedGrid.setClipToPadding(true);
        expandedGrid.setContentDescription(AppText.get(c, "展开候选列表"));
        expandedDisplay.addView(expandedGrid,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        expandedAdapter = new ExpandedCandidateAdapter();
        expandedGrid.setAdapter(expandedAdapter);
        // Loads 48 more candidates when the viewport's right edge comes within 120dp of the
        // strip's end. At density 2, a 1000px viewport over a 5000px strip triggers at x = 3760
        // and beyond, since 1000 + 3760 reaches 5000 - 240. update() needs preferences, hence the
        // null check.
        candidateScroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (preferences != null
                    && visibleCandidateLimit < lastEntries.size()
                    && candidateScroll.getWidth() + x >= candidateCells.getWidth()
                    - Ui.dp(getContext(), 120)) {
                visibleCandidateLimit += 48;
                update(preferences, sensitive, direct, lastQuery, lastEntries, action);
            }
        });
        // From Android R the padding takes navigation-bar and display-cutout insets; older
        // releases use the combined system-window insets. The insets are returned unchanged so
        // children still see them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener((v, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout());
                applySafeInsets(safe.left, safe.right, safe.bottom);
                return insets;
            });
        } else {
            setOnApplyWindowInsetsListener((v, insets) -> {
                applySafeInsets(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets;
            });
        }
    }

    /**
     * A press records the key for a popup only in normal typing; a sensitive, numeric or literal
     * field never gets one.
     */
    void keyFeedback(KeyButton key, boolean pressed) {
        if (pressed && !sensitive && !direct && !literalInput) {
            feedbackKey = key;
        } else if (feedbackKey == key) {
            // Clearing only when the released key is the recorded one keeps a later press by
            // another key from being wiped by an earlier key's release.
            feedbackKey = null;
        }
        invalidate();
    }

    /**
     * The popup is drawn after the children so it sits on top of neighbouring keys and may extend
     * past the pressed key's own bounds.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        KeyButton key = feedbackKey;
        // Reading the field into a local keeps one key for all checks; a key that was released or
        // detached since the press draws nothing.
        if (key == null || !key.isPressed() || !key.isAttachedToWindow()) return;
        KeyboardTheme theme = KeyboardTheme.get(getContext());
        if (theme.basic()) return;
        // The key's own bounds are shifted into this view's coordinates, since the key may sit
        // several layouts deep.
        Rect bounds = new Rect(0, 0, key.getWidth(), key.getHeight());
        offsetDescendantRectToMyCoords(key, bounds);
        // Line breaks in the face, such as the two-line nine-key labels, become spaces so the
        // popup shows one line.
        SkinArt.popup(canvas, getContext(), theme, bounds,
                key.getText().toString().replace('\n', ' '), getWidth());
    }

    /**
     * Theme id plus night flag from the last applyArt; showSetupNeeded empties it so the next
     * update repaints the surfaces.
     */
    private String artKey = "";

    /**
     * Repaints backgrounds and dividers only when the theme or night mode changed, and drops any
     * popup key because its look belongs to the old theme.
     */
    private void applyArt() {
        KeyboardTheme theme = KeyboardTheme.get(getContext());
        String next = theme.id + "|" + theme.night;
        if (artKey.equals(next)) return;
        artKey = next;
        feedbackKey = null;
        // The basic theme uses flat colours; other themes get drawn surfaces from SkinArt, a
        // distinct one for the toolbar.
        if (theme.basic()) {
            setBackgroundColor(theme.color("background"));
            toolbar.setBackgroundColor(theme.color("background"));
        } else {
            setBackground(SkinArt.surface(getContext(), false));
            toolbar.setBackground(SkinArt.surface(getContext(), true));
        }
        // Dividers are only drawn on the basic theme; skins get transparent ones.
        GradientDrawable toolDivider = new GradientDrawable();
        toolDivider.setColor(theme.basic() ? theme.color("muted") : 0);
        toolDivider.setSize(Ui.dp(getContext(), 1), 1);
        toolbar.setDividerDrawable(toolDivider);
        toolbar.setShowDividers(SHOW_DIVIDER_MIDDLE);
        GradientDrawable deckDivider = new GradientDrawable();
        deckDivider.setColor(theme.basic() ? theme.color("function") : 0);
        deckDivider.setSize(1, Ui.dp(getContext(), 1));
        deck.setDividerDrawable(deckDivider);
        deck.setShowDividers(SHOW_DIVIDER_MIDDLE);
        expandCandidates.setBackground(Ui.keyBackground(getContext(), "function"));
    }

    /**
     * Padding is 4dp plus the inset on each side and the bottom, top always 0. At density 2 with a
     * 48px bottom inset, baseBottom becomes 8 + 48 = 56.
     */
    private void applySafeInsets(int left, int right, int bottom) {
        int edge = Ui.dp(getContext(), 4);
        baseBottom = edge + bottom;
        setPadding(edge + left, 0, edge + right, baseBottom);
    }

    /**
     * Skips the relayout when neither the bounds nor the orientation changed; otherwise onMeasure
     * re-reads the copied bounds.
     */
    void foldingFeature(Rect bounds, boolean vertical) {
        if (Objects.equals(hinge, bounds) && verticalHinge == vertical) return;
        hinge = bounds == null ? null : new Rect(bounds);
        verticalHinge = vertical;
        requestLayout();
    }

    ViewState saveViewState() {
        return new ViewState(this);
    }

    /**
     * Only fields are set and the scroll goes through restoreScroll; nothing is rendered here, so
     * the restored panel shows on the next update or layout.
     */
    void restoreViewState(ViewState state) {
        if (state == null) return;
        lastQuery = state.query;
        displayExpanded = state.expanded;
        returnToExpanded = state.returnExpanded;
        panel = state.panel;
        detail = state.detail;
        translationDetail = state.translation;
        category = state.category;
        page = state.page;
        restoreScroll(state.scroll);
    }

    /**
     * Clearing preferences also makes onMeasure skip body rendering and turns dense() and
     * canUseWide() false.
     */
    void showSetupNeeded() {
        preferences = null;
        deck.setVisibility(GONE);
        setupNotice.setVisibility(VISIBLE);
        setupNotice.removeAllViews();
        TextView message = Ui.rawText(getContext(), AppText.input(getContext(), "请先打开同位素 App 选择输入和翻译语言。"), 15,
                Ui.INK);
        message.setPadding(0, 0, 0, Ui.dp(getContext(), 8));
        setupNotice.addView(message,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setupNotice.addView(Ui.button(getContext(), AppText.input(getContext(), "打开设置"),
                () -> listener.key("SETTINGS")),
                new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 48)));
        setBackgroundColor(KeyboardTheme.get(getContext()).color("background"));
        artKey = "";
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Width available inside the horizontal padding, never below zero.
        int width = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
        int windowHeight = windowHeight();
        // An unspecified height spec falls back to the window height so the content limit below
        // still has a bound.
        int measureHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? windowHeight : MeasureSpec.getSize(heightSpec);
        int hingeStart = 0;
        int hingeEnd = 0;
        // Without a hinge the content may use the whole window height above the bottom padding.
        int contentHeight = windowHeight - baseBottom;
        int bottomPadding = 0;
        if (hinge != null) {
            if (verticalHinge) {
                // A vertical hinge is turned into a start and end inside this view's content; a
                // detached view keeps the origin at 0,0.
                int[] origin = new int[2];
                if (isAttachedToWindow()) getLocationInWindow(origin);
                hingeStart = hinge.left - origin[0] - getPaddingLeft();
                hingeEnd = hinge.right - origin[0] - getPaddingLeft();
            } else if (hinge.top > 0 && hinge.bottom < windowHeight) {
                // Use the area below a horizontal hinge when it is tall enough;
                // otherwise keep the keyboard above the hinge.
                int lower = windowHeight - baseBottom - hinge.bottom
                        - Ui.dp(getContext(), 4);
                // With density 2 (4dp = 8, 150dp = 300), window 2000, baseBottom 8 and a hinge at
                // 900 to 960, lower = 2000 - 8 - 960 - 8 = 1024, so the keyboard uses the lower
                // half.
                if (lower >= Ui.dp(getContext(), 150)) contentHeight = lower;
                else {
                    // Otherwise the keyboard stays above the hinge: a hinge at 1800 to 1860 gives
                    // lower = 124, so contentHeight = 1792 and bottomPadding = 2000 - 8 - 1792 =
                    // 200.
                    contentHeight = Math.max(0, hinge.top - Ui.dp(getContext(), 4));
                    bottomPadding = windowHeight - baseBottom - contentHeight;
                }
            }
        }
        int targetBottom = baseBottom + bottomPadding;
        // Padding is changed only when it differs, since setPadding would request another layout
        // from inside measurement.
        if (getPaddingBottom() != targetBottom) setPadding(getPaddingLeft(), 0, getPaddingRight(), targetBottom);
        // dense() and canUseWide() tell the geometry whether a crowded layout is in use and
        // whether wide modes are allowed at all.
        KeyboardGeometry.Panes next = KeyboardGeometry.arrange(width,
                Math.max(0, contentHeight), dense(), canUseWide(), hingeStart, hingeEnd,
                getResources().getDisplayMetrics().density);
        // A change of pane mode means toolbar, body and strip were built for the other mode and
        // must be rebuilt below.
        boolean rebuild = next.mode() != panes.mode();
        // A rotation or expansion rebuild is not user scrolling; adopt the
        // outgoing viewport instead of jumping the new candidate view to its top.
        if (rebuild && pendingScroll == null) restoreScroll(scrollAnchor());
        panes = next;
        placeDeck(width, hingeStart, hingeEnd);
        if (preferences != null) {
            updateBands();
            int toolHeight = toolbar.getLayoutParams().height;
            int candidateHeight = candidateBand.getVisibility() == GONE
                    ? 0 : candidateBand.getLayoutParams().height;
            int bodyGap = Ui.dp(getContext(), 2);
            // The body gets what is left of the visible content after the toolbar, the band and a
            // 2dp gap. At density 2, 900px visible with an 88px toolbar and a 132px band gives
            // (900 - 88 - 132 - 4) / 2 = 338dp.
            int visibleContent = Math.min(contentHeight, measureHeight - getPaddingTop() - targetBottom);
            availableBodyDp = Math.max(0,
                    (int) ((visibleContent - toolHeight - candidateHeight - bodyGap)
                            / getResources().getDisplayMetrics().density));
            int bodyPx = Ui.dp(getContext(), bodyHeight());
            // Key rows get fixed heights when created, so a new body height needs a full rebuild;
            // clearing bodyKey stops renderBody from only refreshing faces.
            if (rebuild || inputArea.getLayoutParams().height != bodyPx) {
                bodyKey = "";
                renderBody();
            }
            // The toolbar signature includes the pane mode, and the strip is rebound in compact
            // mode because it was not kept up to date while the layout was wide.
            if (rebuild) {
                renderToolbar();
                if (!wide()) bindCandidateStrip(lastEntries, sensitive || direct);
            }
            updateGrid(bodyPx);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private int windowHeight() {
        // From Android R inside an input-method context the current window bounds give the height;
        // otherwise the configured screen height in dp is converted to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Ui.isImeContext(getContext())) {
            WindowManager windows = getContext().getSystemService(WindowManager.class);
            if (windows != null) return windows.getCurrentWindowMetrics().getBounds().height();
        }
        return Ui.dp(getContext(), getResources().getConfiguration().screenHeightDp);
    }

    /**
     * Wide layouts are only offered for plain typing with no panel or detail open.
     */
    private boolean canUseWide() {
        return preferences != null && !sensitive && !direct && !literalInput
                && panel.isEmpty() && detail == null;
    }

    /**
     * Regional methods and any layout above 12 keys, such as the 26-key layout, count as dense.
     */
    private boolean dense() {
        return preferences != null && (RegionalEngine.isRegional(inputMethod)
                || visualLayout() > 12);
    }

    private boolean wide() {
        return panes.mode() != KeyboardGeometry.Mode.COMPACT;
    }

    /**
     * Unlike wide(), this also requires canUseWide(), so opening a panel stops the keys from being
     * split across two halves.
     */
    private boolean split() {
        return panes.mode() == KeyboardGeometry.Mode.SPLIT && canUseWide();
    }

    /**
     * Sensitive, literal and regional input always use the 26-key visual; otherwise the saved
     * layout is read, so callers check preferences first.
     */
    private int visualLayout() {
        return literalInput || sensitive || RegionalEngine.isRegional(inputMethod)
                ? 26 : preferences.layout;
    }

    /**
     * Derives every band's visibility from the mode flags, so it runs at the start of each render
     * and measure.
     */
    private void updateBands() {
        candidateBand.setVisibility(sensitive || direct || wide() ? GONE : VISIBLE);
        // The compact overlay hides the body as INVISIBLE so the input area keeps the body's
        // measured height under the grid.
        boolean overlay = displayExpanded && !wide();
        expandedDisplay.setVisibility(wide() || overlay ? VISIBLE : GONE);
        body.setVisibility(overlay ? INVISIBLE : VISIBLE);
        rightBody.setVisibility(split() ? VISIBLE : GONE);
        // The status text and the grid are mutually exclusive: an empty wide list shows the
        // placeholder text instead.
        wideStatus.setVisibility(wide() && lastEntries.isEmpty() ? VISIBLE : GONE);
        expandedGrid.setVisibility(wideStatus.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    private void placeDeck(int width, int hingeStart, int hingeEnd) {
        // One-handed placement applies only to the nine-key layout with no panel or detail; every
        // other case is treated as full width.
        String hand = preferences == null || visualLayout() != 9 || direct
                || !panel.isEmpty() || detail != null ? "full" : PreferenceStore.hand(getContext());
        int panelWidth = panes.width();
        int panelStart = panes.offset();
        // At density 3 a 1080px panel shrinks to min(960, 907) = 907px; for the right hand the
        // start moves by 1080 - 907 = 173px.
        if (!wide() && !hand.equals("full")) {
            panelWidth = oneHandWidth(panelWidth);
            if (hand.equals("right")) panelStart += panes.width() - panelWidth;
        }
        place(deck, panelWidth, panelStart);
        place(setupNotice, panes.width(), panes.offset());
        int toolWidth = panelWidth;
        int toolStart = 0;
        // Only a vertical hinge strictly inside the view moves the toolbar. With start 0, width
        // 2000, hinge 980 to 1020 and an 8px margin, both sides are 972px and the tie goes to the
        // left side.
        if (wide() && hingeStart > 0 && hingeEnd >= hingeStart && hingeEnd < width) {
            // Keep the toolbar on the wider side of a vertical hinge.
            int margin = Ui.dp(getContext(), 4);
            int left = hingeStart - panelStart - margin;
            int right = panelWidth - (hingeEnd - panelStart) - margin;
            if (left >= right) toolWidth = left;
            else {
                toolStart = hingeEnd - panelStart + margin;
                toolWidth = right;
            }
        }
        place(toolbar, toolWidth, toolStart);
        switch (panes.mode()) {
        case SPLIT -> {
            place(body, panes.left(), 0);
            place(expandedDisplay, panes.middle(), panes.middleStart());
            place(rightBody, panes.right(), panes.rightStart());
        }
        case BLOCK -> {
            // BLOCK places the keys on one side and the grid on the other, following the saved
            // side that the swap tool toggles.
            boolean userLeft = PreferenceStore.keyboardOnLeft(getContext());
            int keyWidth = hand.equals("full") ? panes.left() : oneHandWidth(panes.left());
            // For the right hand the shortened keys are pushed to the far edge of their pane.
            int start = (userLeft ? 0 : panes.rightStart()) + (hand.equals("right")
                    ? panes.left() - keyWidth : 0);
            place(body, keyWidth, start);
            place(expandedDisplay, panes.left(), userLeft ? panes.rightStart() : 0);
        }
        default -> {
            // In COMPACT the body and overlay fill the whole input area.
            place(body, LayoutParams.MATCH_PARENT, 0);
            place(expandedDisplay, LayoutParams.MATCH_PARENT, 0);
        }
        }
    }

    /**
     * One-handed width is 84% of the available width, capped at 320dp.
     */
    private int oneHandWidth(int available) {
        return Math.min(Ui.dp(getContext(), 320), Math.round(available * 0.84f));
    }

    private void place(View view, int width, int start) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Expects margin layout params; unchanged values return early so repeated measures do not
        // request layout again.
        if (params.width == width && params.leftMargin == start) return;
        params.width = width;
        params.leftMargin = start;
        view.setLayoutParams(params);
    }

    /**
     * Expanding or collapsing closes any panel or detail first, then re-renders through update and
     * measures again for the new band visibility.
     */
    private void toggleCandidates() {
        displayExpanded = !displayExpanded;
        panel = "";
        detail = null;
        update(preferences, sensitive, direct, lastQuery, lastEntries, action);
        requestLayout();
    }

    /**
     * Returns all view state to its defaults without rendering; the next update draws the reset
     * keyboard.
     */
    void resetPanels() {
        panel = "";
        detail = null;
        translationDetail = null;
        displayExpanded = false;
        shiftState = 0;
        category = 0;
        page = 0;
        visibleCandidateLimit = 48;
        highlightedCandidate = 0;
        lastQuery = "";
        pinyinChoices = Collections.emptyList();
        pinyinFilter = "";
        pendingScroll = null;
    }

    void inputState(List<String> pinyin, String selected, int shift, String method) {
        // A different pinyin filter gives a different list, so the strip limit and highlight start
        // over.
        if (!pinyinFilter.equals(selected)) {
            visibleCandidateLimit = 48;
            highlightedCandidate = 0;
        }
        pinyinChoices = pinyin;
        pinyinFilter = selected;
        shiftState = shift;
        inputMethod = method;
    }
    /**
     * These setters take effect on the next update or render, not immediately.
     */
    void pending(boolean value) { loading = value; }
    void literalInput(boolean value) { literalInput = value; }

    /**
     * Central state push: stores the inputs, sizes the fixed bands, reconciles panels with the new
     * query, fills the placeholder texts, rebinds the strip and renders the body. Must not run
     * with null preferences, as p.input is read first.
     */
    void update(Preferences p, boolean sensitive, boolean direct, String query,
                List<Entry> entries, String action) {
        preferences = p;
        // The input method is resolved from the input language and the current method.
        inputMethod = KeyboardCapabilities.method(p.input, inputMethod);
        this.sensitive = sensitive;
        this.direct = direct;
        this.action = action;
        deck.setVisibility(VISIBLE);
        setupNotice.setVisibility(GONE);
        composition.setContentDescription(AppText.get(getContext(), "组字编码"));
        candidateScroll.setContentDescription(AppText.get(getContext(), "横向候选列表"));
        // Toolbar height is 36dp in landscape and 44dp otherwise; the candidate band grows from
        // 66dp to 76dp for large text.
        boolean large = PreferenceStore.large(getContext());
        int toolbarDp = landscape() ? 36 : 44;
        int compositionDp = 0;
        int bandDp = large ? 76 : 66;
        setHeight(toolbar, toolbarDp);
        setHeight(composition, compositionDp);
        setHeight(candidateBand, bandDp);
        // Identity comparison of the list decides whether the grid adapter is notified and the
        // viewport kept.
        boolean queryChanged = !lastQuery.equals(query);
        boolean entriesChanged = lastEntries != entries;
        // A sensitive field or a new raw query invalidates a read-only translation
        // detail.
        if ((queryChanged || sensitive || direct) && panel.equals("translation")) {
            // The detail belongs to the previous word, so it closes and the saved translation
            // entry is dropped.
            panel = "";
            translationDetail = null;
        }
        // A new query starts from the first candidate, while a list replacement
        // for the same query restores the previous viewport.
        if (queryChanged) {
            // A new query also discards any pending anchor, which belonged to the old list.
            visibleCandidateLimit = 48;
            highlightedCandidate = 0;
            pendingScroll = null;
        } else if (entriesChanged && pendingScroll == null && (wide() || displayExpanded)) {
            // Same query with a replaced list in the grid keeps the viewport by anchoring on the
            // current first visible item.
            restoreScroll(scrollAnchor());
        }
        lastQuery = query;
        lastEntries = entries;
        // The candidates panel closes when there is nothing to show or the field stops taking
        // suggestions.
        if (panel.equals("candidates") && (query.isEmpty() || sensitive || direct)) {
            panel = "";
            detail = null;
        }
        // The expand button appears only for a non-empty query in a normal field, and for an empty
        // list only while the candidates panel is open.
        expandCandidates.setVisibility(
                sensitive || direct || query.isEmpty() || (entries.isEmpty()
                && !panel.equals("candidates")) ? GONE : VISIBLE);
        expandCandidates.setTextColor(Ui.color(getContext(), Ui.INK));
        expandCandidates.setBackground(Ui.keyBackground(getContext(), "function"));
        applyArt();
        composition.setTextColor(Ui.color(getContext(), Ui.MUTED));
        // Priority: sensitive note; with no query, the numeric note or the input language (plus
        // the regional method name); otherwise the query followed by any pinyin filter.
        composition.setText(AppText.get(getContext(), sensitive
                ? "隐私输入 · 学习信息已隐藏"
                : query.isEmpty()
                ? direct ? "数字与符号输入"
                : "同位素输入法 · " + SettingsActivity.name(p.input) + "输入"
                + (RegionalEngine.isRegional(inputMethod) ? " · " + methodName(inputMethod) : "")
                : query + (pinyinFilter.isEmpty() ? "" : " · 拼音 " + pinyinFilter)));
        renderToolbar();
        // The placeholder is created once and added to the strip ahead of every candidate cell;
        // later calls only restyle it.
        if (emptyCandidate == null) {
            emptyCandidate = Ui.column(getContext());
            emptyCandidate.setPadding(Ui.dp(getContext(), 10), 0, 0, 0);
            emptyUpper = Ui.text(getContext(), AppText.get(getContext(), ""), 16, Ui.INK);
            emptyLower = Ui.text(getContext(), AppText.get(getContext(), ""), 12, Ui.MUTED);
            emptyCandidate.addView(emptyUpper,
                    new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 35)));
            emptyCandidate.addView(emptyLower,
                    new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 29)));
            candidateCells.addView(emptyCandidate,
                    new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 64)));
        }
        // The placeholder shows and the candidates hide whenever the field is sensitive or numeric
        // or the list is empty.
        boolean empty = sensitive || direct || entries.isEmpty();
        emptyCandidate.setVisibility(empty ? VISIBLE : GONE);
        emptyUpper.setTextColor(Ui.color(getContext(), Ui.INK));
        emptyLower.setTextColor(Ui.color(getContext(), Ui.MUTED));
        // Apply the current large-text setting to the placeholder as well.
        emptyUpper.setTextSize(large ? 18 : 16);
        emptyLower.setTextSize(large ? 14 : 12);
        setHeight(emptyUpper, large ? 41 : 35);
        setHeight(emptyLower, large ? 33 : 29);
        setHeight(emptyCandidate, large ? 74 : 64);
        // Upper line priority: sensitive note, then the active input language when the query is
        // empty, then a loading note while pending, else a not-found note.
        emptyUpper.setText(AppText.get(getContext(), sensitive ? "隐私输入"
                : query.isEmpty() ? "正在使用" + SettingsActivity.name(p.input) + "输入"
                : loading ? "正在准备候选" : "暂未收录"));
        // Lower line: sensitive note, numeric note, for an empty query the translation target or
        // an unsupported-pair note, otherwise a hint about keeping the raw code.
        emptyLower.setText(AppText.get(getContext(), sensitive ? "学习信息已隐藏"
                : direct ? "数字、符号不查词" : query.isEmpty()
                ? TranslationDirection.supported(p.input, p.effectiveTarget())
                ? "翻译" + SettingsActivity.name(p.effectiveTarget()) : "当前语言组合暂不支持翻译"
                : "回车可保留原始编码"));
        // The wide layout has no strip, so its status text joins both placeholder lines.
        wideStatus.setText(emptyUpper.getText() + "\n" + emptyLower.getText());
        wideStatus.setTextColor(KeyboardTheme.get(getContext()).color("text"));
        // In wide mode the strip is hidden and is rebound by onMeasure when the mode returns to
        // compact.
        if (!wide()) bindCandidateStrip(entries, empty);
        // New text reveals the leftmost item, but a same-query refresh keeps
        // the user's place.
        if (queryChanged) {
            // A new query shows its first candidate in both the strip and the grid.
            candidateScroll.scrollTo(0, 0);
            expandedGrid.setSelection(0);
        }
        // Expansion has nothing to show without a query or in a special field.
        if (query.isEmpty() || sensitive || direct) displayExpanded = false;
        // The adapter is told about the list only when its identity changed, so a plain refresh
        // does not rebuild grid cells.
        if (entriesChanged) expandedAdapter.notifyDataSetChanged();
        renderBody();
        // New entries can change the widest label, so the layout pass reruns updateGrid to pick
        // the column count.
        if (wide() && entriesChanged) requestLayout();
    }

    /**
     * Pool of strip cells, in the same order as candidateCells after the placeholder; cells are
     * hidden rather than removed so they can be rebound.
     */
    private final List<CandidateCell> cells = new ArrayList<>();

    private void bindCandidateStrip(List<Entry> entries, boolean empty) {
        // With a limit of 48 and 100 entries, 48 cells are bound; if 60 cells exist from earlier,
        // the last 12 are hidden.
        int visibleEntries = empty ? 0 : Math.min(visibleCandidateLimit, entries.size());
        while (cells.size() < visibleEntries) {
            CandidateCell cell = new CandidateCell();
            cells.add(cell);
            candidateCells.addView(cell, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    Ui.dp(getContext(), 64)));
        }
        for (int i = 0; i < cells.size(); i++) {
            CandidateCell cell = cells.get(i);
            cell.setVisibility(i < visibleEntries ? VISIBLE : GONE);
            if (i < visibleEntries) {
                // A candidate can be committed only while a query is typed, or when it is a
                // next-word prediction.
                cell.bind(entries.get(i), !lastQuery.isEmpty()
                        || NextWordSuggestions.isPrediction(entries.get(i)));
                highlightCell(cell, i);
            }
        }
    }

    private int highlightedCandidate;

    // Capture the first visible candidate before a layout replaces the result set.
    private ScrollAnchor scrollAnchor() {
        // In the grid the anchor keeps the first visible position and its pixel offset from the
        // top.
        if (expandedDisplay.getVisibility() == VISIBLE && expandedGrid.getChildCount() > 0)
            return new ScrollAnchor(expandedGrid.getFirstVisiblePosition(),
                    expandedGrid.getChildAt(0).getTop(), candidateScroll.getScrollX(), true);
        int x = candidateScroll.getScrollX();
        int index = 0;
        // In the strip the anchor is the first cell whose right edge passes the scroll offset.
        // With 100px cells and x = 250, cells 0 and 1 end at 100 and 200, so the index stops at 2.
        while (index + 1 < cells.size() && cells.get(index + 1).getVisibility() == VISIBLE
                && cells.get(index).getRight() <= x) index++;
        return new ScrollAnchor(index, 0, x, false);
    }

    private void restoreScroll(ScrollAnchor anchor) {
        // An index past the bound cells raises the limit to the next multiple of 48 that covers
        // it; index 100 gives (100 / 48 + 1) * 48 = 144.
        pendingScroll = anchor;
        // A deferred scroll cannot reveal a candidate that has not been bound yet.
        if (anchor.index >= visibleCandidateLimit) visibleCandidateLimit =
                (anchor.index / 48 + 1) * 48;
    }

    /**
     * Scrolling is applied after the children are laid out, since cell positions and grid rows are
     * only known then.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ScrollAnchor anchor = pendingScroll;
        // While a panel covers the candidates the anchor is kept for later rather than spent.
        if (anchor == null || lastEntries.isEmpty() || !panel.isEmpty()) return;
        pendingScroll = null;
        // The saved index may be past the end of a shorter new list, so it is clamped to the last
        // entry.
        int index = Math.min(anchor.index, lastEntries.size() - 1);
        if (wide() || displayExpanded) {
            // The grid scrolls to the start of the anchor's row: index 13 with 4 columns gives row
            // start 12. Outside touch mode the saved pixel offset is kept.
            int rowStart = index / gridColumns * gridColumns;
            // In touch mode the grid fills from its selected position, which is -1, so a
            // one-column grid would ask for item -1; setSelection moves there instead.
            if (expandedGrid.isInTouchMode()) expandedGrid.setSelection(rowStart);
            else expandedGrid.setSelectionFromTop(rowStart, anchor.grid ? anchor.top : 0);
        } else if (index < cells.size())
            candidateScroll.scrollTo(anchor.grid ? cells.get(index).getLeft() : anchor.x, 0);
    }

    /**
     * Outside wide mode the grid keeps four columns and zero pixel sizes, leaving the adapter's
     * fixed-dp fallback in force.
     */
    private void updateGrid(int heightPx) {
        int columns = 4;
        int rowPx = 0;
        int upperPx = 0;
        if (wide()) {
            Paint main = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint subordinate = new Paint(Paint.ANTI_ALIAS_FLAG);
            boolean large = PreferenceStore.large(getContext());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            main.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    large ? 22 : 19, metrics));
            subordinate.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    large ? 14 : 12, metrics));
            // Each line's minimum is its font spacing plus 6dp of padding.
            int mainMinimum = (int) Math.ceil(main.getFontSpacing()) + Ui.dp(getContext(), 6);
            int subordinateMinimum = (int) Math.ceil(subordinate.getFontSpacing())
                    + Ui.dp(getContext(), 6);
            // At density 2 and a 600px body, four rows with three 4px gaps give (600 - 12) / 4 =
            // 147px, raised if that is below the two line minimums together.
            rowPx = Math.max(mainMinimum + subordinateMinimum,
                    (heightPx - Ui.dp(getContext(), 2) * 3) / 4);
            // The upper label gets about 55% of the row, at least its own minimum, and always
            // leaves the lower minimum. With minimums 62 and 44 and a 147px row, upper = min(103,
            // max(62, 81)) = 81.
            upperPx = Math.min(rowPx - subordinateMinimum,
                    Math.max(mainMinimum, Math.round(rowPx * 0.55f)));
            // BLOCK shows the grid in the left-pane width; SPLIT shows it in the middle pane.
            int available = panes.mode() == KeyboardGeometry.Mode.BLOCK
                    ? panes.left() : panes.middle();
            int ask = Ui.dp(getContext(), 72);
            // Each column asks for at least 72dp, widened to fit the widest of the first twelve
            // candidates plus 10dp.
            for (int i = 0; i < Math.min(12, lastEntries.size()); i++) {
                Entry entry = lastEntries.get(i);
                String detail = EmojiCandidates.isEmoji(entry)
                        ? AppText.get(getContext(), "表情 ").trim()
                        : translationLabel(entry).toString();
                int text = (int) Math.ceil(Math.max(main.measureText(entry.display()),
                        subordinate.measureText(detail)));
                ask = Math.max(ask, Ui.dp(getContext(), 10) + text);
            }
            // KeyboardGeometry weighs the width, item count, requested column width and row height
            // to choose the columns.
            columns = KeyboardGeometry.candidateColumns(available, lastEntries.size(),
                    ask, heightPx, rowPx, Ui.dp(getContext(), 2));
        }
        expandedGrid.setContentDescription(AppText.get(getContext(),
                wide() ? "纵向候选列表" : "展开候选列表"));
        // Nothing changed, so the grid is left alone and its scroll is not disturbed.
        if (columns == gridColumns && rowPx == wideRowPx && upperPx == wideUpperPx) return;
        // A new column count or row height shifts items, so the first visible item is anchored
        // before the grid is notified.
        if (pendingScroll == null && !lastEntries.isEmpty())
            restoreScroll(scrollAnchor());
        gridColumns = columns;
        wideRowPx = rowPx;
        wideUpperPx = upperPx;
        expandedGrid.setNumColumns(columns);
        expandedAdapter.notifyDataSetChanged();
    }

    private CharSequence translationLabel(Entry entry) {
        // An empty gloss or one of the two placeholder values is shown as a localized word; a
        // gloss taken from elsewhere when entry.gloss is empty is localized too.
        String translation = entry.displayGloss();
        if (translation.isEmpty() || translation.equals("未收录") || translation.equals("—"))
            translation = AppText.get(getContext(), "不含");
        else if (entry.gloss.isEmpty()) translation = AppText.get(getContext(), translation);
        // Without separate senses a single sense is built from the chosen label and the entry's
        // part of speech.
        List<Entry> senses = entry.translationSenses.isEmpty()
                ? Collections.singletonList(new Entry("", "", "", translation,
                entry.pos, entry.direction))
                : entry.translationSenses;
        SpannableStringBuilder result = new SpannableStringBuilder();
        Set<String> shown = new HashSet<>();
        // Only the first distinct sense is shown in the candidate row.
        for (Entry sense : senses) {
            // Senses repeating the same gloss and part of speech are skipped; the NUL separator
            // keeps the two parts from running together.
            if (!shown.add(sense.gloss + "\0" + sense.pos)) continue;
            if (result.length() > 0) result.append("；");
            result.append(sense.gloss);
            String part = PartOfSpeech.abbreviation(sense.pos);
            if (!part.isEmpty()) {
                result.append(' ');
                int start = result.length();
                result.append(part);
                result.setSpan(new ForegroundColorSpan(KeyboardTheme.get(getContext())
                                .darkSurface() ? 0xff86efac : 0xff166534),
                        start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
        }
        return result;
    }

    // The translation detail replaces the keyboard body until the user returns. Another word's
    // label, tapped while a detail is open, replaces that detail and keeps the saved expansion.
    private void showTranslationDetail(Entry entry) {
        // Sensitive and numeric fields never open the detail.
        if (sensitive || direct) return;
        // The current viewport is anchored so returning from the detail lands on the same
        // candidate.
        restoreScroll(scrollAnchor());
        translationDetail = entry;
        // Only the first detail of a chain records the expansion; a second word tapped inside the
        // detail keeps the original value.
        if (!panel.equals("translation")) returnToExpanded = displayExpanded;
        displayExpanded = false;
        panel = "translation";
        detail = null;
        // The body key does not name the word, so it is cleared to rebuild the detail.
        bodyKey = "";
        renderBody();
        requestLayout();
    }

    private void renderTranslationDetail() {
        // Header row with a back button and the word as an ellipsized single-line title; the
        // fields follow in a scroll view taking the rest of the body.
        LinearLayout tools = keyRow(48);
        TextView back = Ui.button(getContext(), AppText.get(getContext(), "返回候选"), this::returnFromTranslation);
        tools.addView(back, new LayoutParams(Ui.dp(getContext(), 104), LayoutParams.MATCH_PARENT));
        TextView title = Ui.text(getContext(), translationDetail.display(), 18, Ui.INK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        tools.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout fields = Ui.column(getContext());
        fields.setPadding(Ui.dp(getContext(), 12), 0, Ui.dp(getContext(), 12),
                Ui.dp(getContext(), 16));
        scroll.addView(fields);
        body.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        boolean night = KeyboardTheme.get(getContext()).darkSurface();
        boolean firstTranslation = false;
        // Each row from the dictionary is label, value and kind, read as field[0], field[1] and
        // field[2].
        for (String[] field : dictionary.details(translationDetail, preferences.input)) {
            // A divider goes before each translation field except the first, separating the
            // senses.
            if (field[0].equals("译词")) {
                if (firstTranslation) {
                    View divider = new View(getContext());
                    divider.setBackgroundColor(night ? 0xff64748b : 0xff94a3b8);
                    LayoutParams spacing = new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 1));
                    spacing.topMargin = Ui.dp(getContext(), 8);
                    spacing.bottomMargin = Ui.dp(getContext(), 8);
                    fields.addView(divider, spacing);
                }
                firstTranslation = true;
            }
            // The label colour follows the field kind, with separate light and dark values;
            // unknown kinds use the ink colour.
            int labelColor = field[2].equals("grammar")
                    ? (night ? 0xff86efac : 0xff166534)
                    : field[2].equals("pronunciation") ? (night ? 0xffd8b4fe : 0xff7e22ce)
                    : field[2].equals("meaning") ? (night ? 0xff93c5fd : 0xff1d4ed8)
                    : field[2].equals("forms") ? (night ? 0xfffde68a : 0xff8a5500)
                    : Ui.color(getContext(), Ui.INK);
            TextView text = Ui.rawText(getContext(), AppText.get(getContext(), field[0])
                    + AppText.get(getContext(), "：") + field[1], 14, Ui.INK);
            text.setTextColor(labelColor);
            text.setPadding(0, Ui.dp(getContext(), 6), 0, Ui.dp(getContext(), 6));
            fields.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * update() rebuilds the body because the panel signature changed, and restores the expansion
     * saved when the detail opened.
     */
    private void returnFromTranslation() {
        panel = "";
        translationDetail = null;
        displayExpanded = returnToExpanded;
        update(preferences, sensitive, direct, lastQuery, lastEntries, action);
    }

    private View tool(String type, String label, Consumer<View> action) {
        KeyboardTheme theme = KeyboardTheme.get(getContext());
        // Builds one toolbar cell of equal weight; the click hands the cell itself to the action
        // so pickers can anchor their menus on it.
        TextView t = Ui.rawText(getContext(), "", 15, Ui.INK);
        t.setBackgroundColor(theme.basic() ? theme.color("background") : 0);
        int tint = theme.color("muted");
        // The stellar theme uses one fixed tint; the colourful theme picks from six tints by the
        // tool's position, lightened at night.
        if (theme.stellar()) tint = 0xfffff2b3;
        else if (theme.colorful()) {
            tint = new int[]{0xff237ecc, 0xffc94b83, 0xff7652c5,
                    0xff927200, 0xff00876f, 0xff237ecc}
                    [toolbar.getChildCount() % 6];
            if (theme.night) tint = SkinArt.mix(tint, 0xffffffff, .5f);
        }
        if (type.equals("swap")) {
            t.setText(AppText.get(getContext(), label));
            t.setTextColor(tint);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Skinned themes replace the layout tool's icon, and the scheme tool's icon while a
            // regional method is active, with an illustration.
            boolean illustration = !theme.basic() && (label.equals("切换键盘布局")
                    || label.equals("切换地区输入方案")
                    && RegionalEngine.isRegional(inputMethod));
            t.setCompoundDrawablesWithIntrinsicBounds(
                    illustration ? SkinArt.illustrationIcon(getContext(), theme)
                            : new LineIcon(getContext(), type, tint), null, null, null);
        }
        FrameLayout cell = new FrameLayout(getContext());
        cell.setOnClickListener(action::accept);
        cell.setFocusable(true);
        cell.setContentDescription(AppText.get(getContext(), label));
        // The cell carries the description and the inner text is hidden from accessibility, so
        // each tool is announced once.
        t.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The stellar theme draws a plate behind every tool except the layout switch.
        boolean plate = theme.stellar() && !label.equals("切换键盘布局");
        int toolPad = plate ? Ui.dp(getContext(), 4) : 0;
        t.setPadding(toolPad, toolPad, toolPad, toolPad);
        if (plate) t.setBackground(Ui.background(0xed1b102d, 7, getContext()));
        // The swap label fills its cell so auto-sizing has room; icons wrap their content and are
        // centred.
        cell.addView(t, new FrameLayout.LayoutParams(
                type.equals("swap") ? -1 : -2, type.equals("swap") ? -1 : -2, Gravity.CENTER));
        toolbar.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return cell;
    }

    void recoveries(Map<String, String> value) {
        // The given entries are copied into an insertion-ordered map, so the recovery menu lists
        // them in the order they arrived.
        recoveries = new LinkedHashMap<>(value);
    }

    private void renderToolbar() {
        // Signature of everything the toolbar depends on; when unchanged and the toolbar has
        // children, nothing is rebuilt.
        String key = preferences == null ? ""
                : preferences.nativeLanguage + "|" + preferences.primaryInput + "|"
                + preferences.input + "|" + preferences.layout + "|" + inputMethod + "|"
                + literalInput + "|" + sensitive + "|" + direct + "|" + recoveries + "|"
                + PreferenceStore.theme(getContext()) + "|"
                + PreferenceStore.night(getContext()) + "|" + landscape() + "|"
                + panes.mode();
        if (toolbarKey.equals(key) && toolbar.getChildCount() > 0) return;
        toolbarKey = key;
        toolbar.removeAllViews();
        // With no preferences the toolbar stays empty, though the signature was already recorded.
        if (preferences == null) return;
        // Special fields only get the more-tools, hide and (in normal typing only) recovery tools.
        if (!sensitive && !direct && !literalInput) {
            if (!RegionalEngine.isRegional(inputMethod)) tool(preferences.layout == 9
                    ? "layout9" : "layout26", "切换键盘布局", view -> listener.key("LAYOUT"));
            tool("globe", "切换输入键盘", this::keyboardPicker);
            // The regional scheme tool is offered only for the two regional Chinese inputs, with
            // the active scheme in its tooltip.
            if ("zh-HK".equals(preferences.input) || "zh-TW".equals(preferences.input))
                tool("keyboard", "切换地区输入方案", this::schemePicker)
                    .setTooltipText(AppText.get(getContext(), "当前方案")
                            + " · " + AppText.get(getContext(), methodName(inputMethod)));
            // The swap tool exists only in BLOCK mode and asks for a new layout so placeDeck moves
            // the keys to the other side.
            if (panes.mode() == KeyboardGeometry.Mode.BLOCK)
                tool("swap", "互换", view -> {
                    PreferenceStore.keyboardOnLeft(getContext(),
                            !PreferenceStore.keyboardOnLeft(getContext()));
                    requestLayout();
                });
            tool("face", "表情与颜文字", view -> openPanel("emoji"));
        }
        tool("more", "更多工具", this::moreTools);
        tool("down", "收起键盘", view -> listener.key("HIDE"));
        if (!recoveries.isEmpty() && !sensitive && !direct && !literalInput)
            tool("undo", "恢复未完成输入", this::recoveryPicker);
    }

    private void moreTools(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(AppText.get(getContext(), "键盘皮肤"))
                .setOnMenuItemClickListener(item -> { openPanel("skins"); return true; });
        menu.getMenu().add(AppText.get(getContext(), "设置"))
                .setOnMenuItemClickListener(item -> { listener.key("SETTINGS"); return true; });
        menu.show();
    }

    private void recoveryPicker(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        // Each menu item sends its recovery id in a RECOVER_T9 code.
        for (Map.Entry<String, String> recovery : recoveries.entrySet()) {
            String id = recovery.getKey();
            menu.getMenu().add(recovery.getValue()).setOnMenuItemClickListener(item -> {
                listener.key("RECOVER_T9:" + id);
                return true;
            });
        }
        menu.show();
    }

    /**
     * Lists every configured language, marking the active input, and sends a SWITCH_KEYBOARD code
     * for the chosen one.
     */
    private void keyboardPicker(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        for (String id : preferences.languages()) {
            String label = AppText.get(getContext(), SettingsActivity.name(id))
                    + (id.equals(preferences.input) ? " · "
                    + AppText.get(getContext(), "使用中") : "");
            menu.getMenu().add(label).setOnMenuItemClickListener(item -> {
                listener.key("SWITCH_KEYBOARD:" + id);
                return true;
            });
        }
        menu.show();
    }

    /**
     * Any method other than the four named ones, including "full", shows the default pinyin name.
     */
    private static String methodName(String method) {
        return switch (method) {
            case "cangjie" -> "仓颉五代";
            case "quick" -> "速成";
            case "jyutping" -> "粤拼";
            case "zhuyin" -> "大千注音";
            default -> "普通话拼音";
        };
    }

    private void schemePicker(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        // One regional input offers four schemes and the other two; "full" is marked in use
        // whenever no regional method is active.
        for (String method : preferences.input.equals("zh-HK")
                ? new String[]{"quick", "cangjie", "jyutping", "full"}
                : new String[]{"zhuyin", "full"}) {
            String label = AppText.get(getContext(), methodName(method))
                    + (method.equals(inputMethod)
                    || method.equals("full") && !RegionalEngine.isRegional(inputMethod)
                    ? " · " + AppText.get(getContext(), "使用中") : "");
            menu.getMenu().add(label).setOnMenuItemClickListener(item -> {
                listener.key("SWITCH_METHOD:" + method);
                return true;
            });
        }
        menu.show();
    }

    /**
     * Opening a panel closes the expansion and resets category and page; only the first panel of a
     * chain saves the anchor, so switching between panels keeps it.
     */
    private void openPanel(String value) {
        // Remember the candidate position before a panel replaces the keyboard.
        // Reopening from another panel keeps the earlier anchor.
        if (panel.isEmpty()) restoreScroll(scrollAnchor());
        displayExpanded = false;
        panel = value;
        detail = null;
        category = 0;
        page = 0;
        renderBody();
        requestLayout();
    }

    /**
     * Creates one key, tags it with its code so refreshKeyFaces can find it later, and wires taps,
     * long presses and swipes by code; special codes get extra sizing and labels.
     */
    private void addKey(LinearLayout row, String face, String code, float weight) {
        // The language key is left out of special fields, so callers that read children by index
        // must not pass it there.
        if (code.equals("LANGUAGE") && (literalInput || sensitive || direct)) return;
        // Regional faces are passed through as written; all other faces are localized.
        TextView t = new KeyButton(getContext(), code.startsWith("REGIONAL:") ? face
                : AppText.get(getContext(), face), code, () -> listener.key(code));
        t.setTag(code);
        t.setTextSize(face.length() > 4 ? 12 : 17);
        t.setContentDescription(AppText.get(getContext(), code.equals("BACKSPACE") ? "删除"
                : code.equals("LANGUAGE") ? "切换语言"
                : code.equals("SEPARATOR") ? "分词"
                : code.equals("ENTER") ? action
                : code.equals("SPACE") ? "空格"
                : code.equals("PUNCT") && face.equals("符") ? "符号" : face));
        // Large text raises single letters to 21sp, long faces to 14sp and the rest to 19sp;
        // otherwise faces over four characters use 12sp, e.g. a six-character back label.
        if (PreferenceStore.large(getContext()))
            t.setTextSize(code.length() == 1 && Character.isLetter(code.charAt(0)) ? 21
                    : face.length() > 4 ? 14 : 19);
        if (code.equals("LANGUAGE") && preferences != null) {
            // The key reads primary/target in short codes with the active side in bold; "ZH/EN"
            // bolds 0 to 2 when the primary input is active, otherwise 3 to 5.
            boolean primaryActive = preferences.input.equals(preferences.primaryInput);
            String first = shortLanguage(preferences.primaryInput);
            String second = shortLanguage(preferences.target());
            SpannableString label = new SpannableString(first + "/" + second);
            // The active side of the language pair is shown in bold.
            t.setSingleLine(true);
            t.setPadding(0, 0, 0, 0);
            t.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
            label.setSpan(new StyleSpan(Typeface.BOLD),
                    primaryActive ? 0 : first.length() + 1,
                    primaryActive ? first.length() : label.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            t.setText(label);
            t.setTooltipText(AppText.get(getContext(), SettingsActivity.name(preferences.effectiveTarget())));
        }
        // Control keys auto-size to fit on one line, except in the nine-key layout where they use
        // a fixed 10sp; this reads preferences.layout.
        if (code.equals("SEPARATOR") || code.equals("CLEAR_COMPOSITION") || code.equals("ENTER") || code.equals("PUNCT")) {
            t.setSingleLine(true);
            t.setPadding(0, 0, 0, 0);
            if (preferences.layout == 9) t.setTextSize(10);
            else t.setAutoSizeTextTypeUniformWithConfiguration(8, 17, 1, TypedValue.COMPLEX_UNIT_SP);
            if (code.equals("PUNCT") && AppText.englishInput(getContext()))
                t.setText("Sym");
        }
        LinearLayout.LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        p.setMargins(Ui.dp(getContext(), 2), Ui.dp(getContext(), 2),
                Ui.dp(getContext(), 2), Ui.dp(getContext(), 2));
        row.addView(t, p);
        // Shift's spoken label and selected state follow shiftState; a long press sends
        // SHIFT_LOCK.
        if (code.equals("SHIFT")) {
            t.setContentDescription(AppText.get(getContext(), shiftState == 2 ? "锁定大写"
                    : shiftState == 1 ? "单次大写" : "小写"));
            t.setSelected(shiftState > 0);
            t.setOnLongClickListener(v -> { listener.key("SHIFT_LOCK"); return true; });
        }
        // Horizontal drags on space move the cursor; for Chinese inputs outside sensitive fields a
        // long press inserts a separator.
        if (code.equals("SPACE")) {
            ((KeyButton) t).cursorMoves(() -> listener.key("CURSOR_LEFT"),
                    () -> listener.key("CURSOR_RIGHT"));
            t.setTooltipText(AppText.get(getContext(),
                    "左右滑动移动光标；中文长按分词"));
            if (!sensitive && preferences.input.startsWith("zh-"))
                t.setOnLongClickListener(v -> {
                    listener.key("SEPARATOR");
                    return true;
                });
        }
        // Narrow screens below 360dp get an 11sp label; a long press opens punctuation instead of
        // numbers.
        if (code.equals("NUMBERS")) {
            t.setSingleLine(true);
            t.setPadding(0, 0, 0, 0);
            t.setTextSize(getResources().getConfiguration().screenWidthDp < 360 ? 11 : 15);
            t.setTooltipText(AppText.get(getContext(),
                    "点按数字，长按符号"));
            t.setOnLongClickListener(v -> {
                listener.key("PUNCT");
                return true;
            });
        }
        if (code.length() == 1 && Character.isLetter(code.charAt(0))) {
            // Letters map by their position in the top-to-bottom qwerty order to a long-press
            // symbol: q at index 0 gives "1", and the result is sent as a DIRECT code.
            int index = "qwertyuiopasdfghjklzxcvbnm".indexOf(code);
            String symbol = index < 0 ? null : new String[]{"1", "2", "3", "4", "5", "6",
                    "7", "8", "9", "0", "@", "*", "+", "-", "=", "/", "#", "(", ")",
                    "'", ":", "\"", "?", "!", "~", "\\"}[index];
            if (symbol != null) {
                ((KeyButton) t).alternative(symbol);
                t.setTooltipText(AppText.get(getContext(), "长按输入 ") + symbol);
                t.setOnLongClickListener(v -> {
                    listener.key("DIRECT:" + symbol);
                    return true;
                });
            }
        }
    }

    /**
     * Any locale not listed is shown with the default Chinese short code.
     */
    private static String shortLanguage(String locale) {
        return switch (locale) {
            case "zh-HK" -> "HK";
            case "zh-TW" -> "TW";
            case "ja-JP" -> "JA";
            case "en-US" -> "EN";
            default -> "ZH";
        };
    }

    private LinearLayout keyRow(int heightDp) {
        return keyRow(body, heightDp);
    }

    /**
     * Appends a full-width row of fixed dp height to the given parent and returns it for keys to
     * be added.
     */
    private LinearLayout keyRow(LinearLayout parent, int heightDp) {
        LinearLayout row = Ui.row(getContext());
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), heightDp)));
        return row;
    }

    /**
     * Renders the input area for the current state; a matching signature only refreshes shift and
     * enter faces and the pinyin sidebar instead of rebuilding.
     */
    private void renderBody() {
        updateBands();
        // The expand button's icon and description follow displayExpanded.
        boolean large = displayExpanded;
        expandCandidates.setCompoundDrawablesWithIntrinsicBounds(
                null, new CandidateIcon(getContext(), large), null, null);
        expandCandidates.setContentDescription(AppText.get(getContext(),
                large ? "收起候选" : "展开候选"));
        // The height is set before the early return so a size change applies even when the keys
        // are reused.
        setHeight(inputArea, bodyHeight());
        // Shift state and the enter label are not part of the signature; refreshKeyFaces handles
        // them in place.
        String key = panel + "|" + category + "|" + page + "|" + detail + "|"
                + preferences.nativeLanguage + "|" + preferences.primaryInput + "|"
                + preferences.input + "|"
                + preferences.layout + "|" + inputMethod + "|" + sensitive + "|" + direct + "|"
                + literalInput + "|" + PreferenceStore.theme(getContext()) + "|"
                + PreferenceStore.night(getContext()) + "|" + landscape() + "|"
                + PreferenceStore.height(getContext()) + "|"
                + PreferenceStore.large(getContext()) + "|" + panes.mode();
        if (bodyKey.equals(key) && body.getChildCount() > 0) {
            refreshKeyFaces(body);
            if (split()) refreshKeyFaces(rightBody);
            updatePinyinSidebar();
            return;
        }
        // From here every child is rebuilt, and the sidebar reference is dropped because its old
        // view is removed.
        bodyKey = key;
        pinyinSidebar = null;
        sidebarKey = "";
        body.removeAllViews();
        rightBody.removeAllViews();
        // Branch order decides precedence: translation detail, text detail, skins, numbers, other
        // panels, numeric field, Japanese kana, regional, nine-key, then letters.
        if (panel.equals("translation") && translationDetail != null) {
            renderTranslationDetail();
            return;
        }
        if (detail != null) {
            LinearLayout header = keyRow(36);
            addKey(header, "‹ 返回键盘", "PANEL_BACK", 1);
            // The back key's default listener is replaced so it only closes the detail.
            header.getChildAt(0).setOnClickListener(v -> { detail = null; renderBody(); });
            ScrollView scroll = new ScrollView(getContext());
            TextView text = Ui.text(getContext(), detail, 14, Ui.INK);
            text.setPadding(Ui.dp(getContext(), 12), Ui.dp(getContext(), 8),
                    Ui.dp(getContext(), 12), Ui.dp(getContext(), 12));
            scroll.addView(text);
            body.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            return;
        }
        if (panel.equals("skins")) {
            LinearLayout header = keyRow(36);
            TextView symbols = Ui.button(getContext(), AppText.get(getContext(), "返回键盘"),
                    () -> { panel = ""; renderBody(); });
            header.addView(symbols,
                    new LayoutParams(Ui.dp(getContext(), 100), LayoutParams.MATCH_PARENT));
            header.addView(Ui.text(getContext(), AppText.get(getContext(), "输入界面皮肤"), 14, Ui.MUTED));
            ScrollView scroll = new ScrollView(getContext());
            scroll.addView(new SkinShelf(getContext(), () -> listener.key("SKIN_CHANGED")));
            body.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            return;
        }
        if (panel.equals("numbers")) { renderNumbers(false); return; }
        if (!panel.isEmpty()) { renderPanel(); return; }
        // Numeric fields get a fixed pad whose digits are sent as DIRECT codes, plus delete,
        // symbols and enter.
        if (direct) {
            String[] rows = {"123", "456", "789", ".0-"};
            for (String row : rows) {
                LinearLayout line = keyRow(numberRowHeight());
                for (char digit : row.toCharArray()) addKey(line, String.valueOf(digit), "DIRECT:" + digit, 1);
            }
            LinearLayout edit = keyRow(numberFooterHeight());
            addKey(edit, "⌫", "BACKSPACE", 1); addKey(edit, "符号", "PUNCT", 1); addKey(edit, action, "ENTER", 1);
            return;
        }
        // The kana pad is used only for the Japanese method on the 12-key layout in a plain field.
        if (!sensitive && !literalInput && inputMethod.equals("japanese") && preferences.layout == 12) {
            renderJapanese();
            return;
        }
        if (RegionalEngine.isRegional(inputMethod) && !sensitive && !literalInput) {
            renderRegional();
            return;
        }
        // Sensitive and literal fields always get the letter layout, matching visualLayout().
        if (visualLayout() == 9) {
            // Nine-key block: a 40dp sidebar of pinyin readings or punctuation, a 3 by 3 grid with
            // a bottom row, and a 40dp column of controls.
            LinearLayout block = Ui.row(getContext());
            body.addView(block,
                    new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), nineHeight())));
            LinearLayout symbols = Ui.column(getContext());
            block.addView(symbols, new LayoutParams(Ui.dp(getContext(), 40), LayoutParams.MATCH_PARENT));
            pinyinSidebar = symbols;
            updatePinyinSidebar();
            LinearLayout center = Ui.column(getContext());
            block.addView(center, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            String[][] labels = {{"1 标点", "2 ABC", "3 DEF"},
                    {"4 GHI", "5 JKL", "6 MNO"}, {"7 PQRS", "8 TUV", "9 WXYZ"}};
            for (int r = 0; r < 3; r++) {
                LinearLayout line = Ui.row(getContext());
                center.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                for (int c = 0; c < 3; c++) {
                    String label = labels[r][c];
                    // The top-left key sends punctuation; the others send their digit, r * 3 + 1 +
                    // c, so row 1 column 2 sends "6". getChildAt(c) relies on each addKey here
                    // adding exactly one key.
                    String value = r == 0 && c == 0 ? "PUNCT"
                            : String.valueOf(r * 3 + 1 + c);
                    addKey(line, label, value, 1);
                    TextView button = (TextView) line.getChildAt(c);
                    String face = r == 0 && c == 0 ? "1 " + AppText.get(getContext(), "标点") : label;
                    button.setMaxLines(landscape() ? 1 : 2);
                    // Portrait faces break at the space into two lines; landscape keeps one line.
                    button.setText(landscape() ? face : face.replace(" ", "\n"));
                    button.setAutoSizeTextTypeUniformWithConfiguration(8,
                            PreferenceStore.large(getContext()) ? 19 : 17, 1, TypedValue.COMPLEX_UNIT_SP);
                }
            }
            LinearLayout bottom = Ui.row(getContext());
            center.addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            addKey(bottom, "123", "NUMBERS", 1.0f);
            addKey(bottom, "空格", "SPACE", 1.5f);
            addKey(bottom, "中／英", "LANGUAGE", 1.0f);
            LinearLayout controls = Ui.column(getContext());
            block.addView(controls,
                    new LayoutParams(Ui.dp(getContext(), 40), LayoutParams.MATCH_PARENT));
            // English input gets a shift key whose face follows shiftState; other inputs get a
            // clear-composition key in that slot.
            for (String[] control : new String[][]{{"⌫", "BACKSPACE"},
                    {preferences.input.equals("en-US") ? (shiftState == 2 ? "A●"
                            : shiftState == 1 ? "A↑" : "Aa") : "重输",
                            preferences.input.equals("en-US") ? "SHIFT" : "CLEAR_COMPOSITION"},
                    {"分词", "SEPARATOR"}, {action, "ENTER"}}) {
                LinearLayout line = Ui.row(getContext());
                controls.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                addKey(line, control[0], control[1], 1.0f);
            }
            return;
        }
        // Three letter rows, then a bottom row whose punctuation follows the input language.
        renderLetters(false, rowHeight());
        boolean englishPunctuation = literalInput || sensitive
                || preferences.input.equals("en-US");
        String comma = englishPunctuation ? "," : "，";
        String stop = englishPunctuation ? "." : "。";
        boolean japanese = !sensitive && !literalInput && inputMethod.equals("japanese");
        String spaceLabel = japanese ? "変換" : "空格";
        LinearLayout left = keyRow(rowHeight());
        // In split mode the bottom row is divided between both halves, with space keys on each
        // side.
        LinearLayout right = split() ? keyRow(rightBody, rowHeight()) : left;
        addKey(left, "123", "NUMBERS", 1.2f); addKey(left, "符", "PUNCT", 1.1f);
        addKey(left, "", "LANGUAGE", 1.2f);
        // Outside split mode the Japanese method's space converts; in split mode both space keys
        // send SPACE.
        addKey(left, comma, "DIRECT:" + comma, .8f); addKey(left, spaceLabel, !split() && japanese ? "JA_CONVERT" : "SPACE", split() ? 1.8f : 3.1f);
        if (split()) addKey(right, spaceLabel, "SPACE", 2.4f);
        addKey(right, stop, "DIRECT:" + stop, .8f);
        addKey(right, action, "ENTER", 1.8f);
    }

    private void renderLetters(boolean regional, int heightDp) {
        String[] rows = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
        for (int r = 0; r < 3; r++) {
            LinearLayout left = keyRow(heightDp);
            // In split mode the first five keys of each row go to the left half and the rest to
            // the right; otherwise both names refer to one row.
            LinearLayout right = split() ? keyRow(rightBody, heightDp) : left;
            boolean indented = rows[r].startsWith("a");
            boolean wide = rows[r].startsWith("z");
            // The middle row is inset by half-weight spacers on each side, only when not split.
            if (indented && !split()) left.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, .5f));
            // Regional letter rows have no shift key, since their faces are method roots rather
            // than letters.
            if (wide && !regional) addKey(left, shiftState == 2 ? "⇧●" : shiftState == 1 ? "⇧↑" : "⇧", "SHIFT", 1.5f);
            String row = rows[r];
            for (int i = 0; i < row.length(); i++) {
                String key = row.substring(i, i + 1);
                // Jyutping shows the letter; other regional methods show the cangjie root for that
                // key.
                if (regional) addKey(i < 5 ? left : right, inputMethod.equals("jyutping")
                        ? key : RegionalEngine.cangjieRoots(key), "REGIONAL:" + key, 1);
                else addKey(i < 5 ? left : right, shiftState > 0 ? key.toUpperCase(Locale.ROOT) : key, key, 1);
            }
            if (wide) addKey(right, "⌫", "BACKSPACE", 1.5f);
            if (indented && !split()) right.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, .5f));
        }
    }

    /**
     * Four rows of three kana keys between a side action on the left and one on the right.
     */
    private void renderJapanese() {
        String[] rows = {"あかさ", "たなは", "まやら", "゛わ、"};
        String[] left = {"符号", "◀", "123", "日／英"};
        String[] right = {"⌫", "▶", "変換", action};
        String[] actions = {"PUNCT", "CURSOR_LEFT", "NUMBERS", "LANGUAGE"};
        String[] rightActions = {"BACKSPACE", "CURSOR_RIGHT", "JA_CONVERT", "ENTER"};
        for (int r = 0; r < rows.length; r++) {
            LinearLayout line = keyRow(rowHeight());
            addKey(line, left[r], actions[r], .82f);
            for (char kanaCharacter : rows[r].toCharArray()) {
                String kana = String.valueOf(kanaCharacter);
                // The mark key sends JA_VARIANT; a long press sends JA_SMALL.
                if (kanaCharacter == '゛') {
                    addKey(line, "゛小", "JA_VARIANT", 1);
                    line.getChildAt(line.getChildCount() - 1).setOnLongClickListener(v -> {
                        listener.key("JA_SMALL");
                        return true;
                    });
                } else {
                    addKey(line, kana, "JA:" + kana, 1);
                    KeyButton key = (KeyButton) line.getChildAt(line.getChildCount() - 1);
                    // Each kana key also accepts flicks, which send the flicked kana.
                    key.kanaFlick(kana, value -> listener.key("JA:" + value));
                }
            }
            addKey(line, right[r], rightActions[r], .91f);
            // Row 2's right key is the convert key; a long press sends JA_KATAKANA.
            if (r == 2) line.getChildAt(line.getChildCount() - 1).setOnLongClickListener(v -> {
                listener.key("JA_KATAKANA");
                return true;
            });
        }
    }

    private void renderRegional() {
        boolean zhuyin = inputMethod.equals("zhuyin");
        boolean jyutping = inputMethod.equals("jyutping");
        // Zhuyin and jyutping use five rows and the smaller regional row height; other regional
        // methods use four standard rows.
        int regionalHeight = zhuyin || jyutping ? regionalRowHeight() : rowHeight();
        if (zhuyin) {
            // Four zhuyin rows of eleven symbols, split after the fifth key in split mode.
            for (String row : new String[]{"ㄅㄉˇˋㄓˊ˙ㄚㄞㄢㄦ", "ㄆㄊㄍㄐㄔㄗㄧㄛㄟㄣ",
                    "ㄇㄋㄎㄑㄕㄘㄨㄜㄠㄤ", "ㄈㄌㄏㄒㄖㄙㄩㄝㄡㄥ"}) {
                LinearLayout left = keyRow(regionalHeight);
                LinearLayout right = split() ? keyRow(rightBody, regionalHeight) : left;
                for (int i = 0; i < row.length(); i++) {
                    String key = row.substring(i, i + 1);
                    addKey(i < 5 ? left : right, key, "REGIONAL:" + key, 1);
                }
            }
        } else {
            if (jyutping) {
                // Jyutping tone digits sit in a row above the letters.
                LinearLayout left = keyRow(regionalHeight);
                LinearLayout right = split() ? keyRow(rightBody, regionalHeight) : left;
                // Tones 1 to 3 go to the left half and 4 to 6 to the right.
                for (char digit = '1'; digit <= '6'; digit++) addKey(digit <= '3' ? left : right,
                        String.valueOf(digit), "REGIONAL:" + digit, 1);
            }
            renderLetters(true, regionalHeight);
        }
        // Shared bottom row; zhuyin adds a tone key and a delete key, since its rows have no
        // delete key of their own.
        LinearLayout left = keyRow(regionalHeight);
        LinearLayout right = split() ? keyRow(rightBody, regionalHeight) : left;
        addKey(left, "123", "NUMBERS", 1.1f);
        addKey(left, "符", "PUNCT", 1.1f); addKey(left, "", "LANGUAGE", 1.2f);
        addKey(left, "，", "DIRECT:，", .8f);
        addKey(left, "空格", "SPACE", split() ? 1.7f : 2.2f);
        if (split()) addKey(right, "空格", "SPACE", 1.7f);
        if (zhuyin) addKey(right, "ˉ", "REGIONAL:ˉ", 0.8f);
        addKey(right, "。", "DIRECT:。", .8f);
        if (zhuyin) addKey(right, "⌫", "BACKSPACE", 1.1f);
        addKey(right, action, "ENTER", 1.6f);
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Must match what renderBody builds: number pads are four rows plus a footer, five-row
     * regional layouts use five rows, nine-key adds 6dp, others four rows.
     */
    private int bodyHeight() {
        if (direct || panel.equals("numbers"))
            return numberRowHeight() * 4 + numberFooterHeight();
        if (!sensitive && !literalInput && (inputMethod.equals("zhuyin") || inputMethod.equals("jyutping")))
            return regionalRowHeight() * 5;
        return visualLayout() == 9 ? nineHeight() + 6 : rowHeight() * 4;
    }

    /**
     * Chooses between the three sizes by the saved height setting; anything unrecognised gives the
     * normal size.
     */
    private int adjusted(int normal, int compact, int tall) {
        String value = PreferenceStore.height(getContext());
        return value.equals("compact") ? compact : value.equals("tall") ? tall : normal;
    }

    private int rowHeight() {
        int normal = wide() ? adjusted(68, 54, 76)
                : landscape() ? adjusted(36, 32, 42) : adjusted(60, 46, 68);
        // Row height is capped so four rows fit the available body: 200dp available gives at most
        // 50dp.
        return Math.min(normal, availableBodyDp / 4);
    }

    /**
     * Capped at a fifth of the available height, matching the five regional rows.
     */
    private int regionalRowHeight() {
        int normal = wide() ? adjusted(54, 44, 62)
                : landscape() ? adjusted(30, 27, 34) : adjusted(50, 39, 56);
        return Math.min(normal, availableBodyDp / 5);
    }

    private int nineHeight() {
        int normal = wide() ? adjusted(266, 212, 296)
                : landscape() ? adjusted(144, 128, 168) : adjusted(248, 192, 276);
        // Six dp are held back because bodyHeight() adds 6 to the nine-key height.
        return Math.min(normal, Math.max(0, availableBodyDp - 6));
    }

    /**
     * Number rows and the footer are each capped at a fifth, since the pad has four rows plus a
     * footer.
     */
    private int numberRowHeight() {
        int normal = landscape() ? adjusted(36, 32, 40) : adjusted(49, 39, 55);
        return Math.min(normal, availableBodyDp / 5);
    }

    private int numberFooterHeight() {
        int normal = landscape() ? adjusted(36, 32, 40) : adjusted(54, 44, 60);
        return Math.min(normal, availableBodyDp / 5);
    }

    private void setHeight(View view, int dp) {
        setPixelHeight(view, Ui.dp(getContext(), dp));
    }

    /**
     * Skips unchanged heights so repeated renders do not request layout.
     */
    private void setPixelHeight(View view, int pixels) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == pixels) return;
        params.height = pixels;
        view.setLayoutParams(params);
    }

    /**
     * Out-of-range indices are ignored. A highlight past the bound strip cells widens the limit
     * and rebinds through update before the colours are refreshed.
     */
    void highlightCandidate(int index) {
        if (index < 0 || index >= lastEntries.size()) return;
        highlightedCandidate = index;
        if (index >= visibleCandidateLimit) {
            visibleCandidateLimit = (index / 48 + 1) * 48;
            update(preferences, sensitive, direct, lastQuery, lastEntries, action);
        }
        for (int i = 0; i < cells.size(); i++) highlightCell(cells.get(i), i);
        // Grid children are recycled views, so each child's list position is its offset plus the
        // first visible position.
        for (int i = 0; i < expandedGrid.getChildCount(); i++)
            highlightCell((CandidateCell) expandedGrid.getChildAt(i),
                    expandedGrid.getFirstVisiblePosition() + i);
    }

    /**
     * The grid scrolls only when the item is off screen; the strip scrolls only to cells already
     * bound.
     */
    void revealCandidate(int index) {
        if (wide() || displayExpanded) {
            if (index < expandedGrid.getFirstVisiblePosition()
                    || index > expandedGrid.getLastVisiblePosition()) expandedGrid.setSelection(index);
        } else if (index >= 0 && index < cells.size())
            candidateScroll.smoothScrollTo(cells.get(index).getLeft(), 0);
    }

    private void highlightCell(CandidateCell cell, int index) {
        KeyboardTheme theme = KeyboardTheme.get(getContext());
        // Disabled candidates are never drawn as selected.
        boolean selected = cell.upper.isEnabled() && index == highlightedCandidate;
        cell.upper.setTextColor(theme.color(selected && !theme.basic()
                ? "candidateSelectedText" : "text"));
        cell.upper.setBackground(Ui.background(theme.color(theme.basic()
                ? selected ? "pressed" : "key" : selected
                ? "candidateSelected" : "candidate"), 8, getContext()));
    }

    /**
     * Reads lastEntries directly, so notifyDataSetChanged must follow any replacement of that
     * list.
     */
    private final class ExpandedCandidateAdapter extends BaseAdapter {
        @Override public int getCount() { return lastEntries.size(); }
        @Override public Entry getItem(int position) { return lastEntries.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View reused, ViewGroup parent) {
            CandidateCell cell = reused instanceof CandidateCell
                    ? (CandidateCell) reused : new CandidateCell();
            // Outside wide mode wideRowPx is zero, so the expanded overlay uses fixed rows of
            // 84dp, or 96dp with large text.
            int rowPx = wideRowPx > 0 ? wideRowPx : Ui.dp(getContext(),
                    PreferenceStore.large(getContext()) ? 96 : 84);
            android.view.ViewGroup.LayoutParams raw = cell.getLayoutParams();
            // Recycled cells keep their grid layout params and only the height is adjusted; new
            // cells get full-width params.
            if (raw instanceof AbsListView.LayoutParams rowParams) {
                if (rowParams.height != rowPx) {
                    rowParams.height = rowPx;
                    cell.setLayoutParams(rowParams);
                }
            } else cell.setLayoutParams(new AbsListView.LayoutParams(-1, rowPx));
            cell.destroyDrawingCache();
            cell.upper.destroyDrawingCache();
            cell.lower.destroyDrawingCache();
            // Grid cells are always enabled and use the grid sizing branch of bind.
            cell.bind(getItem(position), true, true);
            highlightCell(cell, position);
            return cell;
        }
    }

    // Bar-and-chevron icon for expanding or collapsing the candidate list.
    private static final class CandidateIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean up;
        private final int size;
        private final int color;

        CandidateIcon(Context context, boolean up) {
            this.up = up;
            size = Ui.dp(context, 22);
            color = Ui.color(context, Ui.INK);
        }

        /**
         * A horizontal bar above a chevron; the chevron points down when collapsed and up when
         * expanded. At scale 2 the bar spans 12px either side of centre, 12px above it.
         */
        @Override public void draw(Canvas canvas) {
            Rect area = getBounds();
            float centerX = area.centerX();
            float centerY = area.centerY();
            float scale = size / 22f;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawLine(centerX - 6 * scale, centerY - 6 * scale,
                    centerX + 6 * scale, centerY - 6 * scale, paint);
            Path chevron = new Path();
            chevron.moveTo(centerX - 5 * scale, centerY + (up ? 4 : -1) * scale);
            chevron.lineTo(centerX, centerY + (up ? -1 : 4) * scale);
            chevron.lineTo(centerX + 5 * scale, centerY + (up ? 4 : -1) * scale);
            canvas.drawPath(chevron, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
    }

    // Small corner mark on candidates whose translation was supplied by the user.
    private final class UserCorner extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * A 6dp triangle in the top-right corner, inset 2dp from the edges; on dark surfaces a
         * light outline is drawn around it and the paint is set back to fill.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float size = Ui.dp(getContext(), 6);
            float right = bounds.right - Ui.dp(getContext(), 2);
            float top = bounds.top + Ui.dp(getContext(), 2);
            Path triangle = new Path();
            triangle.moveTo(right - size, top);
            triangle.lineTo(right, top);
            triangle.lineTo(right, top + size);
            triangle.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff000000);
            canvas.drawPath(triangle, paint);
            if (KeyboardTheme.get(getContext()).darkSurface()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Ui.dp(getContext(), 1));
                paint.setColor(0xfff4f0dc);
                canvas.drawPath(triangle, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Two stacked buttons: the upper one commits the candidate, the lower one shows its
     * translation and opens the detail. The same class serves the strip and the grid.
     */
    private final class CandidateCell extends LinearLayout {
        final TextView upper;
        final TextView lower;
        private final UserCorner personalCorner = new UserCorner();
        Entry entry;

        CandidateCell() {
            super(KeyboardView.this.getContext());
            setOrientation(VERTICAL);
            // The entry is read at tap time, so a rebound cell commits its current candidate.
            upper = Ui.button(getContext(), AppText.get(getContext(), ""), () -> {
                if (entry != null) listener.choose(entry);
            });
            upper.setTextSize(19);
            upper.setSingleLine(true);
            upper.setEllipsize(TextUtils.TruncateAt.END);
            addView(upper, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 35)));
            // Long press offers pin and forget, except in special fields, for emoji and for
            // predictions, where it returns false and consumes nothing.
            upper.setOnLongClickListener(view -> {
                if (entry == null || sensitive || direct || EmojiCandidates.isEmoji(entry)
                        || NextWordSuggestions.isPrediction(entry)) return false;
                Entry target = entry;
                PopupMenu menu = new PopupMenu(getContext(), upper);
                menu.getMenu().add(AppText.get(getContext(), "置顶这个词"))
                        .setOnMenuItemClickListener(item -> {
                            listener.candidateAction(target, "pin"); return true;
                        });
                menu.getMenu().add(AppText.get(getContext(), "忘记这个词"))
                        .setOnMenuItemClickListener(item -> {
                            listener.candidateAction(target, "forget"); return true;
                        });
                menu.show();
                return true;
            });
            // Emoji have no translation detail, and their lower button is disabled in bind as
            // well.
            lower = Ui.button(getContext(), AppText.get(getContext(), ""), () -> {
                if (entry != null && !EmojiCandidates.isEmoji(entry))
                    showTranslationDetail(entry);
            });
            lower.setTextSize(12);
            lower.setSingleLine(true);
            lower.setEllipsize(TextUtils.TruncateAt.END);
            addView(lower, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 29)));
        }

        /**
         * The user-translation mark is drawn over the lower button after the children.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (entry == null || !entry.userTranslation) return;
            personalCorner.setBounds(lower.getLeft(), lower.getTop(),
                    lower.getRight(), lower.getBottom());
            personalCorner.draw(canvas);
        }

        void bind(Entry value, boolean enabled) { bind(value, enabled, false); }

        /**
         * Sets text, colours and enabled state, then sizes the cell one of three ways: wide grid
         * from the computed pixels, expanded grid at fixed dp, or strip width from the text.
         */
        void bind(Entry value, boolean enabled, boolean grid) {
            entry = value;
            upper.setText(value.display());
            upper.setTooltipText(value.display());
            upper.setContentDescription(AppText.get(getContext(),
                    enabled ? "上屏 " : "词语 ") + value.display());
            upper.setEnabled(enabled);
            upper.setTextColor(Ui.color(getContext(), Ui.INK));
            upper.setBackground(Ui.background(0xffffffff, 7, getContext()));
            boolean large = PreferenceStore.large(getContext());
            upper.setTextSize(large ? 22 : 19);
            lower.setTextSize(large ? 14 : 12);
            boolean emoji = EmojiCandidates.isEmoji(value);
            CharSequence gloss = emoji ? AppText.get(getContext(), "表情 ").trim()
                    : translationLabel(value);
            lower.setEnabled(!emoji);
            invalidate();
            lower.setText(gloss);
            lower.setContentDescription(emoji ? gloss : AppText.get(getContext(), "学习 ") + value.text);
            KeyboardTheme theme = KeyboardTheme.get(getContext());
            lower.setTextColor(theme.color("translation", "muted"));
            lower.setBackgroundColor(theme.color(theme.basic() ? "function" : "candidate"));
            // A second line is allowed only where the computed height holds two lines of that
            // text.
            if (grid && wideRowPx > 0) {
                upper.setSingleLine(false);
                upper.setMaxLines(wideUpperPx >= upper.getLineHeight() * 2 ? 2 : 1);
                lower.setSingleLine(false);
                lower.setMaxLines(wideRowPx - wideUpperPx >= lower.getLineHeight() * 2 ? 2 : 1);
                setPixelHeight(upper, wideUpperPx);
                setPixelHeight(lower, wideRowPx - wideUpperPx);
            } else if (grid) {
                upper.setSingleLine(false);
                upper.setMaxLines(2);
                lower.setSingleLine(true);
                setHeight(upper, large ? 60 : 52);
                setHeight(lower, large ? 34 : 30);
            } else {
                setHeight(upper, large ? 41 : 35);
                setHeight(lower, large ? 33 : 29);
                setHeight(this, large ? 74 : 64);
                // Strip width fits the longer label plus 20dp, between 54dp and 85% of the deck.
                // At density 2 on a 1000px deck, 60px of text gives 108px and 900px gives 850px.
                int strip = deck.getWidth() > 0 ? deck.getWidth()
                        : Ui.dp(getContext(), getResources().getConfiguration().screenWidthDp);
                int want = (int) Math.ceil(Math.max(upper.getPaint().measureText(value.display()),
                        lower.getPaint().measureText(gloss.toString()))) + Ui.dp(getContext(), 20);
                int width = Math.max(Ui.dp(getContext(), 54), Math.min(
                        Math.round(strip * .85f), want));
                LayoutParams params = (LayoutParams) getLayoutParams();
                if (params.width != width) {
                    params.width = width;
                    params.rightMargin = Ui.dp(getContext(), 2);
                    setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Index of the first visible candidate, its top offset in the grid, the strip's scroll x, and
     * whether it was taken from the grid.
     */
    private record ScrollAnchor(int index, int top, int x, boolean grid) {}

    // Panel and scroll state carried over to a new keyboard view.
    static final class ViewState {
        final ScrollAnchor scroll;
        final boolean expanded;
        final boolean returnExpanded;
        final String query;
        final String panel;
        final String detail;
        final Entry translation;
        final int category;
        final int page;

        /**
         * The anchor is taken from the current views at save time, so this must be built before
         * the view is torn down.
         */
        ViewState(KeyboardView view) {
            scroll = view.scrollAnchor();
            expanded = view.displayExpanded;
            returnExpanded = view.returnToExpanded;
            query = view.lastQuery;
            panel = view.panel;
            detail = view.detail;
            translation = view.translationDetail;
            category = view.category;
            page = view.page;
        }
    }

    /**
     * Keys send string codes such as "HIDE" or "CHAR:" plus text; choose commits a candidate;
     * candidateAction receives "pin" or "forget".
     */
    interface Listener { void key(String action); void choose(Entry entry); void candidatePage(int direction); void candidateAction(Entry entry, String action); }

    /**
     * Walks the view tree and updates letter faces, the shift key and the enter key in place,
     * found by their code tags.
     */
    private void refreshKeyFaces(View view) {
        if (view instanceof TextView text && view.getTag() instanceof String key) {
            if (key.length() == 1 && Character.isLetter(key.charAt(0))) {
                String face = shiftState > 0 ? key.toUpperCase(Locale.ROOT) : key;
                text.setText(face);
                text.setContentDescription(face);
            } else if (key.equals("SHIFT")) {
                text.setText(visualLayout() == 9
                        ? (shiftState == 2 ? "A●" : shiftState == 1 ? "A↑" : "Aa")
                        : (shiftState == 2 ? "⇧●" : shiftState == 1 ? "⇧↑" : "⇧"));
                text.setContentDescription(AppText.get(getContext(), shiftState == 2 ? "锁定大写"
                        : shiftState == 1 ? "单次大写" : "小写"));
                text.setSelected(shiftState > 0);
            } else if (key.equals("ENTER")) {
                String label = AppText.get(getContext(), action);
                text.setText(label);
                text.setContentDescription(label);
            }
        }
        // Recursion covers rows nested inside columns, such as the nine-key controls column.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) refreshKeyFaces(group.getChildAt(i));
    }

    private void updatePinyinSidebar() {
        if (pinyinSidebar == null) return;
        // The sidebar is rebuilt only when the readings or the selected reading changed.
        String key = pinyinChoices.toString() + "|" + pinyinFilter;
        if (key.equals(sidebarKey)) return;
        sidebarKey = key;
        pinyinSidebar.removeAllViews();
        // With no readings the sidebar holds four punctuation keys in English or Chinese forms,
        // the last opening the symbols.
        if (pinyinChoices.isEmpty()) {
            // Without pinyin readings the sidebar offers punctuation.
            String[] symbols = preferences.input.equals("en-US")
                    ? new String[]{",", ".", "?", "符"}
                    : new String[]{"，", "。", "？", "符"};
            for (String symbol : symbols) {
                LinearLayout line = Ui.row(getContext());
                pinyinSidebar.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                addKey(line, symbol, symbol.equals("符") ? "PUNCT" : "DIRECT:" + symbol, 1);
            }
            return;
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.setVerticalScrollBarEnabled(false);
        pinyinSidebar.addView(scroll,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout list = Ui.column(getContext());
        scroll.addView(list);
        for (String reading : pinyinChoices) {
            // Readings show "v" as "ü" but send the reading unchanged in the PINYIN code.
            TextView button = Ui.button(getContext(), reading.replace('v', 'ü'),
                    () -> listener.key("PINYIN:" + reading));
            boolean selected = reading.equals(pinyinFilter);
            button.setTextSize(13);
            button.setSingleLine(true);
            button.setSelected(selected);
            button.setTextColor(Ui.color(getContext(), selected ? Ui.BLUE : Ui.INK));
            button.setContentDescription(AppText.get(getContext(), "筛选拼音 ") + reading
                    + AppText.get(getContext(), selected ? "，已选" : ""));
            list.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 50)));
        }
    }

    /**
     * Open the number or symbol panel from outside the view.
     */
    void numbers() { openPanel("numbers"); }
    void symbols() { openPanel("symbols"); }

    /**
     * Digits here send CHAR codes, unlike the numeric field's DIRECT pad; each row ends with
     * delete, plus, slash or equals.
     */
    private void renderNumbers(boolean ignored) {
        String[] rows = {"123", "456", "789", ".0-"};
        for (String row : rows) {
            LinearLayout line = keyRow(numberRowHeight());
            for (char digit : row.toCharArray()) addKey(line, String.valueOf(digit), "CHAR:" + digit, 1);
            String side = row.equals("123") ? "⌫" : row.equals("456") ? "+" : row.equals("789") ? "/" : "=";
            // This local name shadows the enter label only inside the loop; the footer below reads
            // the field.
            String action = row.equals("123") ? "BACKSPACE" : "CHAR:" + (row.equals("456") ? "+" : row.equals("789") ? "/" : "=");
            addKey(line, side, action, .8f);
        }
        LinearLayout bottom = keyRow(numberFooterHeight());
        // The back key's listener is replaced so it closes the panel inside this view.
        addKey(bottom, "返回键盘", "PANEL_BACK", 1.6f); bottom.getChildAt(0).setOnClickListener(v -> { panel = ""; renderBody(); });
        addKey(bottom, "空格", "CHAR: ", 1); addKey(bottom, action, "ENTER", 1);
    }

    /**
     * Closes one layer per call: translation detail, then expansion, then any detail or panel;
     * false means nothing was open.
     */
    boolean back() {
        if (panel.equals("translation") && translationDetail != null) {
            returnFromTranslation();
            return true;
        }
        if (displayExpanded) {
            toggleCandidates();
            return true;
        }
        if (detail != null || !panel.isEmpty()) { detail = null; panel = ""; renderBody(); return true; }
        return false;
    }

    private void renderPanel() {
        // Panel categories come from a JSON array named after the panel; a missing array leaves
        // the body empty apart from what was added before.
        JSONArray categories = dictionary.characters.optJSONArray(panel);
        if (categories == null) return;
        // Emoji and kaomoji get a tab row that switches between the two panels.
        if (panel.equals("emoji") || panel.equals("kaomoji")) {
            LinearLayout kinds = keyRow(32);
            TextView emoji = Ui.button(getContext(), AppText.get(getContext(), "Emoji 表情"), () -> openPanel("emoji"));
            emoji.setContentDescription(AppText.get(getContext(), "表情分类"));
            emoji.setTextColor(Ui.color(getContext(), panel.equals("emoji") ? Ui.BLUE : Ui.MUTED));
            kinds.addView(emoji, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            TextView kaomoji = Ui.button(getContext(), AppText.get(getContext(), "颜文字"), () -> openPanel("kaomoji"));
            kaomoji.setContentDescription(AppText.get(getContext(), "颜文字分类"));
            kaomoji.setTextColor(Ui.color(getContext(), panel.equals("kaomoji") ? Ui.BLUE : Ui.MUTED));
            kinds.addView(kaomoji, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        LinearLayout header = keyRow(36);
        TextView symbols = Ui.button(getContext(), AppText.get(getContext(), "‹ 键盘"), () -> { panel = ""; renderBody(); });
        header.addView(symbols, new LayoutParams(Ui.dp(getContext(), 64), LayoutParams.MATCH_PARENT));
        // The spinner dropdown follows the keyboard's dark or light surface, not the app theme.
        Context dropdownContext = new ContextThemeWrapper(getContext(),
                KeyboardTheme.get(getContext()).darkSurface()
                        ? android.R.style.Theme_Material
                        : android.R.style.Theme_Material_Light);
        Spinner categorySpinner = new Spinner(dropdownContext);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++)
            labels.add(AppText.get(getContext(), categories.optJSONObject(i).optString("name",
                    (panel.equals("emoji") ? "表情 " : "分类 ") + (i + 1))));
        categorySpinner.setAdapter(new ArrayAdapter<>(dropdownContext,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // The selection is set before the listener is attached.
        categorySpinner.setSelection(category);
        header.addView(categorySpinner, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a different position rebuilds, so reporting the current category does not
                // start another render.
                if (position != category) {
                    category = position;
                    page = 0;
                    renderBody();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        TextView delete = Ui.button(getContext(), AppText.get(getContext(), "⌫"),
                () -> listener.key("BACKSPACE"));
        delete.setContentDescription(AppText.get(getContext(), "删除"));
        header.addView(delete, new LayoutParams(Ui.dp(getContext(), 40), LayoutParams.MATCH_PARENT));
        // A category without an items array shows only the header.
        JSONArray items = categories.optJSONObject(category).optJSONArray("items");
        if (items == null) return;
        // Items are paged 80 at a time: 200 items give 3 pages, and page 2 shows items 160 to 199.
        int pageSize = 80;
        int start = page * pageSize;
        int end = Math.min(items.length(), start + pageSize);
        // Kaomoji use two columns of small text; other panels use seven.
        int columns = panel.equals("kaomoji") ? 2 : 7;
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout grid = Ui.column(getContext());
        scroll.addView(grid);
        body.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Rows are filled left to right; the last row may be short when the page end falls
        // mid-row.
        for (int i = start; i < end; i += columns) {
            LinearLayout line = Ui.row(getContext());
            grid.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(getContext(), 42)));
            for (int j = i; j < Math.min(i + columns, end); j++) {
                String value = items.optString(j);
                TextView key = Ui.button(getContext(), value, () -> listener.key("CHAR:" + value));
                key.setTextSize(panel.equals("kaomoji") ? 12 : 23);
                key.setSingleLine(true);
                key.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                p.setMargins(2, 2, 2, 2);
                line.addView(key, p);
            }
        }
        // The page bar appears only when a category has more than one page, and its buttons stop
        // at the first and last pages.
        if (items.length() > pageSize) {
            LinearLayout nav = keyRow(28);
            TextView left = Ui.button(getContext(), AppText.get(getContext(), "‹"), () -> { if (page > 0) { page--; renderBody(); } });
            nav.addView(left, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            nav.addView(Ui.text(getContext(), (page + 1) + " / " + ((items.length() + pageSize - 1) / pageSize), 12, Ui.MUTED), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            TextView right = Ui.button(getContext(), AppText.get(getContext(), "›"), () -> { if ((page + 1) * pageSize < items.length()) { page++; renderBody(); } });
            nav.addView(right, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }
}
