/*
 * Tests IconAppActivity over a fixed TABLE_ICON of four rows: three app rows with types 1, 0 and
 * 1, and a type-2 row that the grid never lists. They cover the shown count, case-insensitive
 * search with a single no-result toast, and the per-app dialog that stores size and shown state
 * and broadcasts ACTION_MODIFY_ICON. They also cover size labels with radio preselection, and
 * delete-all, which hides every app icon but leaves type 2 alone. settle() lets the pooled loads
 * and the search thread finish before each assertion.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.dorretor.funnywallpaper.rollingicon.activities.IconAppActivity
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class IconAppTest : AppTest() {
    /**
     * Indices 0, 1 and 2 are small, medium and large, matching rb_small, rb_medium and rb_large in
     * the size test.
     */
    private val px = Constants.listSize.map { app.resources.getDimensionPixelSize(it).toFloat() }
    private lateinit var a: IconAppActivity

    private fun start() {
        app.database.use {
            delete("TABLE_ICON", null, null)
            // Each Triple is name, ICON_TYPE and an index into px; the mixed-case names serve the
            // search test, and Photo with type 2 must stay out of the grid.
            listOf(Triple("Mail Alpha", 1, 0), Triple("maps beta", 0, 1), Triple("Gecko", 1, 2), Triple("Photo", 2, 0)).forEach { (n, type, size) ->
                insert("TABLE_ICON", "ICON_ID" to "id $n", "ICON_NAME" to n, "ICON_URI" to "com.$n", "ICON_TYPE" to type, "ICON_SIZE" to px[size])
            }
        }
        a = Robolectric.buildActivity(IconAppActivity::class.java).setup().get()
        settle()
    }

    // The icons load on the AsyncTask pool and the search filters on its own thread.
    private fun settle() = repeat(5) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }

    private fun items(): List<View> {
        // Lays the window out at 1080x1920 so every adapter position has a bound holder; otherwise
        // findViewHolderForAdapterPosition returns null and the !! below throws.
        a.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920) }
        val rv = a.findViewById<RecyclerView>(R.id.rv_list_app)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun names() = items().map { text(it, R.id.tv_app_name) }
    /**
     * The label counts the app rows with type 1.
     */
    private fun total() = text(a.window.decorView, R.id.tv_total_selection)
    /**
     * Exactly one such broadcast is expected; single() fails on none or several.
     */
    private fun sent(action: String) = broadcasts(action).single()
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    private fun rows() =
        tableRows("SELECT ICON_NAME, ICON_TYPE, ICON_SIZE FROM TABLE_ICON") { Triple(it.getString(0), it.getInt(1), it.getFloat(2)) }
            .sortedBy { it.first }

    @Test
    fun gridShowsAppRowsWithTheShownCount() {
        start()
        assertEquals(listOf("Gecko", "Mail Alpha", "maps beta"), names().sorted())
        // "2": Mail Alpha and Gecko have type 1, maps beta has 0.
        assertEquals("2", total())
    }

    @Test
    fun searchMatchesCaseInsensitiveContainsAndToastsOnceForNoResult() {
        start()
        val search = a.findViewById<EditText>(R.id.edt_search)
        fun query(q: String) { search.setText(q); settle() }
        // "APS" is found inside "maps beta" with case ignored, and in no other name.
        query("APS")
        assertEquals(listOf("maps beta"), names())
        query("zz")
        // Two queries in a row find nothing, yet the count below allows only one toast.
        query("zzz")
        assertEquals(emptyList<String>(), names())
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast())
        query("")
        // An empty query brings back all three apps.
        assertEquals(3, names().size)
    }

    @Test
    fun dialogOkStoresSizeAndShownStateAndBroadcasts() {
        start()
        items().first { text(it, R.id.tv_app_name) == "Mail Alpha" }.performClick()
        (dialogView(R.id.rb_group) as RadioGroup).check(R.id.rb_large)
        (dialogView(R.id.cb_show_icon) as CheckBox).isChecked = false
        dialogView(R.id.tv_ok).performClick()
        // Sorting puts upper case first (Gecko, Mail Alpha, Photo, maps beta), so index 1 is Mail
        // Alpha, now type 0 with size px[2].
        assertEquals(Triple("Mail Alpha", 0, px[2]), rows()[1])
        assertEquals("id Mail Alpha", sent("ACTION_MODIFY_ICON").getStringExtra("STRING_ICON_ID"))
        // The count drops from 2 to 1.
        assertEquals("1", total())
    }

    @Test
    fun sizesShowAsSmallMediumLargeAndPreselectTheirRadio() {
        start()
        // These follow the seeded size indices 0, 1 and 2.
        val expected = mapOf("Mail Alpha" to R.id.rb_small, "maps beta" to R.id.rb_medium, "Gecko" to R.id.rb_large)
        val words = mapOf(R.id.rb_small to R.string.small, R.id.rb_medium to R.string.medium, R.id.rb_large to R.string.large)
        items().forEach { item ->
            val radio = expected.getValue(text(item, R.id.tv_app_name))
            assertEquals(app.getString(words.getValue(radio)), text(item, R.id.tv_size_icon))
            item.performClick()
            assertEquals(radio, (dialogView(R.id.rb_group) as RadioGroup).checkedRadioButtonId)
            // Closes each dialog without OK, so no row changes between items.
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    @Test
    fun deleteAllHidesEveryShownAppIconAndBroadcasts() {
        start()
        a.findViewById<View>(R.id.img_delete).performClick()
        dialogView(R.id.tv_ok).performClick()
        // In sorted order Gecko, Mail Alpha and maps beta become 0, while Photo keeps 2.
        assertEquals(listOf(0, 0, 2, 0), rows().map { it.second })
        // true marks the app-icon case; ImageIconsTest expects false for pictures.
        assertTrue(sent("ACTION_REMOVE_ALL_ICON").getBooleanExtra("BOOL_ICON_TYPE", false))
        assertEquals("0", total())
    }
}
