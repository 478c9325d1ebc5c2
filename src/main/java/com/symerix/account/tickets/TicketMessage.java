/*
 * Holds one message of a ticket thread: sender name, text, date and an int type that the message
 * adapter reads, where 0 marks a client message.
 */
package com.symerix.account.tickets;

class TicketMessage {
	private int type;
	private String name;
	private String text;
	private String date;
	
	public TicketMessage(){}
	
	public TicketMessage(String name, String text, String date, int type) {
		this.name = name;
		this.text = text;
		this.date = date;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}
}
