/*
 * Serializable holder for a user's account and delivery details, all as strings: name, password,
 * consignee, address, zip code, mobile and a Y/N binding flag. Utils.saveUserInfo and getUserInfo
 * copy these fields to and from preferences, and the bean travels between screens as a
 * serializable extra.
 */
package com.solvilio.bean;

import java.io.Serializable;

/**@note 用户信息bean
 * 
 */
public class UserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String realname;    //收货人
	private String address;    //收货地址
	private String zipcode;
	private String mobile;
	/**
	 * When this value comes back from Utils.getUserInfo it is an empty string if never saved, so
	 * it is not always Y or N.
	 */
	private String enable;    //手机绑定 Y/N

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

}
