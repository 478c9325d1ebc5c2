/*
 * Renders Ticket objects as list rows, reusing recycled row views and caching their TextView
 * lookups in a TicketViewHolder stored as the row's tag. getView first gets or inflates a row,
 * then gets or builds its holder, then fills the texts and fonts from the ticket at that position.
 */
package com.symerix.account.tickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;

import java.util.List;

class TicketAdapter extends ArrayAdapter<Ticket> {
	private final Context context;

	public TicketAdapter(Context context, int textViewResourceId, List<Ticket> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	/**
	 * The ticket row layout is inflated only when the list passes no recycled view. A recycled
	 * view is returned unchanged, which is why getView rewrites every field and font on each call.
	 */
	private View getRowView(View convertView) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_ticket, null);
		}
		return rowView;
	}

	/**
	 * The first time a row is seen, its tag holds no holder, so the five views are looked up once
	 * and the holder is saved as the tag. Later calls on the same row skip the findViewById calls.
	 */
	private TicketViewHolder getViewHolder(View rowView) {
		Object tag = rowView.getTag();
		TicketViewHolder viewHolder = null;
		if (tag != null && tag instanceof TicketViewHolder) {
			viewHolder = (TicketViewHolder) tag;
		} else {
			viewHolder = new TicketViewHolder();
			viewHolder.id = (TextView) rowView.findViewById(R.id.tv_row_ticket_id);
			viewHolder.date = (TextView) rowView.findViewById(R.id.tv_row_ticket_date);
			viewHolder.status = (TextView) rowView.findViewById(R.id.tv_row_ticket_status);
			viewHolder.dept = (TextView) rowView.findViewById(R.id.tv_row_ticket_topic);
			viewHolder.subject = (TextView) rowView.findViewById(R.id.tv_row_ticket_subject);
			rowView.setTag(viewHolder);
		}
		return viewHolder;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = getRowView(convertView);
		TicketViewHolder viewHolder = getViewHolder(rowView);

		Ticket ticket = getItem(position);

		// The title is the localized prefix string followed directly by the ticket number, with no
		// separator added here.
		viewHolder.id.setText(context.getString(R.string.tickets_row_title) + ticket.getTicketNumber());
		viewHolder.date.setText(ticket.getDate());
		viewHolder.date.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), 0);
		viewHolder.dept.setText(ticket.getDeptName());
		viewHolder.status.setText(ticket.getStatus());
		viewHolder.status.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", getContext()), 0);
		viewHolder.subject.setText(ticket.getSubject());
		viewHolder.subject.setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", getContext()), 0);

		return rowView;
	}
}
