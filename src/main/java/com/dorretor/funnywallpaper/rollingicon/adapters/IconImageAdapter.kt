/*
 * Shows an add tile at position 0, followed by one tile per IconRolling with its image, size
 * label, remove button and edit button. Adapter positions are one ahead of listImage indices
 * because of the add tile. Every click, whether add, remove or edit, goes to onItemClickListener
 * with the clicked view and the adapter position. The listener tells the actions apart by the view
 * and must subtract one to reach the list index.
 */
package com.dorretor.funnywallpaper.rollingicon.adapters

import android.content.Context
import android.net.Uri
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.ImagePicker
import com.dorretor.funnywallpaper.rollingicon.widgets.ImageViewIcon
import com.dorretor.funnywallpaper.rollingicon.widgets.TextViewSemiBold

class IconImageAdapter(var context: Context, var listImage: ArrayList<IconRolling>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onItemClickListener: Callback.OnItemClickListener? = null

    // Create new view
    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    itemType: Int): RecyclerView.ViewHolder {
        var viewHolder : RecyclerView.ViewHolder
        var view: View
        // The view type comes from getItemViewType, so position 0 gets the add layout and every
        // other position gets the icon layout.
        if (itemType == ITEM_TYPE_ADD) {
            view = LayoutInflater.from(context).inflate(R.layout.item_add_image_icon,
                    viewGroup,
                    false)
            viewHolder = IconAddViewHolder(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_image_icon,
                    viewGroup,
                    false)
            viewHolder = ImageIconViewHolder(view)
        }
        return viewHolder
    }

    // The first item is the add button, followed by the icons
    override fun getItemCount(): Int {
        // The extra row is the add tile, so an empty listImage still shows one row.
        return listImage.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            ITEM_TYPE_ADD
        else
            ITEM_TYPE_ICON
    }


    // Replace the contents of a view
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder,
                                  position: Int) {
        if (position != 0) {
            // The add tile shifts the indices by one: position 3, for example, binds listImage[2].
            val iconRolling = listImage[position - 1]
            // The image is the result of ImagePicker.getImageResized for the parsed iconUri
            // string, handed to Glide to show.
            Glide.with(context).load(ImagePicker.getImageResized(context,
                    Uri.parse(iconRolling.iconUri)))
                    .into(viewHolder.itemView.findViewById<ImageViewIcon>(R.id.img_icon))
            // Same size-label rule as in IconAppAdapter: exact equality with the first or second
            // listSize dimension picks small or medium, and anything else reads large.
            viewHolder.itemView.findViewById<TextViewSemiBold>(R.id.tv_size_icon)
                    .setText(
                            if (iconRolling.iconSize == context.resources
                                    .getDimensionPixelSize(Constants.listSize[0]).toFloat())
                                R.string.small
                            else if (iconRolling.iconSize == context.resources
                    .getDimensionPixelSize(Constants.listSize[1]).toFloat()) R.string.medium
                    else R.string.large)
            // Remove and edit report the same adapterPosition, so only the clicked view separates
            // the two actions.
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.img_remove_item).setOnClickListener { view ->
                onItemClickListener!!.onClickItem(view,
                        viewHolder.adapterPosition)
            }
            viewHolder.itemView.findViewById<AppCompatImageView>(R.id.img_edit).setOnClickListener { view ->
                onItemClickListener!!.onClickItem(view,
                        viewHolder.adapterPosition)
            }
        } else {
            // On the add tile, only layout_image reacts to taps, and it reports position 0.
            viewHolder.itemView.findViewById<RelativeLayout>(R.id.layout_image).setOnClickListener { view ->
                onItemClickListener!!.onClickItem(view,
                        viewHolder.adapterPosition)
            }
        }
    }

    class ImageIconViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class IconAddViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        const val ITEM_TYPE_ADD = 0
        const val ITEM_TYPE_ICON = 1
    }
}
