package com.meldenix.czurwma.eshare.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldenix.czurwma.R
import com.meldenix.czurwma.eshare.transmitfile.DiskLruCacheManager
import com.meldenix.czurwma.myentity.BrowserFileType
import com.meldenix.czurwma.myentity.FileBrowserEntity.FileEntity
import com.meldenix.czurwma.utils.ObservableList
import com.meldenix.czurwma.utils.singleClick
import com.meldenix.czurwma.widget.IconImageView

/**
 * The rows of one folder on the box. A folder tap goes to the item click listener; a file tap
 * selects or deselects it for download. Selections are kept by path across folders.
 */
class FileBrowserAdapter(
    private val context: Context,
    private val currentIP: String
) : RecyclerView.Adapter<FileBrowserAdapter.MyViewHolder>() {
    private val items = arrayListOf<FileEntity>()
    private var onItemClickListener: OnItemClickListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    val selectedItems = ObservableList<FileEntity>()
    val selectList: List<FileEntity>
        get() = selectedItems

    interface OnItemClickListener {
        fun onItemClick(position: Int, fileEntity: FileEntity)
    }

    fun setItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun setData(list: ArrayList<FileEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** Shows the thumbnails found since the last update; callable from any thread. */
    fun refreshData(list: ArrayList<FileEntity>) {
        val copy = ArrayList(list)
        mainHandler.post { setData(copy) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_browser_file_layout, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = items[position]
        holder.file_name_tv.text = file.name
        holder.file_type_iv.changeIconByEntity(file)
        if (file.fileType == BrowserFileType.IMAGE.typeName && file.thumbImageDataKey.isNotEmpty()) {
            DiskLruCacheManager.readDiskLruCache(file.thumbImageDataKey)?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                    holder.file_type_iv.setImageBitmap(it)
                }
            }
        }
        val isFolder = file.fileType == BrowserFileType.FOLDER.typeName
        holder.selected_iv.visibility = if (isFolder) View.GONE else View.VISIBLE
        holder.selected_iv.setImageResource(
            if (isSelected(file)) R.mipmap.ic_selected else R.mipmap.ic_deselected
        )
        holder.itemView.singleClick {
            if (isFolder) {
                onItemClickListener?.onItemClick(holder.bindingAdapterPosition, file)
            } else {
                val selected = selectedItems.find { it.absPath == file.absPath }
                if (selected != null) selectedItems.remove(selected) else selectedItems.add(file)
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    private fun isSelected(file: FileEntity) = selectedItems.any { it.absPath == file.absPath }

    override fun getItemCount(): Int = items.size

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val file_type_iv: IconImageView = itemView.findViewById(R.id.file_type_iv)
        val file_name_tv: TextView = itemView.findViewById(R.id.file_name_tv)
        val selected_iv: ImageView = itemView.findViewById(R.id.selected_iv)
    }
}
