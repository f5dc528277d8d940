/*
 * Holds one saved record that links a user id to a group-deal id, with a copy of that deal's
 * display fields. Each field has one getter and one setter, and nothing connects them. The class
 * is Serializable, so every field is written out with the object.
 */
package com.solvilio.bean;

import java.io.Serializable;

public class CollectBean implements Serializable {
	
	/**序列号
	 * 
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The id and the other Integer keys stay null until set, unlike the two prices and close_time,
	 * which are primitives.
	 */
	private Integer id;
	private Integer uid;    //用户id
	private Integer team_id;    //团单id
	/**
	 * add_time and addtimestr are two independent Strings; nothing here derives one from the
	 * other, so each must be set separately.
	 */
	private String add_time;
	private String product;
	private String title;
	private String indextitle;
	private String detail;
	/**
	 * Primitive doubles default to 0.0 when never set, so an unset price reads as zero rather than
	 * null.
	 */
	private double team_price;
	private double market_price;
	/**
	 * A primitive long, so an unset close_time reads as 0; TeamBean stores its own close_time as a
	 * nullable Integer, so copying between the two needs a conversion and a null check.
	 */
	private long  close_time;
	private String image;
	private String booking;
	private String addtimestr;
	private String partnerTitle;
	
	public String getPartnerTitle() {
		return partnerTitle;
	}

	public void setPartnerTitle(String partnerTitle) {
		this.partnerTitle = partnerTitle;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public Integer getTeam_id() {
		return team_id;
	}

	public void setTeam_id(Integer team_id) {
		this.team_id = team_id;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIndextitle() {
		return indextitle;
	}

	public void setIndextitle(String indextitle) {
		this.indextitle = indextitle;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public double getTeam_price() {
		return team_price;
	}

	public void setTeam_price(double team_price) {
		this.team_price = team_price;
	}

	public double getMarket_price() {
		return market_price;
	}

	public void setMarket_price(double market_price) {
		this.market_price = market_price;
	}

	public long getClose_time() {
		return close_time;
	}

	public void setClose_time(long close_time) {
		this.close_time = close_time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBooking() {
		return booking;
	}

	public void setBooking(String booking) {
		this.booking = booking;
	}

	public String getAddtimestr() {
		return addtimestr;
	}

	public void setAddtimestr(String addtimestr) {
		this.addtimestr = addtimestr;
	}
	
	
}
