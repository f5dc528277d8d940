/*
 * Pairs a nullable Integer uid with a userkey String. Both start null and are read and written
 * only through the plain accessors.
 */
package com.solvilio.bean;

import java.io.Serializable;

public class UserkeyBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Integer uid;
	private String userkey;
	
	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public String getUserkey() {
		return userkey;
	}
	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}
	
}
