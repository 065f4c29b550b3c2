/*
 * Shows menu items as text rows, each taking its text from the item's title string resource.
 */
package com.sylavik.games.sdk.adapter;

import android.view.View;
import android.widget.TextView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.model.MenuItem;

public class UserManagerAdapter extends ItemAdapter<MenuItem> {
  public UserManagerAdapter() {
    super(R.layout.ujoy_item_menu);
  }

  @Override
  void bind(View view, MenuItem item) {
    ((TextView) view).setText(item.titleRes);
  }
}
