/*
 * Cached text views of one message row, kept in the row's tag.
 */
package com.symerix.account.tickets;

import android.widget.TextView;

class TicketMessageViewHolder {
	public TextView name, date, text;
}
