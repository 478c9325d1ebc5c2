/*
 * Shows a ticket's messages in a list using two row layouts, one for client messages (type 0) and
 * one for every other type. getItemViewType maps each message to view type 0 or 1, so the list
 * only recycles a row into a position of the same type. getRowView inflates the matching layout,
 * and getViewHolder caches the row's three text views.
 */
package com.symerix.account.tickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;

import java.util.List;

class TicketMessageAdapter extends ArrayAdapter<TicketMessage> {

	public TicketMessageAdapter(Context context, int textViewResourceId, List<TicketMessage> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Every row is disabled, so messages cannot be clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * This must match the number of distinct values getItemViewType returns, here 0 and 1.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * For example, a message of type 0 gets view type 0 and the client layout, while type 1 or 2
	 * gets view type 1 and the agent layout.
	 */
	@Override
	public int getItemViewType(int position) {
		boolean client = getItem(position).getType() == 0;
		return client ? 0 : 1;
	}

	/**
	 * A recycled convertView already has the right layout, because the list only passes rows of
	 * the same view type.
	 */
	private View getRowView(View convertView, int position) {
		View rowView = convertView;
		int type = getItemViewType(position);
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = (type == 0) ? inflater.inflate(R.layout.row_ticket_message_client, null) : inflater.inflate(R.layout.row_ticket_message_agent, null);
		}
		return rowView;
	}

	private TicketMessageViewHolder getViewHolder(View rowView) {
		Object tag = rowView.getTag();
		TicketMessageViewHolder viewHolder = null;
		if (tag != null && tag instanceof TicketMessageViewHolder) {
			viewHolder = (TicketMessageViewHolder) tag;
		} else {
			viewHolder = new TicketMessageViewHolder();
			viewHolder.name = (TextView) rowView.findViewById(R.id.tv_ticket_message_name);
			viewHolder.date = (TextView) rowView.findViewById(R.id.tv_ticket_message_date);
			viewHolder.text = (TextView) rowView.findViewById(R.id.tv_ticket_message_text);
			rowView.setTag(viewHolder);
		}
		return viewHolder;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = getRowView(convertView, position);
		TicketMessageViewHolder viewHolder = getViewHolder(rowView);

		TicketMessage message = getItem(position);

		viewHolder.name.setText(message.getName());
		viewHolder.date.setText(message.getDate());
		viewHolder.text.setText(message.getText());

		return rowView;
	}
}
