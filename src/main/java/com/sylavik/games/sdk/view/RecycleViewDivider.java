/*
 * Item decoration that reserves size pixels after each item in getItemOffsets and paints a solid
 * rectangle of the given colour into that gap in onDraw. Both use hasLine, so the reserved space
 * and the drawn lines always match.
 */
package com.sylavik.games.sdk.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** orientation 0: a line below each item, 1: a line right of each item; includeLast: after the last item too. */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
  private final int orientation;
  private final int size;
  private final boolean includeLast;
  private final Paint paint = new Paint();

  public RecycleViewDivider(int orientation, int size, int color, boolean includeLast) {
    this.orientation = orientation;
    this.size = size;
    this.includeLast = includeLast;
    paint.setColor(color);
  }

  private boolean hasLine(View view, RecyclerView parent, RecyclerView.State state) {
    // With 5 items and includeLast false, positions 0 to 3 get a line and position 4 does not.
    return includeLast || parent.getChildAdapterPosition(view) < state.getItemCount() - 1;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (!hasLine(view, parent, state)) return;
    // Any orientation other than 0 is treated as 1.
    if (orientation == 0) outRect.bottom = size;
    else outRect.right = size;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View v = parent.getChildAt(i);
      if (!hasLine(v, parent, state)) continue;
      // The rectangle begins at the child's bottom or right edge, which fills exactly the space
      // that getItemOffsets reserved.
      if (orientation == 0) c.drawRect(v.getLeft(), v.getBottom(), v.getRight(), v.getBottom() + size, paint);
      else c.drawRect(v.getRight(), v.getTop(), v.getRight() + size, v.getBottom(), paint);
    }
  }
}
