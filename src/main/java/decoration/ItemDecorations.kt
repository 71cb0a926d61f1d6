/*
 * Spacing for RecyclerView rows. With SpaceDecoration(16, 8), each row gets 16 px on the left and
 * right, nothing above and 8 px below, so neighbouring rows sit 8 px apart.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

object ItemDecorations {
    /** [horizontal] px on both sides of each row, [vertical] px below it. */
    class SpaceDecoration(private val horizontal: Int, private val vertical: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(horizontal, 0, horizontal, vertical)
        }
    }
}
