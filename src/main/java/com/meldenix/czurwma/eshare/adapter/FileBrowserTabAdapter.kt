/*
 * Renders a list of FileEntity entries in which each entry after the first shows an arrow and the
 * last entry is drawn bold, and it reports taps on an entry's name to a listener. setData replaces
 * the whole list and uses a DiffUtil pass, keyed on absPath, to animate only the rows that
 * changed.
 */
package com.meldenix.czurwma.eshare.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.meldenix.czurwma.R
import com.meldenix.czurwma.myentity.FileBrowserEntity.FileEntity
import com.meldenix.czurwma.utils.singleClick

class FileBrowserTabAdapter : RecyclerView.Adapter<FileBrowserTabAdapter.MyViewHolder>() {
    private val items = mutableListOf<FileEntity>()
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * The diff is computed against the old contents before items is replaced, and updates are
     * dispatched only afterward, so the adapter's count already matches the new list when
     * RecyclerView applies them; an empty list removes every row.
     */
    fun setData(newItems: List<FileEntity>) {
        val diffResult = DiffUtil.calculateDiff(MyDiffCallback(items, newItems))
        items.clear()
        items.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

    fun setItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Returns the backing list itself, so its contents change on the next setData.
     */
    fun getData(): List<FileEntity> {
        return items
    }

    interface OnItemClickListener {
        fun onItemClick(entity: FileEntity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_browser_file_tab_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = items[position]
        holder.file_name_tv.text = file.name
        holder.file_name_tv.text = file.name

        // This styling depends on the position, not on the entity, so a row must be rebound when
        // its place in the list changes.
        if (position == 0) {
            holder.arrow_iv.visibility = View.GONE

        } else {
            holder.arrow_iv.visibility = View.VISIBLE
        }

        if (position == items.size - 1) {
            holder.file_name_tv.paint.setFakeBoldText(true)
        } else {
            holder.file_name_tv.paint.setFakeBoldText(false)
        }

        // The handler is reattached on every bind and captures that bind's entity, so a recycled
        // holder reports the entity it currently shows.
        holder.file_name_tv.singleClick {
            onItemClickListener?.onItemClick(file)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val file_name_tv: TextView = itemView.findViewById(R.id.file_name_tv)
        val arrow_iv: ImageView = itemView.findViewById(R.id.arrow_iv)
    }

    private class MyDiffCallback(
        private val oldItems: List<FileEntity>,
        private val newItems: List<FileEntity>
    ) :
        androidx.recyclerview.widget.DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            // Rows with the same absPath count as the same item, so an entry that moves is treated
            // as a move, not a removal and insertion.
            return oldItem.absPath == newItem.absPath
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            // Ignores the entities' fields and reports unchanged only for new positions before the
            // last two. With 4 new items, positions 0 and 1 are kept and positions 2 and 3 are
            // rebound, which reapplies the arrow and bold styling; with a single item, nothing
            // counts as unchanged.
            return newItemPosition < newItems.size - 2
        }

    }


}
