package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import cc.raltador.morsehub.viewer.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Builds every screen's views in code, with the colours of the current appearance. It is also the
 * session's scheduler: timers, toasts and device probes for the sync code.
 *
 * Several members have a second name (text, label, vLabel, dp, params …): screens written at
 * different times call the same thing by different names. Java callers pass the object itself
 * first and a default mask last where the compiled form did; the mask is read only where it
 * carries a value (createLinearParams).
 */
object ViewFactory {

    // One built palette per scheme, kept for the life of the process.
    @JvmField var darkScheme: ThemeColors? = null
    @JvmField var lightScheme: ThemeColors? = null

    // The home screen reads the same cache under these names.
    var darkTheme: ThemeColors?
        get() = darkScheme
        set(value) { darkScheme = value }
    var lightTheme: ThemeColors?
        get() = lightScheme
        set(value) { lightScheme = value }

    /** The palette of the appearance chosen in settings, or of the system when it is "auto". */
    @JvmStatic
    fun getColorScheme(ctx: Context): ThemeColors =
        if (Appearance.isDarkMode(Build.VERSION.SDK_INT, Appearance.readChoice(ctx), Appearance.isSystemDark(ctx))) {
            darkScheme ?: ThemeColors(ctx, true).also { darkScheme = it }
        } else {
            lightScheme ?: ThemeColors(ctx, false).also { lightScheme = it }
        }

    fun theme(ctx: Context): ThemeColors = getColorScheme(ctx)

    @JvmStatic
    fun themeColors(ctx: Context): ThemeColors = getColorScheme(ctx)

    // ---- Sizes and device class ----

    /** Rounded to the nearest pixel, as RoundOutline and DialogBuilder round. */
    @JvmStatic
    fun dpToPx(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun dp(ctx: Context, dp: Int): Int = dpToPx(ctx, dp)

    /** Unrounded, for radii, stroke widths and elevation. */
    @JvmStatic
    fun scaleDp(ctx: Context, dp: Float): Float = dp * ctx.resources.displayMetrics.density

    fun dpF(ctx: Context, dp: Float): Float = scaleDp(ctx, dp)

    /** A player position in milliseconds as "m:ss". */
    @JvmStatic
    fun formatDuration(ms: Int): String = (ms / 1000).let { "%d:%02d".format(it / 60, it % 60) }

    /** Side padding in dp (callers convert it): less on small screens. */
    @JvmStatic
    fun getScreenPadding(ctx: Context): Int = if (isSmallScreen(ctx)) 12 else 16

    fun sideInset(ctx: Context): Int = getScreenPadding(ctx)

    fun horizontalPadding(ctx: Context): Int = getScreenPadding(ctx)

    /** 48 dp in pixels, the least a control should take. */
    @JvmStatic
    fun getMinTouchSize(ctx: Context): Int = dpToPx(ctx, 48)

    fun buttonSize(ctx: Context): Int = getMinTouchSize(ctx)

    fun iconButtonSize(ctx: Context): Int = getMinTouchSize(ctx)

    /**
     * Keypad phones are styled for D-pad use. Some of them also report a touchscreen, so a 12-key
     * keyboard or D-pad navigation counts as well.
     */
    @JvmStatic
    fun isNonTouchDevice(ctx: Context): Boolean {
        val c = ctx.resources.configuration
        return c.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ||
            c.keyboard == Configuration.KEYBOARD_12KEY ||
            c.navigation == Configuration.NAVIGATION_DPAD
    }

    /** Under 320 dp wide or under 480 dp tall, the rule the home screen writes out. */
    @JvmStatic
    fun isSmallScreen(ctx: Context): Boolean {
        val m = ctx.resources.displayMetrics
        return (m.widthPixels / m.density).toInt() < 320 || m.heightPixels / m.density < 480f
    }

    fun isCompact(ctx: Context): Boolean = isSmallScreen(ctx)

    fun wide(ctx: Context): Boolean = !isSmallScreen(ctx)

    fun hasKeypad(ctx: Context): Boolean {
        val keyboard = ctx.resources.configuration.keyboard
        return keyboard == Configuration.KEYBOARD_12KEY || keyboard == Configuration.KEYBOARD_QWERTY
    }

    // ---- Text ----

    /**
     * Text size and line height of the role, in the large scale except on small screens, and the
     * app font at the given weight.
     */
    @JvmStatic
    fun applyTextRole(tv: TextView, style: TextStyle, weight: Int) {
        val small = isSmallScreen(tv.context)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (small) style.size else style.largeSize)
        // setLineHeight is API 28; older devices keep the font's own spacing.
        if (Build.VERSION.SDK_INT >= 28) {
            tv.lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                if (small) style.lineHeight else style.largeLineHeight, tv.resources.displayMetrics).toInt()
        }
        tv.typeface = getTypeface(tv.context, weight)
    }

    fun applyTextRoleDefault(tv: TextView, style: TextStyle) = applyTextRole(tv, style, style.weight)

    // Regular, semibold and bold, loaded once.
    private val fonts = arrayOfNulls<Typeface>(3)

    /** 700 and up is bold, 500 and up semibold, else regular; sans-serif if the font can't load. */
    @JvmStatic
    fun getTypeface(ctx: Context, weight: Int): Typeface {
        val i = if (weight >= 700) 2 else if (weight >= 500) 1 else 0
        fonts[i]?.let { return it }
        val res = arrayOf(R.font.atkinson_regular, R.font.atkinson_semibold, R.font.atkinson_bold)[i]
        val font = try {
            ctx.resources.getFont(res)
        } catch (e: Exception) {
            // Not cached, so a later call can still get the real font.
            return Typeface.create("sans-serif", if (weight >= 700) Typeface.BOLD else Typeface.NORMAL)
        }
        fonts[i] = font
        return font
    }

    /** A colour of 0 means the scheme's ink. Packing of " · " text is on; callers turn it off. */
    @JvmStatic
    fun createLabel(ctx: Context, text: CharSequence, style: TextStyle, color: Int = 0, weight: Int = style.weight): WrapTextView {
        val tv = WrapTextView(ctx)
        tv.setPacks(true)
        tv.setTextColor(if (color != 0) color else getColorScheme(ctx).ink)
        applyTextRole(tv, style, weight)
        tv.text = text
        return tv
    }

    /** Java form: mask 12 comes only with colour 0, which already means the default ink. */
    @JvmStatic
    fun createColoredLabel(factory: ViewFactory, ctx: Context, text: CharSequence, style: TextStyle, color: Int, defaults: Int): WrapTextView =
        createLabel(ctx, text, style, color)

    fun text(ctx: Context, text: CharSequence, style: TextStyle, color: Int = 0): WrapTextView = createLabel(ctx, text, style, color)

    fun boldText(ctx: Context, text: CharSequence, style: TextStyle, color: Int): TextView = createLabel(ctx, text, style, color, 700)

    fun label(ctx: Context, text: CharSequence, style: TextStyle, weight: Int): TextView = createLabel(ctx, text, style, 0, weight)

    fun vLabel(ctx: Context, text: CharSequence, style: TextStyle, color: Int, weight: Int = style.weight): TextView =
        createLabel(ctx, text, style, color, weight)

    fun createTextView(ctx: Context, text: CharSequence, style: TextStyle, weight: Int): TextView = createLabel(ctx, text, style, 0, weight)

    fun sectionLabel(ctx: Context, text: CharSequence): TextView = createLabel(ctx, text, TextStyle.SUBHEAD, getColorScheme(ctx).ink2, 600)

    /**
     * The app's name as a header, sizeSp tall: bold or semibold, on one or two lines, in accent or
     * ink. The call screen takes the defaults.
     */
    @JvmStatic
    fun createHeader(ctx: Context, sizeSp: Int, bold: Boolean = false, twoLines: Boolean = false, accent: Boolean = false, defaults: Int = 0): View {
        val colors = getColorScheme(ctx)
        val tv = createLabel(ctx, "MorseHub Client", TextStyle.TITLE, if (accent) colors.accent else colors.ink, if (bold) 700 else 600)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.toFloat())
        tv.maxLines = if (twoLines) 2 else 1
        tv.ellipsize = TextUtils.TruncateAt.END
        return tv
    }

    fun titleView(ctx: Context, bold: Boolean, twoLines: Boolean, accent: Boolean): View =
        createHeader(ctx, TextStyle.TITLE.size.toInt(), bold, twoLines, accent)

    /** Body text on a rounded box whose border turns to the focus ring while editing. */
    @JvmStatic
    fun createEditText(ctx: Context, hint: CharSequence, text: CharSequence): EditText {
        val colors = getColorScheme(ctx)
        val e = EditText(ctx)
        applyTextRole(e, TextStyle.BODY, 400)
        e.setTextColor(colors.ink)
        e.setHintTextColor(colors.ink3)
        e.hint = hint
        e.setText(text)
        e.setSelection(e.text.length)
        e.minHeight = getMinTouchSize(ctx)
        e.minimumHeight = getMinTouchSize(ctx)
        e.setPadding(dpToPx(ctx, 12), dpToPx(ctx, 10), dpToPx(ctx, 12), dpToPx(ctx, 10))
        val radius = scaleDp(ctx, 10f)
        val normal = createRoundedDrawableWithDefaults(colors.card, radius, dpToPx(ctx, 1), colors.controlLine)
        val focused = createRoundedDrawableWithDefaults(colors.card, radius, dpToPx(ctx, 2), colors.focusRing)
        e.background = createStateDrawable(normal, focused, focused)
        return e
    }

    fun vEdit(ctx: Context, hint: CharSequence, text: CharSequence): EditText = createEditText(ctx, hint, text)

    /** A time today, a weekday within the last week ("Mon"), else a date. */
    @JvmStatic
    fun formatRelativeDate(ts: Long): String {
        val days = daysBetween(ts, System.currentTimeMillis())
        val pattern = when {
            days == 0 -> "h:mm a"
            days in 1..6 -> "EEE"
            sameYear(ts, System.currentTimeMillis()) -> "MMM d"
            else -> "M/d/yy"
        }
        return SimpleDateFormat(pattern, Locale.US).format(Date(ts))
    }

    /** Read after "last seen": a time today, "yesterday", a weekday within the week, else a date. */
    fun formatDayLabel(ts: Long, now: Long): String {
        val days = daysBetween(ts, now)
        return when {
            days == 0 -> SimpleDateFormat("h:mm a", Locale.US).format(Date(ts))
            days == 1 -> "yesterday"
            days in 2..6 -> SimpleDateFormat("EEEE", Locale.US).format(Date(ts))
            else -> SimpleDateFormat("MMM d", Locale.US).format(Date(ts))
        }
    }

    // Calendar days from ts to now in local time; negative when ts is later.
    private fun daysBetween(ts: Long, now: Long): Int {
        val a = Calendar.getInstance().apply { timeInMillis = ts }
        val b = Calendar.getInstance().apply { timeInMillis = now }
        var days = 0
        while (a.get(Calendar.YEAR) < b.get(Calendar.YEAR)) {
            days += a.getActualMaximum(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR) + 1
            a.set(Calendar.DAY_OF_YEAR, 1)
            a.add(Calendar.YEAR, 1)
        }
        return days + b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR)
    }

    private fun sameYear(a: Long, b: Long): Boolean =
        Calendar.getInstance().apply { timeInMillis = a }.get(Calendar.YEAR) ==
            Calendar.getInstance().apply { timeInMillis = b }.get(Calendar.YEAR)

    // ---- Buttons and icons ----

    /**
     * A null style is OUTLINE, the calm button the callers leave unstyled ("Cancel", "OK").
     * Pressed and focused states darken the fill; focus adds a ring for D-pad use.
     */
    @JvmStatic
    fun createButton(ctx: Context, text: String, style: ButtonStyle?, onClick: View.OnClickListener, defaults: Int = 0): Button {
        val c = getColorScheme(ctx)
        val s = style ?: ButtonStyle.OUTLINE
        val b = Button(ctx)
        b.text = text
        b.isAllCaps = false
        // The platform theme's press animation would lift the button off the flat card.
        b.stateListAnimator = null
        applyTextRole(b, TextStyle.BODY, 600)
        b.minHeight = getMinTouchSize(ctx)
        b.minimumHeight = getMinTouchSize(ctx)
        b.setPadding(dpToPx(ctx, 16), dpToPx(ctx, 10), dpToPx(ctx, 16), dpToPx(ctx, 10))
        // Fill, pressed fill, text and border (0: none) per style.
        val fill: Int
        val press: Int
        val ink: Int
        var border = 0
        when (s) {
            ButtonStyle.PRIMARY -> { fill = c.primary; press = c.primaryPress; ink = c.onPrimary }
            ButtonStyle.PLAIN -> { fill = Color.TRANSPARENT; press = c.wash; ink = c.accent }
            ButtonStyle.DESTRUCTIVE -> { fill = c.bad; press = (c.bad and 0xFFFFFF) or (0xCC shl 24); ink = c.onPrimary }
            ButtonStyle.ON_BAR -> { fill = Color.TRANSPARENT; press = c.barPress; ink = c.onBar }
            else -> { fill = c.card; press = c.wash; ink = c.ink; border = c.controlLine }
        }
        // On a filled button the focus ring must differ from the fill.
        val ring = when (s) {
            ButtonStyle.PRIMARY, ButtonStyle.DESTRUCTIVE -> c.ink
            ButtonStyle.ON_BAR -> c.onBar
            else -> c.focusRing
        }
        val radius = scaleDp(ctx, 10f)
        b.setTextColor(ink)
        b.background = createStateDrawable(
            createRoundedDrawableWithDefaults(fill, radius, if (border != 0) dpToPx(ctx, 1) else 0, border),
            createRoundedDrawableWithDefaults(press, radius, if (border != 0) dpToPx(ctx, 1) else 0, border),
            createRoundedDrawableWithDefaults(press, radius, dpToPx(ctx, 2), ring),
        )
        b.setOnClickListener(onClick)
        return b
    }

    @JvmStatic
    fun createButton(ctx: Context, text: String, style: ButtonStyle?, onClick: () -> Any?, defaults: Int = 0): Button =
        createButton(ctx, text, style, ClickDispatcher(onClick, 2), defaults)

    fun button(ctx: Context, text: String, style: ButtonStyle?, onClick: () -> Any?): Button = createButton(ctx, text, style, onClick)

    fun vButton(ctx: Context, text: String, style: ButtonStyle? = null, onClick: () -> Any?): Button = createButton(ctx, text, style, onClick)

    /**
     * A square 48 dp control with a 24 dp ink icon. With chip set it shows the focus box, drawn
     * spacing dp inside its edge so neighbouring chips' boxes don't touch.
     */
    fun createIconButton(ctx: Context, icon: Int, description: String, chip: Boolean, onClick: () -> Any?, spacing: Int = 4): View {
        val v = ImageView(ctx)
        v.setImageDrawable(tintDrawable(ctx, icon, getColorScheme(ctx).ink))
        v.scaleType = ImageView.ScaleType.FIT_CENTER
        val pad = dpToPx(ctx, 12)
        v.setPadding(pad, pad, pad, pad)
        v.minimumWidth = getMinTouchSize(ctx)
        v.minimumHeight = getMinTouchSize(ctx)
        v.contentDescription = description
        v.isFocusable = true
        v.isClickable = true
        if (chip) {
            val box = createRippleConfig(ctx, dpToPx(ctx, spacing), dpToPx(ctx, spacing))
            v.background = createStateDrawable(null, box, box)
        }
        v.setOnClickListener(ClickDispatcher(onClick, 2))
        return v
    }

    fun iconButton(ctx: Context, icon: Int, description: String, chip: Boolean, onClick: () -> Any?): View =
        createIconButton(ctx, icon, description, chip, onClick)

    @JvmStatic
    fun createIcon(ctx: Context, res: Int, sizeDp: Int, tint: Int): ImageView {
        val v = ImageView(ctx)
        v.setImageDrawable(tintDrawable(ctx, res, tint))
        v.scaleType = ImageView.ScaleType.FIT_CENTER
        v.layoutParams = ViewGroup.LayoutParams(dpToPx(ctx, sizeDp), dpToPx(ctx, sizeDp))
        return v
    }

    fun icon(ctx: Context, res: Int, sizeDp: Int, tint: Int): ImageView = createIcon(ctx, res, sizeDp, tint)

    /** mutate() keeps the tint off the shared copy other views draw. */
    @JvmStatic
    fun tintDrawable(ctx: Context, res: Int, tint: Int): Drawable {
        val d = requireNotNull(ctx.getDrawable(res)).mutate()
        d.setTint(tint)
        return d
    }

    // ---- Containers and layout params ----

    @JvmStatic
    fun createHorizontalLayout(ctx: Context): LinearLayout {
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        return row
    }

    fun row(ctx: Context): LinearLayout = createHorizontalLayout(ctx)

    fun vRow(ctx: Context): LinearLayout = createHorizontalLayout(ctx)

    /** A screen's root column on the canvas colour. */
    @JvmStatic
    fun createPaddedColumn(ctx: Context, padDp: Int): LinearLayout {
        val col = LinearLayout(ctx)
        col.orientation = LinearLayout.VERTICAL
        col.setBackgroundColor(getColorScheme(ctx).canvas)
        val pad = dpToPx(ctx, padDp)
        col.setPadding(pad, pad, pad, pad)
        return col
    }

    fun column(ctx: Context, padDp: Int): LinearLayout = createPaddedColumn(ctx, padDp)

    private fun cardBackground(ctx: Context): GradientDrawable {
        val c = getColorScheme(ctx)
        return createRoundedDrawableWithDefaults(c.card, scaleDp(ctx, 12f), dpToPx(ctx, 1), c.line)
    }

    @JvmStatic
    fun createCardLayout(ctx: Context, padH: Int, padV: Int): LinearLayout {
        val card = LinearLayout(ctx)
        card.orientation = LinearLayout.VERTICAL
        card.background = cardBackground(ctx)
        card.setPadding(dpToPx(ctx, padH), dpToPx(ctx, padV), dpToPx(ctx, padH), dpToPx(ctx, padV))
        return card
    }

    /**
     * A card of rows with a line between them. Rows are clipped to the rounded corners so a
     * focused row's box stays inside.
     */
    @JvmStatic
    fun createDividedCard(ctx: Context): LinearContainer {
        val card = LinearContainer(ctx)
        card.orientation = LinearLayout.VERTICAL
        card.background = cardBackground(ctx)
        card.dividerDrawable = GradientDrawable().apply {
            setColor(getColorScheme(ctx).line)
            setSize(1, 1)
        }
        card.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        card.dividerPadding = dpToPx(ctx, 14)
        card.outlineProvider = RoundOutlineProvider(scaleDp(ctx, 12f))
        card.clipToOutline = true
        return card
    }

    fun vGroup(ctx: Context): LinearContainer = createDividedCard(ctx)

    /** One line colour; callers give it LayoutParams(-1, 1). */
    @JvmStatic
    fun createDivider(ctx: Context): View {
        val v = View(ctx)
        v.setBackgroundColor(getColorScheme(ctx).line)
        // One pixel tall where the caller adds it without params (New Text); a bare View would take
        // all the height its column leaves, and the list under it would get none.
        v.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        return v
    }

    fun divider(ctx: Context): View = createDivider(ctx)

    fun createToolbar(ctx: Context, hPadDp: Int, vPadDp: Int): LinearLayout {
        val row = createHorizontalLayout(ctx)
        row.setPadding(dpToPx(ctx, hPadDp), dpToPx(ctx, vPadDp), dpToPx(ctx, hPadDp), dpToPx(ctx, vPadDp))
        return row
    }

    fun headerRow(ctx: Context, gravity: Int, bottomDp: Int): LinearLayout {
        val row = createHorizontalLayout(ctx)
        row.gravity = gravity
        row.setPadding(dpToPx(ctx, getScreenPadding(ctx)), dpToPx(ctx, 8), dpToPx(ctx, 4), dpToPx(ctx, bottomDp))
        return row
    }

    /** HubActivity.header's look for screens that are no HubActivity: Back chip on touch devices, then the title. */
    @JvmStatic
    fun createTitleBar(ctx: Context, title: String, back: () -> Any?): View {
        val nonTouch = isNonTouchDevice(ctx)
        val row = createToolbar(ctx, if (nonTouch) 16 else 4, 8)
        if (!nonTouch) {
            val params = LinearLayout.LayoutParams(getMinTouchSize(ctx), getMinTouchSize(ctx))
            params.rightMargin = dpToPx(ctx, 4)
            row.addView(createIconButton(ctx, R.drawable.ic_back, "Back", true, back), params)
        }
        val head = createTextView(ctx, title, TextStyle.HEADLINE, 600)
        head.maxLines = 1
        head.ellipsize = TextUtils.TruncateAt.END
        row.addView(head, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /**
     * Java form. The mask's 2 bit is set when the height was left at WRAP_CONTENT; mask 121 is the
     * call that gave height 0 with a weight, and the mask is all that still says so.
     */
    @JvmStatic
    fun createLinearParams(factory: ViewFactory, weight: Float, top: Int, left: Int, right: Int, bottom: Int, defaults: Int): LinearLayout.LayoutParams =
        createLinearParams(
            height = if ((defaults and 2) != 0) LinearLayout.LayoutParams.WRAP_CONTENT else 0,
            weight = weight, topMargin = top, leftMargin = left, rightMargin = right, bottomMargin = bottom,
        )

    fun createLinearParams(
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        weight: Float = 0f,
        topMargin: Int = 0,
        leftMargin: Int = 0,
        rightMargin: Int = 0,
        bottomMargin: Int = 0,
    ): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(width, height, weight)
        p.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        return p
    }

    @JvmStatic
    fun lp(factory: ViewFactory, weight: Float, top: Int, left: Int, right: Int, bottom: Int, defaults: Int): LinearLayout.LayoutParams =
        createLinearParams(factory, weight, top, left, right, bottom, defaults)

    fun params(
        width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT,
        weight: Float = 0f,
        topMargin: Int = 0,
        leftMargin: Int = 0,
        rightMargin: Int = 0,
        bottomMargin: Int = 0,
    ): LinearLayout.LayoutParams = createLinearParams(width, height, weight, topMargin, leftMargin, rightMargin, bottomMargin)

    /** true hides (GONE), false shows. */
    @JvmStatic
    fun setVisibleOrGone(v: View, gone: Boolean) {
        v.visibility = if (gone) View.GONE else View.VISIBLE
    }

    fun setGone(v: View, gone: Boolean) = setVisibleOrGone(v, gone)

    // ---- Rows ----

    /**
     * A focusable settings row: title and an optional second line, a value on the right, a switch
     * when toggle is set, a chevron when chevron is set. The row takes the click; the switch only
     * shows the state the screen sets on it.
     */
    @JvmStatic
    fun createListItemSimple(ctx: Context, title: String, toggle: Boolean = false, chevron: Boolean = false, onClick: () -> Any?, defaults: Int = 0): RowViews {
        val c = getColorScheme(ctx)
        val root = createHorizontalLayout(ctx)
        root.minimumHeight = getMinTouchSize(ctx)
        root.setPadding(dpToPx(ctx, 14), dpToPx(ctx, 10), dpToPx(ctx, 14), dpToPx(ctx, 10))
        root.isFocusable = true
        root.isClickable = true
        val box = createRippleConfig(ctx)
        root.background = createStateDrawable(null, box, box)
        root.setOnClickListener(ClickDispatcher(onClick, 2))
        val texts = LinearLayout(ctx)
        texts.orientation = LinearLayout.VERTICAL
        val titleView = createLabel(ctx, title, TextStyle.BODY)
        texts.addView(titleView)
        val subtitleView = createLabel(ctx, "", TextStyle.FOOTNOTE, c.ink2)
        subtitleView.visibility = View.GONE
        texts.addView(subtitleView, createLinearParams(topMargin = dpToPx(ctx, 2)))
        root.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val statusView = createLabel(ctx, "", TextStyle.SUBHEAD, c.ink2)
        statusView.visibility = View.GONE
        statusView.maxLines = 1
        root.addView(statusView, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dpToPx(ctx, 8) })
        var switch: Switch? = null
        if (toggle) {
            // StateRoundRectDrawable is the pill track (filled when on) and StatusDot the thumb.
            switch = Switch(ctx)
            switch.trackDrawable = StateRoundRectDrawable(c.switchOn, c.controlLine, dpToPx(ctx, 48), dpToPx(ctx, 28), scaleDp(ctx, 2f), dpToPx(ctx, 4))
            switch.thumbDrawable = StatusDot(c.switchThumb, c.controlLine, dpToPx(ctx, 20), dpToPx(ctx, 20))
            switch.showText = false
            switch.splitTrack = false
            switch.isFocusable = false
            switch.isClickable = false
            root.addView(switch, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dpToPx(ctx, 8) })
        }
        // There is no chevron drawable; the glyph stands for it.
        val detailView = createLabel(ctx, "\u203A", TextStyle.TITLE, c.ink3, 400)
        detailView.visibility = if (chevron) View.VISIBLE else View.GONE
        root.addView(detailView, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dpToPx(ctx, 8) })
        return RowViews(root, titleView, subtitleView, statusView, switch, detailView)
    }

    /** The second line; hidden when empty. */
    @JvmStatic
    fun setOptionalText(row: RowViews, text: String?) {
        row.subtitleView.text = text ?: ""
        setVisibleOrGone(row.subtitleView, text.isNullOrEmpty())
    }

    fun setSecondary(row: RowViews, text: String?) = setOptionalText(row, text)

    /** The action word on the right ("Allow", "Fix"), in accent; hidden when empty. */
    @JvmStatic
    fun bindPrimaryText(row: RowViews, text: String?) {
        val v = row.statusView
        v.text = text ?: ""
        v.setTextColor(getColorScheme(v.context).accent)
        v.typeface = getTypeface(v.context, 600)
        setVisibleOrGone(v, text.isNullOrEmpty())
    }

    /**
     * A round letter avatar. The colour pair is picked from the key so one contact keeps its
     * colour; a null name (unknown or private caller) shows "#".
     */
    @JvmStatic
    fun createAvatar(ctx: Context, key: String?, name: String?, sizeDp: Int): View {
        val c = getColorScheme(ctx)
        val i = Math.floorMod((key ?: "").hashCode(), c.avatarColors.size)
        val words = (name ?: "").split(' ').filter { w -> w.isNotEmpty() && w[0].isLetter() }
        val letters = when {
            words.isEmpty() -> "#"
            words.size == 1 -> words[0].substring(0, 1)
            else -> words.first().substring(0, 1) + words.last().substring(0, 1)
        }.uppercase(Locale.getDefault())
        val size = dpToPx(ctx, sizeDp)
        val tv = TextView(ctx)
        tv.text = letters
        tv.gravity = Gravity.CENTER
        tv.setTextColor(c.avatarInkColors[i])
        tv.typeface = getTypeface(ctx, 600)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.4f)
        tv.includeFontPadding = false
        tv.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(c.avatarColors[i])
        }
        tv.layoutParams = ViewGroup.LayoutParams(size, size)
        tv.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return tv
    }

    /** A list selector: the focus box drawn insetDp inside each row. */
    fun createChipBackground(ctx: Context, insetDp: Int): Drawable {
        val box = createRippleConfig(ctx, dpToPx(ctx, insetDp), dpToPx(ctx, insetDp))
        return createStateDrawable(null, box, box)
    }

    // ---- Drawables ----

    /** The D-pad focus box: focus wash with a focus-ring border, inset as given. */
    @JvmStatic
    fun createRippleConfig(ctx: Context, insetX: Int = 0, insetY: Int = 0, strokeInset: Float = 0f, defaults: Int = 0): BorderedBoxDrawable {
        val c = getColorScheme(ctx)
        return BorderedBoxDrawable(c.focusWash, c.focusRing, scaleDp(ctx, 2f), insetX, insetY, strokeInset, 0, 0)
    }

    fun focusColors(ctx: Context): Drawable = createRippleConfig(ctx)

    /** Pressed shows the second drawable; focused or selected the third; otherwise the first, if any. */
    @JvmStatic
    fun createStateDrawable(normal: Drawable?, pressed: Drawable?, focused: Drawable?): Drawable {
        val d = StateListDrawable()
        if (pressed != null) d.addState(intArrayOf(android.R.attr.state_pressed), pressed)
        if (focused != null) {
            d.addState(intArrayOf(android.R.attr.state_focused), focused)
            d.addState(intArrayOf(android.R.attr.state_selected), focused)
        }
        if (normal != null) d.addState(intArrayOf(), normal)
        return d
    }

    fun ringBackground(normal: Drawable?, pressed: Drawable?, focused: Drawable?): Drawable = createStateDrawable(normal, pressed, focused)

    /** Java form; the fifth argument is always left out (null). */
    @JvmStatic
    fun createRoundedDrawableWithDefaults(factory: ViewFactory, fill: Int, radius: Float, strokeWidth: Int, strokeColor: Int, unused: Any?, defaults: Int): GradientDrawable =
        createRoundedDrawableWithDefaults(fill, radius, strokeWidth, strokeColor)

    fun createRoundedDrawableWithDefaults(fill: Int, radius: Float, strokeWidth: Int = 0, strokeColor: Int = 0): GradientDrawable {
        val d = GradientDrawable()
        d.setColor(fill)
        d.cornerRadius = radius
        if (strokeWidth > 0) d.setStroke(strokeWidth, strokeColor)
        return d
    }

    fun roundRect(color: Int, radius: Float): Drawable = createRoundedDrawableWithDefaults(color, radius)

    // ---- Window ----

    /** Bars in the canvas colour, with dark icons on a light scheme. */
    @JvmStatic
    fun applyStatusBar(activity: Activity) {
        val c = getColorScheme(activity)
        applySystemBars(activity, c.canvas, !c.dark)
    }

    /** lightBars: the bars are light, so their icons are drawn dark. */
    @JvmStatic
    fun applySystemBars(activity: Activity, color: Int, lightBars: Boolean) {
        val w = activity.window ?: return
        w.statusBarColor = color
        w.navigationBarColor = color
        if (Build.VERSION.SDK_INT >= 30) {
            val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            w.decorView.windowInsetsController?.setSystemBarsAppearance(if (lightBars) mask else 0, mask)
        } else {
            val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            w.decorView.systemUiVisibility = if (lightBars) w.decorView.systemUiVisibility or flags else w.decorView.systemUiVisibility and flags.inv()
        }
    }

    // ---- The session's scheduler ----

    // Timers and their cancels must meet on one Handler: the session's worker, since every timer is session work.
    private val handler: Handler get() = ViewerHub.workerHandler

    @JvmStatic
    fun postDelayed(r: Runnable, ms: Long) {
        handler.postDelayed(r, ms)
    }

    @JvmStatic
    fun cancelPostedRunnable(r: Runnable) {
        handler.removeCallbacks(r)
    }

    /** A note on the screen in front, or a toast when none is. Any thread. */
    @JvmStatic
    fun showToast(text: String) {
        NoteBanner.post(ViewerHub.appContext, text)
    }

    /** After a whole thread is deleted: drop the picture still attached to it. */
    @JvmStatic
    fun forgetThread(key: String) {
        ViewerHub.pending.remove(key)
    }

    /** From the sticky battery broadcast; with no battery data, plugged in (as DeviceTask reads it). */
    @JvmStatic
    fun isPluggedIn(): Boolean {
        val battery = try {
            ViewerHub.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Exception) {
            null
        }
        return battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    /** "wifi", "cell", "other" or "none": the suffix of the per-network keepalive prefs. */
    @JvmStatic
    fun getNetworkType(): String {
        val caps = try {
            val cm = ViewerHub.appContext.getSystemService(ConnectivityManager::class.java)
            cm?.getNetworkCapabilities(cm.activeNetwork)
        } catch (e: Exception) {
            null
        }
        return when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            else -> "other"
        }
    }
}
