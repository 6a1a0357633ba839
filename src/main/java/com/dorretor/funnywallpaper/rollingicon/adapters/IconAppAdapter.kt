/*
 * Shows IconRolling entries with icon, name, a check mark and a size label, and filters them by
 * name. listApp holds the rows on screen, while listBackup holds the full set. The Filter rebuilds
 * listApp from listBackup: performFiltering picks the matches, then publishResults refills listApp
 * and redraws. clearIcon resets the check state in both lists, so the reset still holds after
 * filtering changes which entries are shown.
 */
package com.dorretor.funnywallpaper.rollingicon.adapters

import android.content.Context
import android.support.annotation.RequiresApi
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.Toast
import com.bumptech.glide.Glide
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.widgets.TextViewSemiBold

class IconAppAdapter(var context: Context, var listApp: ArrayList<IconRolling>) : RecyclerView.Adapter<IconAppAdapter.AppIconViewHolder>(), Filterable {
    var onClickItemListener: Callback.OnItemClickListener? = null
    /**
     * The setter empties the existing list and copies the given items into it. The list object
     * stays the same instead of being replaced by the caller's list.
     */
    var listBackup: ArrayList<IconRolling> = ArrayList()
        set(value) {
            field.clear()
            field.addAll(value)
        }
    /**
     * Keeps the "no result" toast from repeating. It turns false after one toast and back to true
     * as soon as a filter yields any row.
     */
    private var isShowToast = true

    init {
        // Copies the starting items so the full set survives when filtering clears listApp. Both
        // lists hold the same IconRolling objects.
        listBackup.addAll(listApp)
    }

    // Create new view
    override fun onCreateViewHolder(viewGroup: ViewGroup,
                                    itemType: Int): AppIconViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_app_icon,
                viewGroup,
                false)
        return AppIconViewHolder(view)
    }

    // Return number item
    override fun getItemCount(): Int {
        return listApp.size
    }

    // Replace the contents of a view
    override fun onBindViewHolder(viewHolder: AppIconViewHolder,
                                  index: Int) {
        val iconRolling = listApp[viewHolder.adapterPosition]
        Glide.with(context).load(iconRolling.iconDrawable)
                .into(viewHolder.view.findViewById<AppCompatImageView>(R.id.img_app_icon))
        // iconType 1 shows the check drawable. Any other value clears the image, which matters
        // because recycled views keep the previous image.
        if (iconRolling.iconType == 1) {
            viewHolder.view.findViewById<AppCompatImageView>(R.id.img_check)
                    .setImageResource(R.drawable.ic_check)
        } else {
            viewHolder.view.findViewById<AppCompatImageView>(R.id.img_check)
                    .setImageBitmap(null)
        }
        viewHolder.view.findViewById<TextViewSemiBold>(R.id.tv_app_name)
                .text = iconRolling.iconName
        viewHolder.view.setOnClickListener { view ->
            onClickItemListener!!.onClickItem(view,
                    viewHolder.adapterPosition)
        }
        // The label is small when iconSize equals the pixel size of Constants.listSize[0], medium
        // when it equals that of listSize[1], and large for any other value. For example, if the
        // first dimension resolves to 48 px, an iconSize of 48f reads small. The test is exact
        // float equality.
        viewHolder.view.findViewById<TextViewSemiBold>(R.id.tv_size_icon)
                .setText(if (iconRolling.iconSize == context.resources
                                .getDimensionPixelSize(Constants.listSize[0]).toFloat()) R.string.small else if (iconRolling.iconSize == context.resources
                        .getDimensionPixelSize(Constants.listSize[1]).toFloat()) R.string.medium else R.string.large)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this method off the main thread. A null or empty constraint returns the
             * whole backup. Otherwise it keeps entries whose iconName contains the constraint,
             * ignoring case, always searching listBackup rather than the current rows. For
             * example, "cam" keeps both "Camera" and "WebCam".
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                if (constraint == null || constraint.isNullOrEmpty()) {
                    filterResults.values = listBackup
                    filterResults.count = listBackup.size
                } else {
                    var iconRollings = ArrayList<IconRolling>()
                    listBackup.forEach { iconRolling ->
                        if (iconRolling.iconName!!.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            iconRollings.add(iconRolling)
                        }
                    }
                    filterResults.values = iconRollings
                    filterResults.count = iconRollings.size
                }
                return filterResults
            }

            @RequiresApi(api = 16)
            override fun publishResults(constraint: CharSequence,
                                        results: Filter.FilterResults) {
                // Android calls this on the main thread. An empty constraint refills from
                // listBackup directly, and any other constraint copies the filtered results.
                listApp.clear()
                if (TextUtils.isEmpty(constraint)) {
                    listApp.addAll(listBackup)
                } else {
                    for (iconRolling in results.values as List<IconRolling>) {
                        listApp.add(iconRolling)
                    }
                }
                // Typing "zz" with no match shows one toast and sets the flag false. Typing "zzz"
                // with still no match shows nothing. Clearing the text brings rows back and
                // re-arms the toast.
                if (listApp.isNotEmpty()) {
                    isShowToast = true
                }
                if (listApp.isEmpty() && isShowToast) {
                    Toast.makeText(context,
                            context.resources.getString(R.string.no_result),
                            Toast.LENGTH_SHORT).show()
                    isShowToast = false
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Sets iconType to 0 in both the shown and the full list, so no check mark comes back when the
     * filter changes, then redraws.
     */
    fun clearIcon() {
        for (iconRolling in listApp) {
            iconRolling.iconType = 0
        }
        for (iconRolling in listBackup) {
            iconRolling.iconType = 0
        }
        notifyDataSetChanged()
    }

    class AppIconViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}
