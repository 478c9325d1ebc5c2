/*
 * Feeds an ExpandableListView with categories as groups and their comparator rows as children,
 * each child showing a title and two values. Row views are recycled: a holder caching the child
 * views is stored in each inflated view's tag and read back when the list hands that view in
 * again. The constructor registers expand and collapse listeners on the list, and these keep the
 * groupExpanded flags that getGroupView reads to choose the arrow icon. Child rows alternate
 * background by position and style the title by the row's type.
 */
package com.symerix.catalog.products.comparator;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class ComparatorAdapter extends BaseExpandableListAdapter{
	
	private final Context context;
	private final List<Category> categories;
	private final ExpandableListView listView;
	/**
	 * One flag per category, 1 when expanded and 0 when collapsed; sized once from the list given
	 * to the constructor and written only by the listeners set in setListeners.
	 */
	final int[] groupExpanded;
	
	public ComparatorAdapter(Context context, ExpandableListView listView, List<Category> categories){
		this.context = context;
		this.categories = categories;
		this.listView = listView;
		groupExpanded = new int[this.categories.size()];
		setListeners();
		}
	
	private void setListeners()
	{
	    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

	    	@Override
	    	public void onGroupExpand(int groupPosition) {
	    		groupExpanded[groupPosition] = 1;
	    	}
	   });
	    
	    listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

	        @Override
	        public void onGroupCollapse(int groupPosition) {
	        	groupExpanded[groupPosition] = 0;
	        }
	   });
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return categories.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ComparisonItemHolder holder;
		// With no view to recycle, the row is inflated and its views cached in a holder stored as
		// the tag; otherwise the recycled view's tag already holds one.
		if (convertView== null){
			convertView = LayoutInflater.from(context).inflate(R.layout.row_comparison_item, null);
			holder = new ComparisonItemHolder(this);
			holder.layout 	= (LinearLayout)convertView.findViewById(R.id.layout_comparison_item);
			holder.title 	= (TextView)convertView.findViewById(R.id.tv_comparison_item_title);
			holder.value1 	= (TextView)convertView.findViewById(R.id.tv_comparison_item_value1);
			holder.value2 	= (TextView)convertView.findViewById(R.id.tv_comparison_item_value2);
			convertView.setTag(holder);
 		}
		else{
			holder = (ComparisonItemHolder) convertView.getTag();
		}
		
		// The title is reset on every bind before the switch, so the bullet that type 2 prepends
		// is not added twice when a view is recycled.
		holder.title.setText( categories.get(groupPosition).getItems().get(childPosition).getTitle() );
		
		// Type 0 is plain black, 1 bold black, 2 italic grey with a leading bullet; any other
		// value keeps the typeface and colour left from the previous bind.
		switch (categories.get(groupPosition).getItems().get(childPosition).getType())		{
			case 0:
				holder.title.setTypeface(null, Typeface.NORMAL);
				holder.title.setTextColor (context.getResources().getColor(R.color.Black4));
				break;
			case 1:
				holder.title.setTypeface(null, Typeface.BOLD);
				holder.title.setTextColor (context.getResources().getColor(R.color.Black4));
				break;
			case 2:
				holder.title.setTypeface(null, Typeface.ITALIC);
				holder.title.setText("‧"+holder.title.getText());
				holder.title.setTextColor (context.getResources().getColor(R.color.Grey1));
				break;
		}
		
		// Only the first two values are shown, so the row's values list needs at least two
		// entries, each castable to CharSequence.
		holder.value1.setText( (CharSequence) categories.get(groupPosition).getItems().get(childPosition).getValues().get(0));
		holder.value2.setText( (CharSequence) categories.get(groupPosition).getItems().get(childPosition).getValues().get(1));
		// Odd positions get the shaded background, e.g. childPosition 3 gives 3 & 1 = 1, so
		// WhiteSmoke, and 2 gives 0, so White, striping rows within each group.
		if(isOddRow(childPosition)){
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.WhiteSmoke));
		}else{
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.White));
		}
		return convertView;
	}

	private boolean isOddRow(int i) {
		return (i & 0x01) != 0;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return categories.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		
		CategoryHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_comparison_category, null);
			holder = new CategoryHolder(this);
			holder.icon  = (ImageView)convertView.findViewById(R.id.img_comparison_cat);
			holder.title = (TextView) convertView.findViewById(R.id.tv_comparison_cat_title);
			convertView.setTag(holder);
		} else {
			holder = (CategoryHolder) convertView.getTag();
		}
		
		holder.title.setText(categories.get(groupPosition).getName());
		
		// The arrow follows groupExpanded rather than the isExpanded argument: 0 shows the down
		// arrow, any other value the up arrow.
		if(groupExpanded[groupPosition] == 0) holder.icon.setImageResource(R.drawable.ic_down);
		else holder.icon.setImageResource(R.drawable.ic_up);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
