/*
 * Builds a scrolling screen of licenses. For each entry in LicenseList it adds a headline label, a
 * focusable value block, and then each item line, word-wrapped into focusable footnote blocks.
 * Focus starts on the first value block. The screen closes itself whenever render sees it unpaired
 * or holding an error.
 */
package cc.raltador.morsehub.viewer

import android.os.Bundle
import android.view.View
import app.core.AppState
import app.core.HubActivity
import app.core.LicenseList
import app.core.SnapScrollView
import app.core.TextStyle
import app.core.ViewFactory
import app.core.VerticalLayout
import app.core.WrapTextView

/**
 * Open-source licenses screen, built from [LicenseList].
 */
class LicensesActivity : HubActivity() {
    /**
     * Each block can take focus but not clicks, so keypad focus can step through the text one
     * block at a time. The contentDescription repeats the full text.
     */
    fun createLicenseBlock(text: String, style: TextStyle, color: Int): WrapTextView {
        val tv = ViewFactory.createColoredLabel(ViewFactory, this, text, style, color, 8)
        tv.isFocusable = true
        tv.isClickable = false
        tv.tag = "licenseBlock"
        val selected = ViewFactory.createRippleConfig(this)
        tv.background = ViewFactory.createStateDrawable(null, selected, selected)
        tv.setPadding(ViewFactory.dpToPx(this, 14), ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 14), ViewFactory.dpToPx(this, 10))
        tv.contentDescription = text
        return tv
    }

    lateinit var scroll: SnapScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val g = ViewFactory
        val c = ViewFactory.getColorScheme(this)
        val pad = ViewFactory.getScreenPadding(this)

        val body = VerticalLayout(this).apply {
            setBackgroundColor(c.canvas)
            setPadding(ViewFactory.dpToPx(this@LicensesActivity, pad), ViewFactory.dpToPx(this@LicensesActivity, 12), ViewFactory.dpToPx(this@LicensesActivity, pad), ViewFactory.dpToPx(this@LicensesActivity, 24))
        }
        // Holds the first entry's value block so focus can be placed there once the content view
        // is set.
        var first: View? = null
        for ((i, lic) in LicenseList.entries.withIndex()) {
            // The first headline gets a 4dp top margin and every later one gets 20dp, which
            // separates entries.
            body.addView(
                ViewFactory.createLabel(this,lic.label, TextStyle.HEADLINE, c.ink, 600).apply {
                    setPadding(ViewFactory.dpToPx(this@LicensesActivity, 14), 0, ViewFactory.dpToPx(this@LicensesActivity, 10), 0)
                },
                ViewFactory.createLinearParams(g, 0f, ViewFactory.dpToPx(this, if (i == 0) 4 else 20), 0, 0, 0, 119)
            )
            val valueBlock = createLicenseBlock(lic.value, TextStyle.SUBHEAD, c.ink2)
            body.addView(
                valueBlock, ViewFactory.createLinearParams(g, 0f, ViewFactory.dpToPx(this, 4), 0, 0, 0, 119)
            )
            if (first == null) first = valueBlock
            for (line in lic.items) {
                // wrap long lines into pieces of at most 150 characters
                val pieces = ArrayList<String>()
                var cur = StringBuilder()
                // Splitting on single spaces and dropping empty words collapses runs of spaces. A
                // piece is closed when the next word plus its space would exceed 150 characters,
                // e.g. 148 + 1 + 5 = 154. A single word longer than 150 characters still goes
                // whole into a piece of its own.
                for (w in line.split(' ').filter { it.isNotEmpty() }) {
                    if (cur.isNotEmpty() && cur.length + 1 + w.length > 150) { pieces.add(cur.toString()); cur = StringBuilder() }
                    if (cur.isNotEmpty()) cur.append(' ')
                    cur.append(w)
                }
                if (cur.isNotEmpty()) pieces.add(cur.toString())
                // The first piece of an item line gets an 8dp top margin and its continuation
                // pieces get 2dp, so wrapped pieces sit together.
                for ((j, piece) in pieces.withIndex()) {
                    val block = createLicenseBlock(piece, TextStyle.FOOTNOTE, c.ink)
                    body.addView(
                        block, ViewFactory.createLinearParams(g, 0f, ViewFactory.dpToPx(this, if (j == 0) 8 else 2), 0, 0, 0, 119)
                    )
                }
            }
        }

        scroll = SnapScrollView(this).apply {
            setBackgroundColor(c.canvas)
            addView(body)
        }

        val root = ViewFactory.createPaddedColumn(this, 0)
        root.addView(header("Licenses"))
        root.addView(scroll, ViewFactory.createLinearParams(g, 1f, 0, 0, 0, 0, 121))
        setContentView(root)

        first?.requestFocus()
    }

    override fun render(s: AppState) {
        // The content is static, so nothing is redrawn here; render only decides whether the
        // screen stays open.
        if (!paired() || s.lastError != null) finish()
    }

}
