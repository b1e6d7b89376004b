/*
 * Shows the root entries of a file browser in a RecyclerView, where each row is either a divider
 * (rootKey "Root-Line") or an icon plus name, with the icon picked by rootKey. setData swaps in a
 * new list, clears the selection, and dispatches a DiffUtil result keyed on rootKey. Row clicks
 * pass through a 350 ms debounce that uses the shared, imported lastClickTime. Clicks on
 * non-divider rows are then forwarded to the listener registered through setItemClickListener.
 * selectedItems is kept beside the rows, and this class only ever clears it.
 */
package com.meldenix.czurwma.eshare.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils
import com.meldenix.czurwma.R
import com.meldenix.czurwma.myentity.RootFileListEntity
import com.meldenix.czurwma.utils.ObservableList
import com.meldenix.czurwma.utils.lastClickTime
import com.meldenix.czurwma.widget.popup.BasePopup
import com.meldenix.czurwma.widget.popup.WPopParams

class FileRootBrowserAdapter : RecyclerView.Adapter<FileRootBrowserAdapter.MyViewHolder>() {

   /**
    * Backing rows. getData hands out this same mutable list object, so callers see later setData
    * changes.
    */
   private val items = mutableListOf<RootFileListEntity.RootGroupItem>()
     /**
      * Emptied on every setData call. Nothing in this adapter adds entries to it.
      */
     var selectedItems = ObservableList<RootFileListEntity.RootGroupItem>()

    // 设置数据并计算差异
    @SuppressLint("NotifyDataSetChanged")
    fun setData(newItems: List<RootFileListEntity.RootGroupItem>) {
        // The callback keeps a reference to items itself, so the diff must be calculated before
        // items is cleared and refilled below.
        val diffCallback = MyDiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items.clear()
        items.addAll(newItems)
        cleanSelectList()
        // Dispatched after items holds the new rows, so any rebinds it triggers read the new data.
        diffResult.dispatchUpdatesTo(this)
    }
    fun setItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    fun getData(): List<RootFileListEntity.RootGroupItem> {
        return items
    }

    fun cleanSelectList(){
        selectedItems.clear()
    }
    fun getSelectList(): List<RootFileListEntity.RootGroupItem> {
        return selectedItems
    }

    // 自定义 ViewHolder类
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val localFileCl: ConstraintLayout = itemView.findViewById(R.id.local_file_cl)
        val iconIv: ImageView = itemView.findViewById(R.id.icon_iv)
        val fileNameTv: TextView = itemView.findViewById(R.id.file_name_tv)
        val lineView: View = itemView.findViewById(R.id.line_view)
    }

    // 自定义 DiffUtil.Callback 类
    private class MyDiffCallback(
        private val oldItems: List<RootFileListEntity.RootGroupItem>,
        private val newItems: List<RootFileListEntity.RootGroupItem>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is rootKey alone, so rows with the same key, such as several "Root-Line"
            // dividers, count as the same item.
            return oldItems[oldItemPosition].rootKey == newItems[newItemPosition].rootKey
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Always false, so every matched row gets a change notification and is rebound on each
            // setData.
            return false
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_root_file_browser, parent, false)
        return MyViewHolder(view)
    }

    // 绑定ViewHolder
    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items[position]
        if (items[position].rootKey == "Root-Line"){
            holder.lineView.visibility =View.VISIBLE
            holder.localFileCl.visibility =View.GONE
            // Divider rows only update the debounce timestamp and never call the listener, but a
            // divider click still starts a fresh 350 ms window.
            holder.itemView.setOnClickListener(object  : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intervalTime = 350L
                    val currentTime = System.currentTimeMillis()
                    // Example: with the last click at 1000 ms, a click at 1200 ms (200 ≤ 350) is
                    // ignored unless itemView is Checkable, while a click at 1400 ms passes.
                    if (currentTime - lastClickTime > intervalTime || holder.itemView is Checkable) {
                        lastClickTime = currentTime
                    }
                }

            })
        }else{
            holder.lineView.visibility =View.GONE
            holder.localFileCl.visibility =View.VISIBLE
            holder.fileNameTv.text =items[position].name
            // Any key not listed below falls back to the placeholder icon.
            when(items[position].rootKey){
                "Root-Local"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_local_files)
                }
                "Root-Share"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_czur_wma)
                }
                "Root-Picture"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_photo_files)
                }
                "Root-Download"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_download_files)
                }
                "Root-Meeting"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_metting_record_files)
                }
                "Root-Encrypt"->{
                    holder.iconIv.setImageResource(R.mipmap.ic_encrypt)
                }
                else->{
                    holder.iconIv.setImageResource(R.mipmap.ic_file_placeholder)
                }
            }
            holder.itemView.setOnClickListener(object  : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intervalTime = 350L
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastClickTime > intervalTime || holder.itemView is Checkable) {
                        lastClickTime = currentTime
                        // position and item are the values captured when this row was last bound,
                        // not looked up at click time.
                        onItemClickListener?.onItemClick(position, item)
                    }
                }

            })
        }

    }
    /**
     * Builds a wrap-content tip popup with the large-file-size text on the top activity. It shows
     * the popup at once, right-aligned to view with offsets -3 and 20, and returns it.
     */
    private fun initPopup(view: View):BasePopup{
        val popup =   BasePopup(
            WPopParams(
                layoutId = R.layout.baselib_pop_tip,
                context = ActivityUtils.getTopActivity(),
                enableBackground = false,
                isFocusable = true,
                weight = ViewGroup.LayoutParams.WRAP_CONTENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        (popup.contentView as TextView).text =
            StringUtils.getString(R.string.transmit_large_file_size)
        popup.setDefaultMargin(10)
        popup.setDismissListener {
        }
        popup.showAtDirectionByViewAlignRight(
            view,
            -3,
            20,

        )
        // The popup is tied to a lifecycle only when view has a lifecycle owner in its tree;
        // otherwise it is left unbound.
        view.findViewTreeLifecycleOwner()?.lifecycle?.let {
            popup.bindLifecycle(it)
        }
       return popup
    }
    // 获取数据项数量
    override fun getItemCount(): Int {
        return items.size
    }
    interface OnItemClickListener {
        fun onItemClick(position: Int, fileEntity: RootFileListEntity.RootGroupItem)
    }
    /**
     * Stays null until setItemClickListener is called, and until then clicks that pass the
     * debounce are silently dropped.
     */
    private var onItemClickListener: OnItemClickListener? = null

}
