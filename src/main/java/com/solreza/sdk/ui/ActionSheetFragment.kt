/*
 * Builds a bottom sheet that lists selectable options, entirely in code, and reports the tapped
 * option through a callback. The companion show() stores the title, options, current value and
 * callback on a new instance before it is shown. onCreateView then builds the dim layer, the
 * sliding container and the list, and fills the list from filteredOptions. When there are more
 * than searchThreshold options, a search field narrows filteredOptions by label and rebuilds the
 * rows on each edit. Every way out (dim tap, close, Cancel, picking a row) goes through
 * dismissSheet, which animates the sheet away before dismissing.
 */
package com.solreza.sdk.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * A bottom-sheet picker that shows a list of options, with a search field
 * when there are many options.
 */
class ActionSheetFragment : DialogFragment() {

    /**
     * The four inputs below are assigned by show() on a fresh instance before the dialog is shown,
     * so onCreateView can read them.
     */
    private var sheetTitle: String = ""
    private var options: List<ActionSheetOption> = emptyList()
    private var selectedValue: String? = null
    private var onSelect: ((ActionSheetOption) -> Unit)? = null

    /**
     * The subset of options currently displayed. show() seeds it with the full list, and
     * searchChanged replaces it.
     */
    private var filteredOptions: List<ActionSheetOption> = emptyList()
    /**
     * These lateinit views are assigned in onCreateView before rebuildList first runs. Calling
     * rebuildList or dismissSheet before that would throw.
     */
    private lateinit var containerView: LinearLayout
    private lateinit var listContainer: LinearLayout
    private lateinit var emptyLabel: TextView
    /**
     * Stays null when the option count does not exceed searchThreshold. For example, six options
     * means no search field, and seven means one.
     */
    private var searchField: EditText? = null
    private var containerBottomMargin: Int = 0

    /** Threshold for showing search field. */
    private val searchThreshold = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame plus a translucent theme lets the root fill the window, so the sheet draws its
        // own dim layer instead of the dialog's.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Child order matters: the dim view is added first (index 0) so that dismissSheet can find
        // it with getChildAt(0).
        val root = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Dim background
        val dimView = View(requireContext()).apply {
            // The overlay colour is about half-opaque black. The view starts fully transparent and
            // is faded in after layout.
            setBackgroundColor(Theme.Colors.overlay)
            alpha = 0f
            setOnClickListener { dismissSheet() }
        }
        root.addView(dimView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Container
        val containerBg = GradientDrawable().apply {
            setColor(Theme.Colors.background)
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. Only the top two corners are rounded at 16dp.
            cornerRadii = floatArrayOf(
                dpToPx(16f).toFloat(), dpToPx(16f).toFloat(),
                dpToPx(16f).toFloat(), dpToPx(16f).toFloat(),
                0f, 0f, 0f, 0f
            )
        }

        containerView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            background = containerBg
            elevation = dpToPx(16f).toFloat()
        }
        root.addView(containerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Bottom gravity with WRAP_CONTENT height pins the sheet to the bottom edge and sizes
            // it to its content.
            gravity = Gravity.BOTTOM
        })

        // Handle
        val dragHandle = View(requireContext()).apply {
            background = GradientDrawable().apply {
                setColor(Theme.Colors.border)
                cornerRadius = dpToPx(2f).toFloat()
            }
        }
        containerView.addView(dragHandle, LinearLayout.LayoutParams(
            dpToPx(Theme.Sizes.DRAG_HANDLE_WIDTH.toFloat()),
            dpToPx(Theme.Sizes.DRAG_HANDLE_HEIGHT.toFloat())
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dpToPx(8f)
            bottomMargin = dpToPx(12f)
        })

        // Header
        val headerRow = FrameLayout(requireContext()).apply {
            setPadding(dpToPx(16f), 0, dpToPx(16f), 0)
        }

        val titleLabel = TextView(requireContext()).apply {
            text = sheetTitle
            textSize = 16f
            setTextColor(Theme.Colors.text)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        headerRow.addView(titleLabel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        })

        val closeBtn = TextView(requireContext()).apply {
            text = "\u2715"
            textSize = 16f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            setPadding(dpToPx(8f), dpToPx(8f), dpToPx(8f), dpToPx(8f))
            setOnClickListener { dismissSheet() }
        }
        // The 32dp box includes 8dp padding on each side, leaving a 16dp area for the glyph while
        // keeping a larger touch target.
        headerRow.addView(closeBtn, FrameLayout.LayoutParams(
            dpToPx(32f),
            dpToPx(32f)
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        })

        containerView.addView(headerRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dpToPx(8f)
        })

        // Search field (conditional)
        if (options.size > searchThreshold) {
            val searchBg = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                setStroke(dpToPx(1f), Theme.Colors.borderLight)
                cornerRadius = dpToPx(8f).toFloat()
            }

            searchField = EditText(requireContext()).apply {
                hint = "Search..."
                textSize = 14f
                setTextColor(Theme.Colors.text)
                setHintTextColor(Theme.Colors.textMuted)
                background = searchBg
                setPadding(
                    dpToPx(12f), dpToPx(8f),
                    dpToPx(12f), dpToPx(8f)
                )
                // Single-line input with a Done action keeps Enter from inserting newlines.
                // Filtering does not wait for Done; it runs on every text change.
                imeOptions = EditorInfo.IME_ACTION_DONE
                setSingleLine(true)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    // afterTextChanged fires after each edit, including deletions, so clearing the
                    // field restores the full list.
                    override fun afterTextChanged(s: Editable?) { searchChanged() }
                })
            }

            containerView.addView(searchField, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(40f)
            ).apply {
                marginStart = dpToPx(16f)
                marginEnd = dpToPx(16f)
                bottomMargin = dpToPx(8f)
            })
        }

        // Scrollable list, tall enough for up to six rows
        val scrollView = ScrollView(requireContext()).apply {
            isVerticalScrollBarEnabled = true
            val maxVisibleRows = 6
            val estimatedRowHeight = this@ActionSheetFragment.dpToPx(52f)
            // The scroll area is sized from the full option count, not the filtered count, so its
            // height stays fixed while searching. For example, 3 options gives 3 × 52dp = 156dp,
            // and 10 options caps at 6 × 52dp = 312dp.
            val maxHeight = minOf(options.size, maxVisibleRows) * estimatedRowHeight
            // maxOf keeps at least one row's height, so an empty list still gets 52dp instead of
            // 0.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                maxOf(maxHeight, estimatedRowHeight)
            )
        }

        listContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
        }

        scrollView.addView(listContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        containerView.addView(scrollView)

        // Empty label
        emptyLabel = TextView(requireContext()).apply {
            text = "No results found"
            textSize = 14f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            // Starts hidden. rebuildList toggles it, and it sits below the scroll area rather than
            // inside it.
            visibility = View.GONE
            setPadding(dpToPx(16f), dpToPx(24f), dpToPx(16f), dpToPx(24f))
        }
        containerView.addView(emptyLabel, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Cancel button
        val cancelBg = GradientDrawable().apply {
            setColor(Theme.Colors.backgroundAlt)
            cornerRadius = dpToPx(8f).toFloat()
        }

        val cancelButton = TextView(requireContext()).apply {
            text = "Cancel"
            textSize = 14f
            setTextColor(Theme.Colors.error)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = cancelBg
            setPadding(0, dpToPx(12f), 0, dpToPx(12f))
            setOnClickListener { dismissSheet() }
        }
        containerView.addView(cancelButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = dpToPx(16f)
            marginEnd = dpToPx(16f)
            topMargin = dpToPx(8f)
            bottomMargin = dpToPx(16f)
        })

        // This must run after listContainer and emptyLabel are assigned above, because rebuildList
        // touches both lateinit fields.
        rebuildList()

        // Animate in
        containerView.translationY = dpToPx(600f).toFloat()

        // Posting defers the animations until the view is attached and laid out. The container
        // starts 600dp below its final spot and slides to 0 over 300ms while the dim fades in over
        // 200ms.
        root.post {
            dimView.animate()
                .alpha(1f)
                .setDuration(200)
                .start()

            containerView.animate()
                .translationY(0f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        return root
    }

    private fun rebuildList() {
        // The list is rebuilt from scratch each time, so rows never accumulate across searches.
        listContainer.removeAllViews()

        // When there are no matches, the list stays empty and only the "No results found" label
        // shows.
        if (filteredOptions.isEmpty()) {
            emptyLabel.visibility = View.VISIBLE
            return
        }
        emptyLabel.visibility = View.GONE

        for (option in filteredOptions) {
            // Selection is decided by value equality, not by identity. If several options share
            // the selected value, each one gets the highlight and checkmark.
            val isSelected = option.value == selectedValue
            val row = buildOptionRow(option, isSelected)
            listContainer.addView(row)
        }
    }

    private fun buildOptionRow(option: ActionSheetOption, isSelected: Boolean): View {
        val row = FrameLayout(requireContext()).apply {
            setPadding(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(12f))
            isClickable = true
            isFocusable = true

            // Ripple effect via foreground
            val attrs = intArrayOf(android.R.attr.selectableItemBackground)
            // Reading the theme's selectableItemBackground gives the row a platform press ripple
            // as its foreground. The TypedArray is recycled right after the drawable is read.
            val ta = requireContext().obtainStyledAttributes(attrs)
            foreground = ta.getDrawable(0)
            ta.recycle()

            // The callback runs before the dismiss animation starts, so the caller receives the
            // option while the sheet is still on screen.
            setOnClickListener {
                onSelect?.invoke(option)
                dismissSheet()
            }
        }

        // Text stack
        val textStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // This end margin reserves room for the 20dp checkmark pinned to the row's end, so
                // long labels ellipsize before overlapping it.
                marginEnd = dpToPx(28f)
            }
        }

        val nameLabel = TextView(requireContext()).apply {
            text = option.label
            textSize = 14f
            setTextColor(if (isSelected) Theme.Colors.primary else Theme.Colors.text)
            typeface = if (isSelected) {
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            } else {
                Typeface.DEFAULT
            }
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        textStack.addView(nameLabel)

        // The description line is added only for non-null, non-empty text, so rows without one are
        // a single line tall.
        if (!option.description.isNullOrEmpty()) {
            val descLabel = TextView(requireContext()).apply {
                text = option.description
                textSize = 10f
                setTextColor(Theme.Colors.textMuted)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            textStack.addView(descLabel)
        }

        row.addView(textStack)

        // Checkmark for selected
        if (isSelected) {
            val checkmark = TextView(requireContext()).apply {
                text = "\u2713"
                textSize = 14f
                setTextColor(Theme.Colors.primary)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                gravity = Gravity.CENTER
            }
            row.addView(checkmark, FrameLayout.LayoutParams(
                dpToPx(20f),
                dpToPx(20f)
            ).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })
        }

        // Wrap row + separator in a container
        val wrapper = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))

            val sep = View(requireContext()).apply {
                setBackgroundColor(Theme.Colors.borderLight)
            }
            // The separator height is a raw 1 pixel, not dp. It is inset 16dp on both sides to
            // line up with the row padding.
            addView(sep, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            ).apply {
                marginStart = dpToPx(16f)
                marginEnd = dpToPx(16f)
            })
        }

        return wrapper
    }

    private fun searchChanged() {
        // The query is trimmed and lowercased, and the label is lowercased too, giving
        // case-insensitive substring matching. For example, " VI " becomes "vi" and matches
        // "Visa". Descriptions are not searched.
        val query = (searchField?.text?.toString() ?: "").trim().lowercase()
        filteredOptions = if (query.isEmpty()) {
            options
        } else {
            options.filter { opt ->
                opt.label.lowercase().contains(query)
            }
        }
        rebuildList()
    }

    private fun dismissSheet() {
        // view is null when onCreateView has not run or the view is gone. In that case there is
        // nothing to animate, so the dialog is dismissed at once.
        val root = view as? FrameLayout
        if (root == null) {
            dismiss()
            return
        }
        // Index 0 is the dim view, because onCreateView adds it to the root before the container.
        val dimView = root.getChildAt(0)

        containerView.animate()
            .translationY(dpToPx(600f).toFloat())
            .setDuration(250)
            .setInterpolator(AccelerateInterpolator())
            .start()

        // Dismissal is tied to the end of the 200ms dim fade, which finishes before the 250ms
        // container slide set just above.
        dimView.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction { dismiss() }
            .start()
    }

    companion object {
        /**
         * Shows an action sheet dropdown picker.
         */
        fun show(
            fragmentManager: FragmentManager,
            title: String,
            options: List<ActionSheetOption>,
            selectedValue: String? = null,
            onSelect: (ActionSheetOption) -> Unit
        ) {
            // The values are assigned directly on the new instance rather than through a Bundle.
            // filteredOptions starts equal to options, so the first rebuildList shows everything.
            val fragment = ActionSheetFragment().apply {
                this.sheetTitle = title
                this.options = options
                this.filteredOptions = options
                this.selectedValue = selectedValue
                this.onSelect = onSelect
            }
            // The fragment is added under the tag "action_sheet" through the given
            // FragmentManager.
            fragment.show(fragmentManager, "action_sheet")
        }
    }
}
