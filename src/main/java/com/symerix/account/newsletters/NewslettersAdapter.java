/*
 * Feeds the newsletter groups to an ExpandableListView. Group rows show the section name and an up
 * or down icon; child rows show a newsletter name and a checkbox image. When the active flag is
 * off, all text is greyed and every checkbox shows the unchecked image. expandedState mirrors
 * which groups are open and is kept up to date by expand and collapse listeners that the
 * constructor installs on the list.
 */
package com.symerix.account.newsletters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.List;

class NewslettersAdapter extends BaseExpandableListAdapter {

    /**
     * One slot per group, 1 when expanded and 0 when collapsed, sized once from the group count at
     * construction.
     */
    final int[] expandedState;
    private boolean active;

    /**
     * Does not redraw by itself; the caller has to call notifyDataSetChanged afterwards, as
     * populateGroups does.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    private final List<NewsletterGroup> groups;
    private final Context context;
    private final ExpandableListView listView;

    public NewslettersAdapter(Context context, ExpandableListView listView, List<NewsletterGroup> groups, boolean active) {
        this.context = context;
        // Keeps the caller's list itself, so items the activity adds, clears or flips show up
        // after the next notifyDataSetChanged.
        this.groups = groups;
        this.listView = listView;

        this.expandedState = new int[this.groups.size()];
        this.active = active;

        // Setting these listeners replaces any expand or collapse listeners already installed on
        // the list.
        registerListeners();
    }

    /**
     * Register the listeners
     */
    private void registerListeners() {
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedState[groupPosition] = 1;
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedState[groupPosition] = 0;
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the newsletter's name string, not the Newsletter object.
        return groups.get(groupPosition).getItems().get(childPosition).getName();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is simply the child's index within its group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {

        final ItemViewHolder holder;

        // The first bind inflates the row and caches its views in a holder stored as the tag;
        // recycled rows reuse that holder instead of looking the views up again.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_newsletter_item, null);

            holder = new ItemViewHolder(this);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.img_newsletter_checkbox);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_newsletter_item_title);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // set the correct TypeFace for the text
        holder.titleView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", context), Typeface.NORMAL);

        // Text, colour and image are reapplied on every bind, because a recycled row still carries
        // the previous row's values.
        holder.titleView.setText(groups.get(groupPosition).getItems().get(childPosition).getName());
        if (active) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.Black5));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.Grey1));
        }

        // The checked image needs both the item enabled and the adapter active; an enabled item
        // shows unchecked while the subscription is off.
        if (groups.get(groupPosition).getItems().get(childPosition).isEnabled() && active) {
            holder.checkBox.setImageResource(R.drawable.check_box_flavor_active);
        } else {
            holder.checkBox.setImageResource(R.drawable.check_box_flavor);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.row_newsletter_group, null);

            holder = new GroupViewHolder(this);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_newsletter_group);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_newsletter_group_title);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // set the correct TypeFace for the text
        holder.titleView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", context), Typeface.NORMAL);

        holder.titleView.setText(groups.get(groupPosition).getName());

        if (active) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.Black4));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.Grey1));
        }

        // The icon follows expandedState, which the listeners keep, not the isExpanded argument.
        if (expandedState[groupPosition] == 0) {
            holder.imageView.setImageResource(R.drawable.ic_down);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_up);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children have to be selectable for the activity's child click listener to receive taps
        // on them.
        return true;
    }
}
