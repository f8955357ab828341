package com.calvinix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calvinix.R;
import com.calvinix.utils.UIUtils;

/**
 * List whose divider and row settings are fixed here; callers only supply an adapter.
 */
public class HistoryListView extends ExpandableListView {

   public HistoryListView(Context context) {
      super(context);

      // We want this so we can force it the height of the parent
      setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

      // Set divider resource and height
      setDivider(new ColorDrawable(context.getResources().getColor(R.color.separator)));
      // Divider height is one density-independent pixel, so it keeps the same physical thickness
      // on every screen.
      setDividerHeight(UIUtils.dip(1));

      setDrawingCacheEnabled(false);
      setCacheColorHint(Color.WHITE);

      setTextFilterEnabled(true);
      setFilterText("");

      // Several rows can be checked at once; rows never take focus, so clicks reach the list
      // itself.
      setChoiceMode(CHOICE_MODE_MULTIPLE);
      setItemsCanFocus(false);
   }

}
