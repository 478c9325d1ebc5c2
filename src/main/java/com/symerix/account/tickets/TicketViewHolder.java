/*
 * Cached text views of one ticket row, kept in the row's tag.
 */
package com.symerix.account.tickets;

import android.widget.TextView;

class TicketViewHolder {
	public TextView id, date, status, dept, subject;
}
