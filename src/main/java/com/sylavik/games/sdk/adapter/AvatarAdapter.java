/*
 * Lists six avatar drawables by resource name, ujoy_avatar_1 through ujoy_avatar_6, and resolves
 * each name to an image when its row is bound.
 */
package com.sylavik.games.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.sylavik.games.sdk.R;

public class AvatarAdapter extends ItemAdapter<String> {
  public AvatarAdapter() {
    super(R.layout.ujoy_item_avatar);
    for (int i = 1; i <= 6; i++) data.add("ujoy_avatar_" + i);
  }

  @Override
  void bind(View view, String name) {
    // Looks the name up in the app's own package; the row's root view must be an ImageView.
    Context c = view.getContext();
    ((ImageView) view).setImageResource(c.getResources().getIdentifier(name, "drawable", c.getPackageName()));
  }
}
