/*
 * Collects dialog settings through its fields and setters, then presents them in show(), which
 * takes one of two paths. On most devices it builds a platform AlertDialog and turns an item list
 * into a scrollable column of chip rows. It copies the privacy setting into the window's secure
 * flag, then restyles the title and buttons and picks the initial focus. When the device-identity
 * patterns match, it instead builds a card of labels, chips and buttons inside a full-window scrim
 * layered onto the activity's decor view and tracked by a ViewDialog. Setters only store state;
 * nothing appears until show() is called.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.actions.ActionListener;
import app.lists.CommonUtils;
import app.widgets.DialogItemList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class DialogBuilder {
    public final Activity activity;
    /**
     * Keyed by ButtonId, each value a pair of label and listener; setting the same id again
     * replaces the entry, and show() reads each id directly, so setter call order does not change
     * button order.
     */
    public final LinkedHashMap buttons;
    /**
     * Index of the preselected item, -1 for none; setItems resets it, so any preselection must be
     * set after setItems.
     */
    public int checkedItem = -1;
    public CharSequence[] items;
    public DialogInterface.OnClickListener listener;
    public CharSequence message;
    /**
     * Only read to decide whether a dialog counts as a plain message, which on the platform path
     * moves initial focus to the negative button.
     */
    public boolean noContent;
    /**
     * On the platform path this colors the positive button with the scheme's bad color and focuses
     * the negative button; on the overlay path it is passed to ViewDialog as its destructive
     * argument.
     */
    public boolean preferPositive;
    public CharSequence title;
    public View customView;

    public DialogBuilder(Activity a) {
        this.activity = a;
        this.buttons = new LinkedHashMap<>();
    }

    /**
     * The listener reaches only the overlay path's ViewDialog; the platform path routes row clicks
     * through a ResultCallback built around this builder.
     */
    public final void setItems(CharSequence[] list, DialogInterface.OnClickListener listener) {
        this.items = list;
        this.listener = listener;
        this.checkedItem = -1;
    }

    public final void setNegativeButton(String label, ActionClickListener clickListener) {
        this.buttons.put(ButtonId.NEGATIVE, new kotlin.Pair(label, clickListener));
    }

    public final void setNeutralButton(String label, DialogInterface.OnClickListener clickListener) {
        this.buttons.put(ButtonId.NEUTRAL, new kotlin.Pair(label, clickListener));
    }

    public final void setPositiveButton(String label, DialogInterface.OnClickListener clickListener) {
        this.buttons.put(ButtonId.POSITIVE, new kotlin.Pair(label, clickListener));
    }

    public final void show() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        String device = Build.DEVICE;
        String deviceInfo = manufacturer + " " + brand + " " + (device != null ? device : "");
        // The word boundaries require light to stand as a separate word in manufacturer or brand,
        // in any letter case; the second pattern is matched against manufacturer, brand and device
        // together.
        Pattern lightPattern = Pattern.compile("\\blight\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String makerAndBrand = manufacturer + " " + brand;
        // Light Phone devices get the in-window overlay instead of a platform AlertDialog
        if (!lightPattern.matcher(makerAndBrand).find()
                && !Pattern.compile("lightphone", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(deviceInfo).find()) {
            Activity a = this.activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            CharSequence titleText = this.title;
            if (titleText != null) {
                builder.setTitle(titleText);
            }
            CharSequence messageText = this.message;
            if (messageText != null) {
                builder.setMessage(messageText);
            }
            View view = this.customView;
            if (view != null) {
                builder.setView(view);
            }
            // dialog.element is only filled in after builder.create() further down, so the row click
            // handler must not read it before the dialog exists.
            kotlin.jvm.internal.Ref.ObjectRef dialog = new kotlin.jvm.internal.Ref.ObjectRef();
            CharSequence[] itemList = this.items;
            DialogItemList adapter = null;
            if (itemList != null) {
                int selectedIndex = this.checkedItem;
                Context context = builder.getContext();
                // Reads the theme's dialogPreferredPadding; the TypedArray is recycled in finally
                // even if the lookup throws.
                TypedArray paddingAttrs = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.dialogPreferredPadding});
                int padding;
                try {
                    // The fallback is 24 dp rounded to pixels: at density 2.75, 24 * 2.75 + 0.5 =
                    // 66.5, cast to 66.
                    padding = paddingAttrs.getDimensionPixelSize(0, (int) ((24.0f * context.getResources().getDisplayMetrics().density) + 0.5f));
                } finally {
                    paddingAttrs.recycle();
                }
                ResultCallback clickHandler = new ResultCallback(dialog, this, 0);
                // Rows are inset by the dialog padding minus 10 dp, never below 0; with 66 px
                // padding and 10 dp = 28 px at density 2.75, rows get 38 px.
                int insetPadding = Math.max(0, padding - ((int) ((10.0f * a.getResources().getDisplayMetrics().density) + 0.5f)));
                LinearLayout lv = new LinearLayout(a);
                lv.setOrientation(LinearLayout.VERTICAL);
                lv.setPadding(insetPadding, (int) ((4.0f * a.getResources().getDisplayMetrics().density) + 0.5f), insetPadding, (int) ((4.0f * a.getResources().getDisplayMetrics().density) + 0.5f));
                // Rows are kept in order so the preselected one can be focused after the dialog is
                // shown.
                ArrayList rows = new ArrayList(itemList.length);
                int index = 0;
                for (CharSequence item : itemList) {
                    int nextIndex = index + 1;
                    boolean selected = index == selectedIndex;
                    LinearLayout chipRow = CommonUtils.createChipLayout(a, item, selected, "choice" + index, new ChoiceListener(clickHandler, index, 1));
                    lv.addView(chipRow, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, 0, 0, 0, 0, 127));
                    rows.add(chipRow);
                    index = nextIndex;
                }
                ScrollView scroller = new ScrollView(a);
                scroller.addView(lv);
                adapter = new DialogItemList(scroller, rows, 2);
            }
            if (adapter != null) {
                // This runs after the custom view was set, so when both items and a custom view
                // exist this later setView replaces the custom view.
                builder.setView((View) adapter.view);
            }
            // Buttons are applied by id; the platform decides where each one sits.
            kotlin.Pair positive = (kotlin.Pair) this.buttons.get(ButtonId.POSITIVE);
            if (positive != null) {
                builder.setPositiveButton((CharSequence) positive.getFirst(), (DialogInterface.OnClickListener) positive.getSecond());
            }
            kotlin.Pair neutral = (kotlin.Pair) this.buttons.get(ButtonId.NEUTRAL);
            if (neutral != null) {
                builder.setNeutralButton((CharSequence) neutral.getFirst(), (DialogInterface.OnClickListener) neutral.getSecond());
            }
            kotlin.Pair negative = (kotlin.Pair) this.buttons.get(ButtonId.NEGATIVE);
            if (negative != null) {
                builder.setNegativeButton((CharSequence) negative.getFirst(), (DialogInterface.OnClickListener) negative.getSecond());
            }
            AlertDialog d = builder.create();
            // Filled right after create() so the row click handler can reach the dialog once rows
            // become clickable.
            dialog.element = d;
            Window window = d.getWindow();
            // Read before show() so the secure flag is already in place when the window first
            // appears.
            boolean secureScreen = SecureRecordStore.Companion.get(a).isPrivacyEnabled();
            if (window != null) {
                // Follows the secure-screen preference with the window's secure flag, which
                // blocks screenshots and recording. It is cleared explicitly otherwise.
                if (secureScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
            // The styling below must follow show(): the title, message and buttons are looked up
            // in the shown dialog, and getButton returns null until the dialog has been shown.
            d.show();
            boolean positiveFirst = this.preferPositive;
            // A plain message has no items, no custom view and noContent unset.
            boolean plainMessage = this.items == null && this.customView == null && !this.noContent;
            ThemeColors colors = ViewFactory.getColorScheme(a);
            Window shownWindow = d.getWindow();
            if (shownWindow != null) {
                View decor = shownWindow.getDecorView();
                if (decor != null) {
                    CommonUtils.applyTypeface(a, decor);
                }
            }
            // Looks up the platform's alertTitle id at run time; 0 means it is not available and
            // the title keeps its default style.
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                TextView titleView = (TextView) d.findViewById(titleId);
                if (titleView != null) {
                    titleView.setTypeface(ViewFactory.getTypeface(a, 600));
                    titleView.setMaxLines(6);
                    // Lets a long title wrap to up to six lines instead of being cut short.
                    titleView.setEllipsize(null);
                    titleView.setSingleLine(false);
                }
            }
            Iterator<Integer> it = ((List<Integer>) kotlin.collections.CollectionsKt.listOf(new Integer[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})).iterator();
            while (it.hasNext()) {
                // getButton returns null for buttons that were never set, so those are skipped.
                Button dialogButton = d.getButton(it.next().intValue());
                if (dialogButton != null) {
                    dialogButton.setAllCaps(false);
                    dialogButton.setTypeface(ViewFactory.getTypeface(a, 600));
                    dialogButton.setTextColor(colors.accent);
                    BorderedBoxDrawable rippleCfg = ViewFactory.createRippleConfig(a, 0, 0, 0.0f, 31);
                    dialogButton.setBackground(ViewFactory.createStateDrawable(null, rippleCfg, rippleCfg));
                    dialogButton.setPadding(ViewFactory.dpToPx(a, 14), ViewFactory.dpToPx(a, 10), ViewFactory.dpToPx(a, 14), ViewFactory.dpToPx(a, 10));
                    dialogButton.setMinHeight(ViewFactory.dpToPx(a, 48));
                    // Copies the value to the View-level minimum too, since View and TextView keep
                    // separate minimum-height values.
                    dialogButton.setMinimumHeight(dialogButton.getMinHeight());
                    dialogButton.setDefaultFocusHighlightEnabled(false);
                }
            }
            TextView messageView = (TextView) d.findViewById(android.R.id.message);
            if (messageView != null) {
                // Posted to the message view's queue so the runnable runs after the current setup
                // finishes rather than immediately.
                messageView.post(new ActionRunnable(0, messageView));
            }
            if (positiveFirst) {
                Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(colors.bad);
                }
            }
            // For destructive or plain-message dialogs the negative button takes focus; when items
            // exist, the row focus requested below comes later and wins.
            if (positiveFirst || plainMessage) {
                Button negativeButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.requestFocus();
                }
            }
            if (adapter != null) {
                List rowList = (List) adapter.list;
                if (rowList != null) {
                    // Focuses the preselected row, or row 0 when checkedItem is -1; an index
                    // beyond the list yields null and leaves focus as it is.
                    View focusRow = (View) kotlin.collections.CollectionsKt.getOrNull(rowList, Math.max(0, this.checkedItem));
                    if (focusRow != null) {
                        focusRow.requestFocus();
                    }
                }
            }
            return;
        }
        // Overlay path: the same settings are copied into a ViewDialog that tracks the overlay and
        // its buttons.
        CharSequence titleText = this.title;
        CharSequence messageText = this.message;
        View view = this.customView;
        CharSequence[] itemList = this.items;
        DialogInterface.OnClickListener onClickListener = this.listener;
        int selectedIndex = this.checkedItem;
        boolean destructive = this.preferPositive;
        Activity a = this.activity;
        ViewDialog viewDialog = new ViewDialog(a, titleText, messageText, view, itemList, onClickListener, selectedIndex, this.buttons, destructive);
        // A finishing activity gets no overlay; the method returns without attaching anything.
        if (a.isFinishing()) {
            return;
        }
        View decorView = a.getWindow().getDecorView();
        ViewGroup root = decorView instanceof ViewGroup ? (ViewGroup) decorView : null;
        if (root == null) {
            return;
        }
        // Remembers the view that had focus before the overlay takes it.
        viewDialog.focusView = a.getCurrentFocus();
        ThemeColors colors = ViewFactory.getColorScheme(a);
        LinearLayout card = ViewFactory.createCardLayout(a, 16, 14);
        card.setMinimumWidth(ViewFactory.dpToPx(a, 220));
        if (titleText != null) {
            TextView titleLabel = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, titleText, TextStyle.HEADLINE, colors.ink, 8);
            card.addView(titleLabel, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, 0, 0, 0, ViewFactory.dpToPx(a, 8), 63));
        }
        if (messageText != null) {
            TextView messageLabel = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, a, messageText, TextStyle.BODY, colors.ink2, 8);
            card.addView(messageLabel, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, 0, 0, 0, ViewFactory.dpToPx(a, 10), 63));
        }
        if (view != null) {
            // A view can have only one parent, so the custom view is detached first; adding it
            // while still attached would throw.
            ViewParent parent = view.getParent();
            ViewGroup existingParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (existingParent != null) {
                existingParent.removeView(view);
            }
            card.addView(view, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, 0, 0, 0, ViewFactory.dpToPx(a, 10), 63));
        }
        Activity dialogActivity = viewDialog.activity;
        LinearLayout choiceBox = null;
        if (itemList != null) {
            int choiceIndex = 0;
            for (CharSequence text : itemList) {
                int nextChoice = choiceIndex + 1;
                // The chip marked chosen is the one whose index equals viewDialog.buttonCount.
                int chosenIndex = viewDialog.buttonCount;
                boolean isChosen = choiceIndex == chosenIndex;
                LinearLayout row = CommonUtils.createChipLayout(dialogActivity, text, isChosen, "choice" + choiceIndex, new ChoiceListener(viewDialog, choiceIndex, 0));
                card.addView(row, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, 0, -ViewFactory.dpToPx(a, 10), -ViewFactory.dpToPx(a, 10), 0, 79));
                // choiceBox ends as the chosen row, else the first row: with four items and chosen
                // index 2 it is row 2; with -1 it stays row 0.
                if (choiceBox == null || choiceIndex == chosenIndex) {
                    choiceBox = row;
                }
                choiceIndex = nextChoice;
            }
        }
        // Buttons are stacked below the content in positive, neutral, negative order.
        Iterator it = ((List) kotlin.collections.CollectionsKt.listOf(new ButtonId[]{ButtonId.POSITIVE, ButtonId.NEUTRAL, ButtonId.NEGATIVE})).iterator();
        View firstItem = choiceBox;
        View negativeBtn = null;
        while (it.hasNext()) {
            ButtonId which = (ButtonId) it.next();
            kotlin.Pair conf = (kotlin.Pair) viewDialog.buttons.get(which);
            if (conf != null) {
                CharSequence label = (CharSequence) conf.getFirst();
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) conf.getSecond();
                // Positive gets DESTRUCTIVE style when viewDialog.cancelable is true and PRIMARY
                // otherwise; neutral and negative always get OUTLINE.
                ButtonStyle style = which == ButtonId.POSITIVE && viewDialog.cancelable ? ButtonStyle.DESTRUCTIVE : which == ButtonId.POSITIVE ? ButtonStyle.PRIMARY : ButtonStyle.OUTLINE;
                View button = ViewFactory.createButton(dialogActivity, label.toString(), style, new ActionListener(viewDialog, listener, which, 1), 4);
                card.addView(button, ViewFactory.createLinearParams(ViewFactory.INSTANCE, 0.0f, ViewFactory.dpToPx(a, 4), 0, 0, 0, 119));
                // Without choices, the first button added becomes the fallback focus target.
                if (firstItem == null) {
                    firstItem = button;
                }
                if (which == ButtonId.NEGATIVE) {
                    negativeBtn = button;
                }
            }
        }
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.addView(card);
        DismissFrameLayout overlay = new DismissFrameLayout(viewDialog, a);
        overlay.setBackgroundColor(colors.scrim);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        // Clicks on the scrim call viewDialog.dismiss(); the card is made clickable below, so
        // clicks on it are consumed and do not reach the scrim.
        overlay.setOnClickListener(new TargetClickListener(0, viewDialog));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int pad = (int) ((16.0f * a.getResources().getDisplayMetrics().density) + 0.5f);
        cardParams.setMargins(pad, pad, pad, pad);
        overlay.addView(scroll, cardParams);
        card.setClickable(true);
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        if (content != null) {
            // The previous focusability is saved on the ViewDialog before it is replaced.
            viewDialog.descendantFocusability = content.getDescendantFocusability();
            // block focus from reaching the activity content while the overlay is shown
            content.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        viewDialog.parentGroup = content;
        // Added last to the decor view at full size, so the overlay draws above the activity
        // content.
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewDialog.overlay = overlay;
        // When not cancelable and the dialog shows items or a custom view, the negative button is
        // dropped as the initial focus target.
        if (!viewDialog.cancelable && (itemList != null || view != null)) {
            negativeBtn = null;
        }
        // Focus goes to the negative button if kept, else to the chosen or first choice, or the
        // first button, else to the card itself.
        View focusTarget = card;
        if (negativeBtn == null) {
            if (firstItem != null) {
                focusTarget = firstItem;
            }
        } else {
            focusTarget = negativeBtn;
        }
        focusTarget.requestFocus();
    }
}
