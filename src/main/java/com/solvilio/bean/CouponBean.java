/*
 * Serializable holder for one group-buy coupon: its number, the deal it belongs to, display text,
 * image, price and a validity string. Every field is a string or a boxed number, so any of them
 * may be null when the source lacks it. The class only stores and returns values and applies no
 * checks.
 */
package com.solvilio.bean;

import java.io.Serializable;

/**@note 团购券bean
 * 
 */
public class CouponBean implements Serializable {

	/**
	 * A fixed serial version keeps serialized coupons readable as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;    //券号
	private Integer team_id;    //团单id
	private String product;
	private String title;
	private String image;
	private String booking;
	private Double team_price;
	private String expire_time_str;    //有效期

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getTeam_id() {
		return team_id;
	}

	public void setTeam_id(Integer team_id) {
		this.team_id = team_id;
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

	public Double getTeam_price() {
		return team_price;
	}

	public void setTeam_price(Double team_price) {
		this.team_price = team_price;
	}

	public String getExpire_time_str() {
		return expire_time_str;
	}

	public void setExpire_time_str(String expire_time_str) {
		this.expire_time_str = expire_time_str;
	}

}
