/*
 * Shows a list of file transfer rows in a RecyclerView, and picks each row's visible controls from
 * the file's status. Callers push a fresh list through setData. It diffs that list against the
 * held one, matching rows by absPath and comparing progress, status, name, size and path, then
 * swaps the contents so that only the changed rows rebind. onBindViewHolder sends delete and
 * resume taps to the listener set by setItemClickListener. For empty-file and missing-file errors,
 * it also makes the error icon open a tip popup over the top activity. getData returns the
 * adapter's own live list.
 */
package com.meldenix.czurwma.eshare.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.widget.TransmitFileProgressBar
import com.meldenix.czurwma.widget.popup.BasePopup
import com.meldenix.czurwma.widget.popup.WPopParams

class TransmitFileDownloadFileAdapter : RecyclerView.Adapter<TransmitFileDownloadFileAdapter.MyViewHolder>() {

    /**
     * This is the only source of rows. setData is the one place it is replaced, and getData hands
     * out this same mutable list rather than a copy.
     */
    private val items: MutableList<FileBrowserEntity.FileEntity> = mutableListOf()

    private var onItemClickListener: OnItemClickListener? = null

    fun setData(newItems: List<FileBrowserEntity.FileEntity>) {
        // The diff must be computed before items is cleared, because MyDiffCallback holds items by
        // reference as the old list. Clearing first would make the old list look empty and turn
        // every row into an insert.
        val diffCallback = MyDiffCallback(items,newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items.clear()
        items.addAll(newItems)

        // Updates are dispatched after the swap, so getItemCount and onBindViewHolder already see
        // the new list. For example, old [a at 40] and new [a at 60, b] yield a change at 0 and an
        // insert at 1.
        diffResult.dispatchUpdatesTo(this)
    }

    fun setItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun getData(): List<FileBrowserEntity.FileEntity> {
        return items
    }

    private class MyDiffCallback(
        private val oldItems: List<FileBrowserEntity.FileEntity>,
        private val newItems: List<FileBrowserEntity.FileEntity>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size
        /**
         * Rows are identified by file path, so an entry with the same absPath is treated as the
         * same row, whether it moved or changed.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return oldItem.absPath == newItem.absPath
        }

        /**
         * Any progress change counts as a content change, so each progress update rebinds the row
         * and redraws its bar.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return oldItem.progress == newItem.progress &&
                    oldItem.status == newItem.status &&
                    oldItem.name == newItem.name &&
                    oldItem.fileSize == newItem.fileSize &&
                    oldItem.absPath == newItem.absPath
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.transmit_file_item_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items[position]
        holder.file_name_tv.text = item.name
        // Both callbacks pass the row's position at the tap and the absPath seen at bind time;
        // absPath must be non-null by the time the row is tapped.
        holder.delete_iv.singleClick {
            onItemClickListener?.onDeleteClick(holder.bindingAdapterPosition, item.absPath!!)
        }
        holder.resume_tv.singleClick {
            onItemClickListener?.onResumeClick(holder.bindingAdapterPosition, item.absPath!!)
        }
        // Every branch sets all six status views, because holders are recycled and any view left
        // untouched would keep the state of the row it last showed. DOWNLOADING, NONE and every
        // status not listed, such as the upload states, share one layout: the delete icon plus a
        // progress bar set to item.progress.
        when(item.status) {
            UploadFileEnum.DOWNLOADING ->  {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.VISIBLE
                holder.resume_tv.visibility = View.GONE
                holder.done_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.GONE
                holder.error_iv.visibility = View.GONE
                holder.progress_bar.setProgress(item.progress)
            }
            UploadFileEnum.DONE_DOWNLOAD ->  {
                holder.delete_iv.visibility = View.GONE
                holder.progress_bar.visibility = View.GONE
                holder.resume_tv.visibility = View.GONE
                holder.done_iv.visibility = View.VISIBLE
                holder.fail_tv.visibility = View.GONE
                holder.error_iv.visibility = View.GONE
            }
            // PAUSE offers resume without the fail text. FAIL, below, offers resume and also shows
            // the fail text.
            UploadFileEnum.PAUSE -> {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.GONE
                holder.resume_tv.visibility = View.VISIBLE
                holder.done_iv.visibility = View.GONE
                holder.error_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.GONE
            }
            UploadFileEnum.NONE ->  {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.VISIBLE
                holder.resume_tv.visibility = View.GONE
                holder.done_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.GONE
                holder.error_iv.visibility = View.GONE
                holder.progress_bar.setProgress(item.progress)
            }
            UploadFileEnum.FAIL -> {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.GONE
                holder.resume_tv.visibility = View.VISIBLE
                holder.done_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.VISIBLE
                holder.error_iv.visibility = View.GONE
            }
            // These two error statuses offer delete but no resume. Their error icon opens a popup
            // whose text is chosen by the status.
            UploadFileEnum.CAN_NOT_DOWNLOAD_EMPTY,
            UploadFileEnum.FILE_NOT_FOUND -> {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.GONE
                holder.resume_tv.visibility = View.GONE
                holder.done_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.VISIBLE
                holder.error_iv.visibility = View.VISIBLE
                holder.error_iv.singleClick {
                    showErrorPopup(holder.error_iv, item.status)
                }
            }
            else -> {
                holder.delete_iv.visibility = View.VISIBLE
                holder.progress_bar.visibility = View.VISIBLE
                holder.resume_tv.visibility = View.GONE
                holder.done_iv.visibility = View.GONE
                holder.fail_tv.visibility = View.GONE
                holder.error_iv.visibility = View.GONE
                holder.progress_bar.setProgress(item.progress)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once when the holder is created, so every later bind reuses these
     * references instead of searching the row again.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val file_name_tv: TextView = itemView.findViewById(R.id.file_name_tv)
        val progress_bar: TransmitFileProgressBar = itemView.findViewById(R.id.progress_bar)
        val resume_tv: TextView = itemView.findViewById(R.id.resume_tv)
        val fail_tv: TextView = itemView.findViewById(R.id.fail_tv)
        val delete_iv: ImageView = itemView.findViewById(R.id.delete_iv)
        val done_iv: ImageView = itemView.findViewById(R.id.done_iv)
        val error_iv: ImageView = itemView.findViewById(R.id.error_iv)
    }

    /**
     * Implementations receive the row's adapter position and its file path. The adapter calls them
     * only when a listener has been set.
     */
    interface OnItemClickListener {
        fun onDeleteClick(position: Int,filePath: String)
        fun onResumeClick(position:Int,filePath: String)
    }

    /**
     * 显示 popup
     */
    private fun showErrorPopup(view: View, status: UploadFileEnum): BasePopup {
        // Builds the popup on the current top activity rather than on the RecyclerView's context,
        // sized to wrap its content.
        val basePopup = BasePopup(
            WPopParams(
                R.layout.baselib_pop_tip,
                ActivityUtils.getTopActivity(),
                enableBackground = true,
                weight = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // The root view of the popup layout must be a TextView, or this cast throws.
        val itemTextTv = basePopup.getContentView() as TextView
        // This when is exhaustive over UploadFileEnum, so adding an enum value requires a branch
        // here. Only CAN_NOT_DOWNLOAD_EMPTY and FILE_NOT_FOUND reach this method from
        // onBindViewHolder, and they map to string resources.
        itemTextTv.text = when (status) {
            UploadFileEnum.UPLOADING -> ""
            UploadFileEnum.DONE_UPLOAD -> ""
            UploadFileEnum.LARGE_SIZE_ERROR -> ""
            UploadFileEnum.DOWNLOADING -> ""
            UploadFileEnum.DONE_DOWNLOAD -> ""
            UploadFileEnum.FAIL -> ""
            UploadFileEnum.PAUSE -> ""
            UploadFileEnum.NONE -> ""
            UploadFileEnum.CAN_NOT_DOWNLOAD_EMPTY -> StringUtils.getString(R.string.transmit_can_not_download_empty_tips)
            UploadFileEnum.FILE_NOT_FOUND -> StringUtils.getString(R.string.transmit_not_find_file_tips)
        }
        // popupWindow的外边距
        basePopup.setDefaultMargin(10)

        basePopup.setDismissListener {

        }

        // Anchors the popup to the tapped icon, aligned to its right edge, with the offsets -3 and
        // 20 passed through to BasePopup.
        basePopup.showAtDirectionByViewAlignRight(
            view,
            -3,
            20
        )

        // Binds the popup to the lifecycle of the icon's view tree owner. When the view has no
        // owner, the popup is shown without that binding.
        view.findViewTreeLifecycleOwner()?.lifecycle?.let { basePopup.bindLifecycle(it) }
        return basePopup
    }

}
