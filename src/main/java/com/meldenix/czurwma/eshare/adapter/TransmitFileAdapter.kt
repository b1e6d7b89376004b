/*
 * Shows a RecyclerView list of files being sent or received, with one row per file showing its
 * name, a progress bar and the delete, retry, done and error controls for that file's current
 * status. New lists come in through setData, which compares them with the current list using
 * DiffUtil, keyed by file path, so only changed rows are rebound. onBindViewHolder picks which of
 * a row's six controls are visible from the entity's UploadFileEnum status. Delete and retry taps
 * go to the registered OnItemClickListener, and the two error states open an anchored popup that
 * explains the error.
 */
package com.meldenix.czurwma.eshare.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.common.TransmitFileEntity
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.widget.TransmitFileProgressBar
import com.meldenix.czurwma.widget.popup.BasePopup
import com.meldenix.czurwma.widget.popup.WPopParams

class TransmitFileAdapter : RecyclerView.Adapter<TransmitFileAdapter.MyViewHolder>() {
    
    /**
     * The only backing store for the list. It is replaced as a whole by setData, and getItemCount
     * and onBindViewHolder read from it.
     */
    private val items = mutableListOf<TransmitFileEntity>()
    /**
     * Optional. While it is unset, delete and retry taps do nothing because of the safe calls
     * below.
     */
    private var onItemClickListener: OnItemClickListener? = null
    
    /**
     * 使用 DiffUtil 更新数据
     */
    fun setData(newItems: List<TransmitFileEntity>) {
        // The callback holds a reference to items itself, not a copy, so the diff must be
        // calculated here, before the clear and addAll below; done afterwards, the old and new
        // lists would already be equal.
        val diffCallback = MyDiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        
        items.clear()
        items.addAll(newItems)
        
        // 使用 diffResult 自动更新
        diffResult.dispatchUpdatesTo(this)
    }
    
    /**
     * DiffUtil.Callback 实现，用于计算列表差异
     */
    private class MyDiffCallback(
        private val oldItems: List<TransmitFileEntity>,
        private val newItems: List<TransmitFileEntity>
    ) : DiffUtil.Callback() {
        
        override fun getOldListSize(): Int = oldItems.size
        
        override fun getNewListSize(): Int = newItems.size
        
        /**
         * Rows are matched by filePath, so two entries with the same path in one list cannot be
         * told apart by the diff.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // 使用 filePath 作为唯一标识
            return oldItems[oldItemPosition].filePath == newItems[newItemPosition].filePath
        }
        
        /**
         * Example: an entry with the same path whose progress goes from 40 to 55 counts as the
         * same item with changed contents, so only that row is rebound, in place.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            
            // 比较所有可能变化的字段
            return oldItem.progress == newItem.progress &&
                    oldItem.status == newItem.status &&
                    oldItem.fileName == newItem.fileName &&
                    oldItem.fileSize == newItem.fileSize &&
                    oldItem.filePath == newItem.filePath
        }
    }
    
    fun setItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }
    
    /**
     * Returns the backing list itself, so it shows the changes made by later setData calls.
     */
    fun getData(): List<TransmitFileEntity> = items
    
    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.transmit_file_item_layout, parent, false)
        return MyViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items[position]
        holder.file_name_tv.text = item.fileName
        
        // 单击删除
        holder.delete_iv.singleClick {
            // The position is read when the tap happens, so it is current after inserts or
            // removals, but filePath is the one captured at bind time. If the row has already been
            // removed, the position can be RecyclerView.NO_POSITION (-1).
            onItemClickListener?.onDeleteClick(holder.bindingAdapterPosition, item.filePath)
        }
        
        // 单击重试
        holder.resume_tv.text = StringUtils.getString(R.string.eshare_transmit_file_resume)
        holder.resume_tv.singleClick {
            onItemClickListener?.onResumeClick(holder.bindingAdapterPosition, item.filePath)
        }
        // Each branch sets all six controls, so a recycled holder keeps nothing from the status it
        // showed before.
        when(item.status){
            // This error state and FILE_NOT_FOUND show the error icon. Tapping it opens a popup
            // that explains which of the two errors it is.
            UploadFileEnum.LARGE_SIZE_ERROR ->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= VISIBLE
                holder.error_iv.visibility= VISIBLE
                holder.error_iv.singleClick {
                    showErrorPopup(holder.error_iv,item.status)
                }
            }
            // Active transfers, up or down, show only the progress bar and delete, with the bar
            // set to the entity's progress.
            UploadFileEnum.DOWNLOADING->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= VISIBLE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= GONE
                holder.error_iv.visibility= GONE
                holder.progress_bar.progress=item.progress
            }
            // Finished transfers hide delete and show only the done icon.
            UploadFileEnum.DONE_DOWNLOAD->{
                holder.delete_iv.visibility= GONE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= VISIBLE
                holder.fail_tv.visibility= GONE
                holder.error_iv.visibility= GONE
            }
            UploadFileEnum.FILE_NOT_FOUND ->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= VISIBLE
                holder.error_iv.visibility= VISIBLE
                holder.error_iv.singleClick {
                    showErrorPopup(holder.error_iv,item.status)
                }
            }

            UploadFileEnum.UPLOADING->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= VISIBLE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= GONE
                holder.error_iv.visibility= GONE
                holder.progress_bar.progress=item.progress
            }
            UploadFileEnum.DONE_UPLOAD->{
                holder.delete_iv.visibility= GONE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= VISIBLE
                holder.fail_tv.visibility= GONE
                holder.error_iv.visibility= GONE
            }
            // FAIL and PAUSE both offer retry; the only difference is that FAIL also shows the
            // failure text.
            UploadFileEnum.FAIL ->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= VISIBLE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= VISIBLE
                holder.error_iv.visibility= GONE
            }

            UploadFileEnum.PAUSE ->{
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= GONE
                holder.resume_tv.visibility= VISIBLE
                holder.done_iv.visibility= GONE
                holder.error_iv.visibility= GONE
                holder.fail_tv.visibility= GONE
            }

            else ->{
                // Reached only for NONE and CAN_NOT_DOWNLOAD_EMPTY, the two enum values not
                // handled above. They are drawn like an active transfer.
                holder.delete_iv.visibility= VISIBLE
                holder.progress_bar.visibility= VISIBLE
                holder.resume_tv.visibility= GONE
                holder.done_iv.visibility= GONE
                holder.fail_tv.visibility= GONE
                holder.error_iv.visibility= GONE
                holder.progress_bar.progress=item.progress
            }
        }
    }
    
    override fun getItemCount() = items.size
    
    /**
     * onDeleteClick and onResumeClick both get the adapter position at tap time and the row's file
     * path.
     */
    interface OnItemClickListener {
        fun onDeleteClick(position: Int, filePath: String)
        fun onResumeClick(position: Int, filePath: String)
    }

    /**
     * The child views are looked up once per holder and then reused on every bind.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val file_name_tv: TextView = itemView.findViewById(R.id.file_name_tv)
        val progress_bar: TransmitFileProgressBar = itemView.findViewById(R.id.progress_bar)
        val resume_tv:TextView=itemView.findViewById(R.id.resume_tv)
        val fail_tv:TextView=itemView.findViewById(R.id.fail_tv)
        val delete_iv:ImageView=itemView.findViewById(R.id.delete_iv)
        val done_iv:ImageView=itemView.findViewById(R.id.done_iv)
        val error_iv:ImageView=itemView.findViewById(R.id.error_iv)
    }
    /**
     * Builds and shows a popup next to the error icon, explaining the given status, and returns
     * it.
     */
    private fun showErrorPopup(root:View,errorState: UploadFileEnum):BasePopup{
        // The popup is created from the topmost activity, not from the anchor's context, and its
        // size wraps its content.
        val pop= BasePopup(
            WPopParams(
            layoutId = R.layout.baselib_pop_tip,
            context = ActivityUtils.getTopActivity(),
            enableBackground = false,
            isFocusable = true, weight = WindowManager.LayoutParams.WRAP_CONTENT, height = WindowManager.LayoutParams.WRAP_CONTENT
        )
        ).apply {
            // The popup layout's root view must be a TextView, or this cast throws.
            contentView.apply {
                (this as TextView).text =when(errorState){
                    // The when lists every UploadFileEnum value. Only LARGE_SIZE_ERROR and
                    // FILE_NOT_FOUND load a message from resources.
                    UploadFileEnum.UPLOADING->{
                        ""
                    }
                    UploadFileEnum.DONE_UPLOAD->{
                        ""
                    }
                    UploadFileEnum.FAIL->{
                        ""
                    }
                    UploadFileEnum.PAUSE->{
                        ""
                    }
                    UploadFileEnum.LARGE_SIZE_ERROR->{
                        StringUtils.getString(R.string.transmit_large_file_size)
                    }
                    UploadFileEnum.NONE->{
                        ""
                    }
                    UploadFileEnum.DOWNLOADING->{
                        ""
                    }
                    UploadFileEnum.DONE_DOWNLOAD->{
                        ""
                    }
                    UploadFileEnum.FILE_NOT_FOUND->{
                        StringUtils.getString(R.string.transmit_not_find_file_tips)
                    }
                    UploadFileEnum.CAN_NOT_DOWNLOAD_EMPTY->{
                        ""
                    }

                }
            }
            setDefaultMargin(10)
            setDismissListener {

            }
            // The popup is placed against the anchor view with a right alignment, an offset of -3
            // and a 20 end margin.
            showAtDirectionByViewAlignRight(
                root,
                -3,
                marginEnd = 20
            )
            // If the anchor's view tree has a lifecycle owner, the popup is bound to that
            // lifecycle. If not, it is shown without that binding.
            root.findViewTreeLifecycleOwner()?.apply {
                lifecycle?.let {
                    bindLifecycle(it)
                }
            }
        }
        return pop

    }
}
