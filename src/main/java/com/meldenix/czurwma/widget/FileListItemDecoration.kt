/*
 * Adds a top offset of space pixels to every row but the first, so gaps sit only between rows.
 */
package com.meldenix.czurwma.widget

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps [space] pixels between the rows of a file list.
 */
class FileListItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 and a view with no adapter position (-1) get no top offset.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = space
    }
}
