/*
 * Renders categories in a ListView, reusing recycled rows and keeping their child views in a
 * CategoryViewHolder stored in the row tag. Each row shows the category name, in pink for the "see
 * all" row and black otherwise. It also shows an icon only when the category has children and the
 * flag passed to the constructor is true.
 */
package com.symerix.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class CategoryAdapter extends ArrayAdapter<Category> {

  private final Context context;
  private final boolean showTops;

  public CategoryAdapter(Context context, int textViewResourceId, List<Category> list,
      boolean showTops) {
    super(context, textViewResourceId, list);
    this.context = context;
    this.showTops = showTops;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View row = inflateIfNeeded(convertView);
    CategoryViewHolder holder = getViewHolder(row);
    Category category = getItem(position);
    holder.title.setText(category.getName());
    // The whole name is matched against the "see all" string as a regex, so only that row turns
    // pink.
    if (category.getName().matches(getContext().getString(R.string.subcategory_see_all))) {
      holder.title.setTextColor(getContext().getResources().getColor(R.color.Pink2));
    } else {
      holder.title.setTextColor(getContext().getResources().getColor(R.color.Black4));
    }
    // For example, childCount 3 with the flag true shows the icon, while childCount 0 or a false
    // flag hides it. Visibility is set both ways because a recycled row keeps its previous state.
    if (category.getChildCount() == 0 || !showTops) {
      holder.icon.setVisibility(View.GONE);
    } else {
      holder.icon.setVisibility(View.VISIBLE);
    }
    return row;
  }

  private View inflateIfNeeded(final View view) {
    if (view == null) {
      LayoutInflater inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The row is inflated with no parent, so the parent's layout params are not applied to the
      // row root.
      return inflater.inflate(R.layout.row_category, null);
    }
    return view;
  }

  private CategoryViewHolder getViewHolder(final View view) {
    final Object tag = view.getTag();
    final CategoryViewHolder viewHolder;
    // A row with no holder tag, or a tag of another type, gets a new holder, so findViewById runs
    // once per inflated row.
    if (tag == null || !(tag instanceof CategoryViewHolder)) {
      viewHolder = new CategoryViewHolder();
      viewHolder.title = (TextView) view.findViewById(R.id.tv_row_category);
      viewHolder.icon = (ImageView) view.findViewById(R.id.img_row_category);
      view.setTag(viewHolder);
    } else {
      viewHolder = (CategoryViewHolder) tag;
    }
    return viewHolder;
  }
}
