/*
 * Serializable holder for one order as the order screens use it: ids, deal details, prices,
 * quantity, Y/N refund and review flags, the order's coupons, and two amounts supplied before
 * payment. The boxed fields may be null, while the two float amounts default to 0. The coupon list
 * is the only field with logic: its getter never returns null and creates an empty list on demand.
 */
package com.solvilio.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**@note 订单bean
 * 
 */
public class OrderBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;    //订单id
	private String pay_id;    //支付号
	private Integer team_id;    //团单id
	private String product;
	private String title;
	private String image;
	private String booking;
	private Double team_price;
	private Double market_price;
	private Double origin;    //订单总价
	private Integer quantity;    //数量
	private String canfund;    //可否退款 Y/N
	private String rstate;    //退款状态
	private String isCommented;    //是否已评价 Y/N
	/**
	 * Starts as an empty list, but setCouponlist(null) can still leave it null, which the getter
	 * repairs.
	 */
	private List<CouponBean> couponlist = new ArrayList<CouponBean>();    //团购券
	// 以下两项由付款前的接口另外给出
	private float orderZongJia;    //订单总金额
	/**
	 * Like orderZongJia, this is a primitive float, so an amount that was never set reads as 0 and
	 * cannot be told apart from a real 0.
	 */
	private float usermoney;    //用户余额

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPay_id() {
		return pay_id;
	}

	public void setPay_id(String pay_id) {
		this.pay_id = pay_id;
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

	public Double getMarket_price() {
		return market_price;
	}

	public void setMarket_price(Double market_price) {
		this.market_price = market_price;
	}

	public Double getOrigin() {
		return origin;
	}

	public void setOrigin(Double origin) {
		this.origin = origin;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public String getCanfund() {
		return canfund;
	}

	public void setCanfund(String canfund) {
		this.canfund = canfund;
	}

	public String getRstate() {
		return rstate;
	}

	public void setRstate(String rstate) {
		this.rstate = rstate;
	}

	public String getIsCommented() {
		return isCommented;
	}

	public void setIsCommented(String isCommented) {
		this.isCommented = isCommented;
	}

	/**
	 * 不为null：json里没有或为null时给空列表
	 */
	public List<CouponBean> getCouponlist() {
		// Creating the list lazily lets callers iterate or add to the result without a null check;
		// added items persist because the same list is returned each time.
		if (couponlist == null) {
			couponlist = new ArrayList<CouponBean>();
		}
		return couponlist;
	}

	public void setCouponlist(List<CouponBean> couponlist) {
		// Stores the given list itself, so later changes by the caller show through; null is
		// accepted and is replaced on the next get.
		this.couponlist = couponlist;
	}

	public float getOrderZongJia() {
		return orderZongJia;
	}

	public void setOrderZongJia(float orderZongJia) {
		this.orderZongJia = orderZongJia;
	}

	public float getUsermoney() {
		return usermoney;
	}

	public void setUsermoney(float usermoney) {
		this.usermoney = usermoney;
	}

}
