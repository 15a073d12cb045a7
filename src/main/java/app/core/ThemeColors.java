package app.core;

import android.content.Context;
import android.content.res.Configuration;

import cc.raltador.morsehub.viewer.R;

// Color palette read from the color resources for one appearance (light or dark).
public final class ThemeColors {
    /**
     * The mode that was asked for, which may differ from the mode of the context passed in.
     */
    public final boolean dark;

    public final int canvas;
    public final int card;
    public final int wash;

    public final int line;
    public final int controlLine;
    public final int switchOn;
    public final int switchThumb;

    public final int ink;
    public final int ink2;
    public final int ink3;

    public final int onBar;
    public final int onPrimary;
    public final int bar;
    public final int barPress;
    public final int barOk;
    public final int barBad;
    public final int primary;

    public final int primaryPress;
    public final int accent;
    public final int focusWash;
    public final int focusRing;
    public final int ok;
    public final int okWash;

    public final int bad;
    public final int badWash;
    public final int scrim;
    public final int[] avatarColors;
    public final int[] avatarInkColors;
    // Names some screens read for the roles above: each is one of the colours above.
    public final int secondary, secondaryText, bodyText, badgeText, badgeFill, warnColor, iconTint;
    public final int okColor, badColor, ringColor, messageHintText, messagePreviewText, canvasBg, danger;

    // Colors are resolved under the requested night mode, whatever the mode of the given context.
    public ThemeColors(Context ctx, boolean dark) {
        this.dark = dark;
        // Only uiMode is set, so the derived context differs from ctx just in night mode.
        Configuration c = new Configuration();
        c.uiMode = (dark ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO);
        // Every color below must be read from rc and not ctx; reading from ctx would follow the
        // context's current mode instead of `dark`.
        Context rc = ctx.createConfigurationContext(c);
        canvas = rc.getColor(R.color.canvas);
        card = rc.getColor(R.color.card);
        wash = rc.getColor(R.color.wash);
        line = rc.getColor(R.color.line);
        controlLine = rc.getColor(R.color.control_line);
        switchOn = rc.getColor(R.color.switch_on);
        switchThumb = rc.getColor(R.color.switch_thumb);
        ink = rc.getColor(R.color.ink);
        ink2 = rc.getColor(R.color.ink2);
        ink3 = rc.getColor(R.color.ink3);
        bar = rc.getColor(R.color.bar);
        onBar = rc.getColor(R.color.on_bar);
        barPress = rc.getColor(R.color.bar_press);
        barOk = rc.getColor(R.color.bar_ok);
        barBad = rc.getColor(R.color.bar_bad);
        primary = rc.getColor(R.color.primary);
        primaryPress = rc.getColor(R.color.primary_press);
        onPrimary = rc.getColor(R.color.on_primary);
        accent = rc.getColor(R.color.accent);
        focusWash = rc.getColor(R.color.focus_wash);
        focusRing = rc.getColor(R.color.focus_ring);
        ok = rc.getColor(R.color.ok);
        okWash = rc.getColor(R.color.ok_wash);
        bad = rc.getColor(R.color.bad);
        badWash = rc.getColor(R.color.bad_wash);
        scrim = rc.getColor(R.color.scrim);
        secondary = bodyText = messagePreviewText = ink2;
        secondaryText = messageHintText = ink3;
        badgeText = onPrimary;
        // The badge is text on primary, the pair chosen to contrast.
        badgeFill = primary;
        iconTint = accent;
        warnColor = badColor = danger = bad;
        okColor = ok;
        // The status disc behind the ok/bad mark: a neutral so the mark's colour tells.
        ringColor = wash;
        canvasBg = canvas;
        // Six avatar fills, indexed in parallel with avatarInkColors.
        avatarColors = new int[]{
            rc.getColor(R.color.av1), rc.getColor(R.color.av2), rc.getColor(R.color.av3),
            rc.getColor(R.color.av4), rc.getColor(R.color.av5), rc.getColor(R.color.av6)
        };
        // Letter ink paired with each avatar fill above.
        avatarInkColors = new int[]{
            rc.getColor(R.color.av1_ink), rc.getColor(R.color.av2_ink), rc.getColor(R.color.av3_ink),
            rc.getColor(R.color.av4_ink), rc.getColor(R.color.av5_ink), rc.getColor(R.color.av6_ink)
        };
    }
}
