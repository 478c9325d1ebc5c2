/*
 * Pairs a topic id with its display name, built either directly or from the JSON keys topic_id and
 * topic. toString returns the name, so adapters that label items through toString display the
 * name.
 */
package com.symerix.account.tickets;

import org.json.JSONObject;

public class Topic {
	private String id;
	private String name;
	
	public Topic(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	private Topic(){
	}
	
	public static Topic fromJson(JSONObject json) {
		Topic topic = new Topic();
		topic.setId(json.optString("topic_id"));
		topic.setName(json.optString("topic"));
		return topic;
	}

	@Override
	public String toString(){
		return name;
	}
	
	public String getId(){
		return id;
	}
	
	void setId(String id){
		this.id = id;
	}
	
	void setName(String name){
		this.name = name;
	}

}
