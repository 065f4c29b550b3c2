/*
 * Every row is the shared layout, inflated under an anonymous ViewHolder, and a subclass only
 * fills the root view in bind. The click listener is attached on each bind and captures the item
 * at that position. A click forwards that item to the registered listener, if one is set.
 */
package com.sylavik.games.sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** A list of rows, each one layout whose root view shows the item; a click gives the item. */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public interface OnItemClickListener {
    void onItemClick(Object item);
  }

  /**
   * Package-visible so subclasses can fill it in their constructor; setData keeps the given list
   * reference instead of copying it.
   */
  List<T> data = new ArrayList<>();
  private OnItemClickListener listener;
  private final int layout;

  ItemAdapter(int layout) {
    this.layout = layout;
  }

  abstract void bind(View view, T item);

  public void setData(List<T> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // One view type only, so the layout passed to the constructor serves every position.
    return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {};
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    T item = data.get(position);
    bind(holder.itemView, item);
    holder.itemView.setOnClickListener(v -> {
      // The listener is read at click time, so a listener set after binding still gets the clicks.
      if (listener != null) listener.onItemClick(item);
    });
  }

  @Override
  public int getItemCount() {
    return data.size();
  }
}
