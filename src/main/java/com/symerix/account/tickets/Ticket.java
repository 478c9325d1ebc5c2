/*
 * Holds one support ticket's fields as plain strings, built only through fromJson because the
 * constructor is private. The setters are package-private, so code outside this package can read a
 * ticket's fields but cannot change them.
 */
package com.symerix.account.tickets;

import java.io.Serializable;

import org.json.JSONObject;

public class Ticket implements Serializable {
	private String ticketId;
	private String ticketNumber;
	private String status;
	private String deptName;
	private String topicName;
	private String subject;
	private String date;

	private Ticket() {
	}

	/**
	 * Each field is read with optString, so a missing key gives an empty string instead of null or
	 * an exception. No value is parsed or checked: the date, for example, stays the raw text from
	 * the reply.
	 */
	public static Ticket fromJson(JSONObject json) {
		Ticket ticket = new Ticket();
		ticket.setTicketId(json.optString("ticketid"));
		ticket.setTicketNumber(json.optString("ticketnumber"));
		ticket.setStatus(json.optString("status"));
		ticket.setDeptName(json.optString("dept_name"));
		ticket.setTopicName(json.optString("topic_name"));
		ticket.setSubject(json.optString("subject"));
		ticket.setDate(json.optString("date"));
		return ticket;
	}

	public String getTicketId() {
		return ticketId;
	}

	void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public String getStatus() {
		return status;
	}

	void setStatus(String status) {
		this.status = status;
	}

	public String getDeptName() {
		return deptName;
	}

	void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getSubject() {
		return subject;
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDate() {
		return date;
	}

	void setDate(String date) {
		this.date = date;
	}
}
