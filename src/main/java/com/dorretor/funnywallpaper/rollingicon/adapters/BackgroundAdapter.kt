/*
 * Shows a list of background bitmaps and marks one chosen item with a check icon. A tap records
 * the row's position in chooseIndex, passes that position to onClickListener and then redraws
 * every row, so the check moves from the old row to the new one.
 */
package com.dorretor.funnywallpaper.rollingicon.adapters

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.widgets.ImageBackground

class BackgroundAdapter(var context: Context, var listImage: ArrayList<Bitmap>) : RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder>() {
    var onClickListener: Callback.OnItemClickListener? = null
    /**
     * Position of the chosen row. It starts at -1, which matches no position, so no row shows a
     * check until the first tap.
     */
    var chooseIndex = -1
    private val listPath: ArrayList<String> = ArrayList()

    init {
        listPath.addAll(context.assets.list("backgrounds"))
    }

    // Create new view
    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    itemType: Int): BackgroundViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_background, viewGroup, false)
        return BackgroundViewHolder(view)
    }

    // Return number item
    override fun getItemCount(): Int {
        return listImage.size
    }

    // Replace the contents of a view
    override fun onBindViewHolder(holder: BackgroundViewHolder, position: Int) {
        Glide.with(context).load(listImage[position]).into(holder.itemView.findViewById<ImageBackground>(R.id.img_background))
        // Both branches are needed because recycled holders keep whatever visibility they were
        // given when last bound.
        if (chooseIndex == position) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.img_check).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.img_check).visibility = View.GONE
        }
        // The click reads holder.adapterPosition at tap time rather than the bound position. For
        // example, with chooseIndex at 2, tapping row 5 sets it to 5 and reports 5. Redrawing
        // every row then hides the check on row 2.
        holder.itemView.setOnClickListener { view ->
            chooseIndex = holder.adapterPosition
            onClickListener!!.onClickItem(view, chooseIndex)
            notifyDataSetChanged()
        }

    }

    // Define a view holder
    class BackgroundViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
