/*
 * Turns the compose activity's rows list into list-view rows of two kinds: section headers shown
 * as a single non-selectable label, and entries made of an avatar slot beside a title and subtitle
 * column. Every method reads activity.rows directly and casts each element to ComposeRow, so the
 * list must be refreshed whenever that collection changes. Views are recycled by type, and an
 * entry's layout is built once and afterwards only rebound with new text, colour and avatar.
 */
package app.core

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cc.raltador.morsehub.viewer.ComposeActivity

/**
 * Adapter for the compose screen's rows: section headers, and entries
 * with an avatar, a title and an optional subtitle.
 */
class MessageRowAdapter(private val activity: ComposeActivity) : BaseAdapter() {
    override fun getCount(): Int = activity.rows.size
    override fun getItem(position: Int): Any = activity.rows[position] as ComposeRow
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Two types make the list hand getView only recycled views of the matching kind, which the
     * casts there rely on. Headers are type 1 and entries are type 0.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int) = if ((activity.rows[position] as ComposeRow).header) 1 else 0

    /**
     * Headers cannot be clicked or selected. areAllItemsEnabled returning false tells the list to
     * ask this for each row.
     */
    override fun isEnabled(position: Int): Boolean = !(activity.rows[position] as ComposeRow).header

    override fun areAllItemsEnabled(): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = activity.rows[position] as ComposeRow
        val colors = ViewFactory.getColorScheme(activity)

        if (item.header) {
            // A recycled view is reused only if it is a TextView. Otherwise a new label is built
            // with 14/10/14/4 dp padding.
            val headerView = convertView as? TextView
                ?: ViewFactory.createLabel(activity, "", TextStyle.SUBHEAD, colors.ink2, 600).apply {
                    setPadding(ViewFactory.dpToPx(activity, 14),
                        ViewFactory.dpToPx(activity, 10),
                        ViewFactory.dpToPx(activity, 14),
                        ViewFactory.dpToPx(activity, 4))
                    isFocusable = false
                }
            headerView.text = item.label
            return headerView
        }

        // The layout is built only when no recycled LinearLayout is given. The binding below
        // depends on its fixed shape: child 0 is the avatar FrameLayout, child 1 the vertical
        // column holding the title and then the subtitle.
        val row = convertView as? LinearLayout 
            ?: ViewFactory.createHorizontalLayout(activity).apply {
                setPadding(ViewFactory.dpToPx(activity, 14),
                    ViewFactory.dpToPx(activity, 10),
                    ViewFactory.dpToPx(activity, 14),
                    ViewFactory.dpToPx(activity, 10))
                minimumHeight = ViewFactory.dpToPx(activity, 56)
                val avatarWrap = FrameLayout(activity)
                // The avatar slot is 40 by 40 dp, with a 12 dp gap before the text.
                addView(avatarWrap, LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 40), ViewFactory.dpToPx(activity, 40))
                    .apply { rightMargin = ViewFactory.dpToPx(activity, 12) })
                val texts = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ViewFactory.createLabel(activity, "", TextStyle.HEADLINE).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    addView(ViewFactory.createLabel(activity, "", TextStyle.FOOTNOTE, colors.ink3).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    })
                }
                // Zero width with weight 1 gives the text column all the remaining width, so long
                // text is ellipsized at the end instead of pushing past the row.
                addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        
        val avatarWrap = row.getChildAt(0) as FrameLayout
        val keyToShow = item.key
        // The FrameLayout's tag remembers the key its avatar was built for. A recycled row
        // rebuilds the avatar only when the key changes, and keeps it when the same item is bound
        // again.
        if (avatarWrap.tag != keyToShow) {
            avatarWrap.removeAllViews()
            avatarWrap.addView(ViewFactory.createAvatar(activity,
                keyToShow,
                item.name,
                40)
                )
            avatarWrap.tag = keyToShow
        }
        
        val texts = row.getChildAt(1) as LinearLayout
        val nameView = texts.getChildAt(0) as TextView
        nameView.text = item.label
        // The colour is set on every bind so that a recycled row does not keep the dimmed colour
        // of an earlier item.
        nameView.setTextColor(if (item.dimmed) colors.ink3 else colors.ink)
        val sub = texts.getChildAt(1) as TextView
        // The text is emptied when the subtitle is null, so a recycled row never shows a stale
        // subtitle.
        sub.text = item.subtitle ?: ""
        ViewFactory.setVisibleOrGone(sub, item.subtitle == null)
        return row
    }
}
