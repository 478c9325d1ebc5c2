/*
 * Lists ingredients and acts as the ListView's SectionIndexer for fast scroll, with the sections
 * "#" and A to Z. Jumping to a section scans from that section backward until some item's first
 * character matches, using HangulMatcher's initials comparison. The "#" section matches names that
 * start with a digit.
 */
package com.symerix.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.indexlist.HangulMatcher;

import java.util.List;

class IngredientAdapter extends ArrayAdapter<Ingredient> implements SectionIndexer {

  private final String sectionLetters;

  public IngredientAdapter(Context context, int textViewResourceId, List<Ingredient> list) {
    super(context, textViewResourceId, list);
    // Index 0 is "#", and indexes 1 to 26 are the letters.
    sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View row = inflateIfNeeded(convertView);
    IngredientViewHolder holder = getViewHolder(row);
    Ingredient ingredient = getItem(position);
    holder.title.setText(ingredient.getName());
    return row;
  }

  private View inflateIfNeeded(final View view) {
    if (view == null) {
      LayoutInflater inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.row_ingredient, null);
    }
    return view;
  }

  private IngredientViewHolder getViewHolder(final View view) {
    final Object tag = view.getTag();
    final IngredientViewHolder viewHolder;
    if (tag == null || !(tag instanceof IngredientViewHolder)) {
      viewHolder = new IngredientViewHolder();
      viewHolder.title = (TextView) view.findViewById(R.id.tv_row_ingredient);
      view.setTag(viewHolder);
    } else {
      viewHolder = (IngredientViewHolder) tag;
    }
    return viewHolder;
  }

  @Override public int getPositionForSection(int section) {
    // The outer loop walks backward from the requested section, so a letter with no items falls
    // back to the nearest earlier section that has some. For example, with no "B" names, section 2
    // returns the first "A" name. Each step scans the whole list.
    for (int i = section; i >= 0; i--) {
      for (int j = 0; j < getCount(); j++) {
        // Empty names have no first character to compare, so they are skipped.
        if (getItem(j).getName().isEmpty()) {
          continue;
        }
        if (i == 0) {
          // The "#" section collects names starting with a digit
          for (int k = 0; k <= 9; k++) {
            if (HangulMatcher.matchesInitials(
                String.valueOf(getItem(j).getName().charAt(0)), String.valueOf(k))) {
              return j;
            }
          }
        } else {
          if (HangulMatcher.matchesInitials(
              String.valueOf(getItem(j).getName().charAt(0)),
              String.valueOf(sectionLetters.charAt(i)))) {
            return j;
          }
        }
      }
    }
    // If nothing matches all the way down to "#", the list jumps to the top.
    return 0;
  }

  @Override public int getSectionForPosition(int position) {
    // Every position maps to section 0, the "#" entry.
    return 0;
  }

  @Override public Object[] getSections() {
    // Rebuilt on each call as one single-character string per section, in the same order as the
    // indexes in getPositionForSection.
    String[] sections = new String[sectionLetters.length()];
    for (int i = 0; i < sectionLetters.length(); i++) {
      sections[i] = String.valueOf(sectionLetters.charAt(i));
    }
    return sections;
  }
}
