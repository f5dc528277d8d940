/*
 * Holds one binding record: its own id, a user_id, the Strings tools, secret and enable, and an
 * Integer create_time. All are exposed through plain getters and setters with no checks, and each
 * starts null.
 */
package com.solvilio.bean;

import java.io.Serializable;

public class ToolsbindBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer user_id;
	private String tools;
	private String secret;
	private String enable;
	private Integer create_time;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public String getTools() {
		return tools;
	}

	public void setTools(String tools) {
		this.tools = tools;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getEnable() {
		return enable;
	}

	/**
	 * enable is a String rather than a boolean, so any text is stored and returned unchanged; no
	 * allowed values are enforced.
	 */
	public void setEnable(String enable) {
		this.enable = enable;
	}

	public Integer getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Integer create_time) {
		this.create_time = create_time;
	}

}
