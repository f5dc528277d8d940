/*
 * Carries one group-deal record: ids and categories, partner, prices, purchase limits and
 * counters, descriptive texts, timing fields, shop contact and location, review tallies and a list
 * of CommentBean entries. Every method is a plain getter or setter with no validation, so callers
 * may fill fields in any order and read back exactly what they stored. Most fields are boxed and
 * start null; express_list, the three comment tallies and comment_list are the only instance
 * fields with starting values. The class is Serializable, so the map and list contents are
 * serialized along with it and must be serializable themselves.
 */
package com.solvilio.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**@note 团单Bean
 *
 * key                               	类型
 * id:                               	Integer
 * title:                            	String
 * summary:                          	String
 * city_id:                          	Integer
 * city_ids:                   			String
 * group_id:                         	Integer
 * sub_id:                        		Integer
 * partner_id:                       	Integer
 * partnerTitle:                        String
 * team_price:              			Double
 * market_price:                       	Double
 * product:                           	String
 * condbuy:                  			String
 * per_number:                  		Integer
 * permin_number:                  		Integer
 * min_number:                     		Integer
 * max_number:                  		Integer
 * now_number:                  		Integer
 * allowrefund:                  		String
 * booking:                  			String
 * image:                  				String
 * mobile:                  			String
 * card:                  				Integer
 * farefree:                  			Integer
 * address:                  			String
 * detail:                  			String
 * notice:                  			String
 * teamintroduce:                  		String
 * companyintroduce:                  	String
 * express:                  			String
 * userreview:                  		String
 * systemreview:                  		String
 * delivery:                  			String
 * state:                  				String
 * conduser:                  			String
 * buyonce:                  			String
 * expire_time:                  		Integer
 * begin_time:                  		Integer
 * end_time:                  			Integer
 * reach_time:                  		Integer
 * close_time:                  		Integer
 * traffic:                  			String
 * shopAddress:                  		String
 * phone:                  				String
 * shopMobile:                  		String
 * distance:                  			Double
 * distStr:                  			String
 */
public class TeamBean implements Serializable {
	/**
	 * Fixed at 1L, so streams written before fields were added still deserialize. Java
	 * deserialization does not run the initializers in this class, and a field missing from the
	 * stream is left null. This means express_list, the comment tallies and comment_list can come
	 * back null.
	 */
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String title;
	private String summary;
	private Integer city_id;
	/**
	 * city_ids is a free String kept beside the single Integer city_id; nothing here keeps the two
	 * consistent.
	 */
	private String city_ids;
	private Integer group_id;
	private Integer sub_id;
	private Integer partner_id;
	private String partnerTitle;
	/**
	 * Prices are boxed Doubles and null until set; unboxing an unset getTeam_price() or
	 * getMarket_price() into a primitive double throws NullPointerException.
	 */
	private Double team_price;
	private Double market_price;
	private String product;
	private String condbuy;
	/**
	 * The five purchase-quantity fields are nullable Integers with no range or ordering check, so
	 * min_number may exceed max_number if callers set it that way.
	 */
	private Integer per_number;
	private Integer permin_number;
	private Integer min_number;
	private Integer max_number;
	private Integer now_number;
	/**
	 * allowrefund, and later state, conduser and buyonce, are Strings rather than booleans;
	 * whatever text is stored comes back unchanged, and no allowed values are enforced here.
	 */
	private String allowrefund;
	private String booking;
	private String image;
	private String mobile;
	private Integer card;
	private Integer farefree;
	private String address;
	private String detail;
	private String notice;
	private String teamintroduce;
	private String companyintroduce;
	private String express;
	/**
	 * A raw Map that starts as an empty LinkedHashMap, so entries iterate in insertion order.
	 * getExpress_list returns this same instance, so callers can fill it in place.
	 */
	private Map express_list = new LinkedHashMap();
	private String express_relate;
	/**
	 * These accessors sit above the bindMobile field declared further down; the order of field
	 * declarations within a class does not matter in Java, so they work as written.
	 */
	public String getBindMobile() {
		return bindMobile;
	}

	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	private String userreview;
	private String systemreview;
	private String delivery;
	private String state;
	private String conduser;
	private String buyonce;
	/**
	 * Timing fields are nullable Integers with no check that begin_time precedes end_time or
	 * close_time.
	 */
	private Integer expire_time;
	private Integer begin_time;
	private Integer end_time;
	private Integer reach_time;
	private Integer close_time;
	private String traffic;
	private String shopAddress;
	private String phone;
	private String shopMobile;
	/**
	 * distance and distStr are set independently; nothing here formats distStr from distance, so a
	 * caller changing one must update the other.
	 */
	private Double distance;
	private String distStr;
	/**
	 * Coordinates are Integers, so no fractional part can be stored; any scaling is left to the
	 * code that sets and reads them.
	 */
	private Integer lat;
	private Integer lng;
	/**
	 * teamState is an Integer kept apart from the String state; neither is derived from the other.
	 */
	private Integer teamState;
	private Integer isNew;
	private String credit;
	private String bindMobile;
	private String bdxq;
	private String xmjj;
	private String gsjj;
	
	public Map getExpress_list() {
		return express_list;
	}

	/**
	 * Stores the caller's map reference, not a copy; passing null replaces the starting
	 * LinkedHashMap and makes later getExpress_list calls return null.
	 */
	public void setExpress_list(Map express_list) {
		this.express_list = express_list;
	}

	public String getBdxq() {
		return bdxq;
	}

	public void setBdxq(String bdxq) {
		this.bdxq = bdxq;
	}

	public String getXmjj() {
		return xmjj;
	}

	public void setXmjj(String xmjj) {
		this.xmjj = xmjj;
	}

	public String getGsjj() {
		return gsjj;
	}

	public void setGsjj(String gsjj) {
		this.gsjj = gsjj;
	}
	
	public String getExpress_relate() {
		return express_relate;
	}

	public void setExpress_relate(String express_relate) {
		this.express_relate = express_relate;
	}

	public Integer getIsNew() {
		return isNew;
	}

	public void setIsNew(Integer isNew) {
		this.isNew = isNew;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public Integer getTeamState() {
		return teamState;
	}

	public void setTeamState(Integer teamState) {
		this.teamState = teamState;
	}

	/**
	 * The comment tallies start at 0, unlike the other Integer fields, so a fresh bean reads zero
	 * reviews instead of null. Their setters still accept null.
	 */
	private Integer comment_good = 0;
	private Integer comment_none = 0;
	private Integer comment_bad = 0;
	/**
	 * Starts as an empty ArrayList so a new bean has a list ready to use without a null check.
	 */
	private List<CommentBean> comment_list = new ArrayList<CommentBean>();

	public Integer getComment_good() {
		return comment_good;
	}

	public Integer getComment_none() {
		return comment_none;
	}

	public Integer getComment_bad() {
		return comment_bad;
	}

	/**
	 * Returns the live list, so adding or removing through it changes this bean directly.
	 */
	public List<CommentBean> getComment_list() {
		return comment_list;
	}

	public void setComment_good(Integer comment_good) {
		this.comment_good = comment_good;
	}

	public void setComment_none(Integer comment_none) {
		this.comment_none = comment_none;
	}

	public void setComment_bad(Integer comment_bad) {
		this.comment_bad = comment_bad;
	}

	/**
	 * Keeps the reference that is passed in rather than copying it; later changes to that list
	 * show through this bean, and null replaces the starting empty list.
	 */
	public void setComment_list(List<CommentBean> comment_list) {
		this.comment_list = comment_list;
	}

	public String getTraffic() {
		return traffic;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public String getPhone() {
		return phone;
	}

	public String getShopMobile() {
		return shopMobile;
	}

	public Double getDistance() {
		return distance;
	}

	public String getDistStr() {
		return distStr;
	}

	public void setTraffic(String traffic) {
		this.traffic = traffic;
	}

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setShopMobile(String shopMobile) {
		this.shopMobile = shopMobile;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public void setDistStr(String distStr) {
		this.distStr = distStr;
	}

	public Integer getLat() {
		return lat;
	}

	public Integer getLng() {
		return lng;
	}

	public void setLat(Integer lat) {
		this.lat = lat;
	}

	public void setLng(Integer lng) {
		this.lng = lng;
	}

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public Integer getCity_id() {
		return city_id;
	}

	public String getCity_ids() {
		return city_ids;
	}

	public Integer getGroup_id() {
		return group_id;
	}

	public Integer getSub_id() {
		return sub_id;
	}

	public Integer getPartner_id() {
		return partner_id;
	}

	public String getPartnerTitle() {
		return partnerTitle;
	}

	public Double getTeam_price() {
		return team_price;
	}

	public Double getMarket_price() {
		return market_price;
	}

	public String getProduct() {
		return product;
	}

	public String getCondbuy() {
		return condbuy;
	}

	public Integer getPer_number() {
		return per_number;
	}

	public Integer getPermin_number() {
		return permin_number;
	}

	public Integer getMin_number() {
		return min_number;
	}

	public Integer getMax_number() {
		return max_number;
	}

	public Integer getNow_number() {
		return now_number;
	}

	public String getAllowrefund() {
		return allowrefund;
	}

	public String getBooking() {
		return booking;
	}

	public String getImage() {
		return image;
	}

	public String getMobile() {
		return mobile;
	}

	public Integer getCard() {
		return card;
	}

	public Integer getFarefree() {
		return farefree;
	}

	public String getAddress() {
		return address;
	}

	public String getDetail() {
		return detail;
	}

	public String getNotice() {
		return notice;
	}

	public String getTeamintroduce() {
		return teamintroduce;
	}

	public String getCompanyintroduce() {
		return companyintroduce;
	}

	public String getExpress() {
		return express;
	}

	public String getUserreview() {
		return userreview;
	}

	public String getSystemreview() {
		return systemreview;
	}

	public String getDelivery() {
		return delivery;
	}

	public String getState() {
		return state;
	}

	public String getConduser() {
		return conduser;
	}

	public String getBuyonce() {
		return buyonce;
	}

	public Integer getExpire_time() {
		return expire_time;
	}

	public Integer getBegin_time() {
		return begin_time;
	}

	public Integer getEnd_time() {
		return end_time;
	}

	public Integer getReach_time() {
		return reach_time;
	}

	public Integer getClose_time() {
		return close_time;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setCity_id(Integer city_id) {
		this.city_id = city_id;
	}

	public void setCity_ids(String city_ids) {
		this.city_ids = city_ids;
	}

	public void setGroup_id(Integer group_id) {
		this.group_id = group_id;
	}

	public void setSub_id(Integer sub_id) {
		this.sub_id = sub_id;
	}

	public void setPartner_id(Integer partner_id) {
		this.partner_id = partner_id;
	}

	public void setPartnerTitle(String partnerTitle) {
		this.partnerTitle = partnerTitle;
	}

	public void setTeam_price(Double team_price) {
		this.team_price = team_price;
	}

	public void setMarket_price(Double market_price) {
		this.market_price = market_price;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setCondbuy(String condbuy) {
		this.condbuy = condbuy;
	}

	public void setPer_number(Integer per_number) {
		this.per_number = per_number;
	}

	public void setPermin_number(Integer permin_number) {
		this.permin_number = permin_number;
	}

	public void setMin_number(Integer min_number) {
		this.min_number = min_number;
	}

	public void setMax_number(Integer max_number) {
		this.max_number = max_number;
	}

	public void setNow_number(Integer now_number) {
		this.now_number = now_number;
	}

	public void setAllowrefund(String allowrefund) {
		this.allowrefund = allowrefund;
	}

	public void setBooking(String booking) {
		this.booking = booking;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setCard(Integer card) {
		this.card = card;
	}

	public void setFarefree(Integer farefree) {
		this.farefree = farefree;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public void setTeamintroduce(String teamintroduce) {
		this.teamintroduce = teamintroduce;
	}

	public void setCompanyintroduce(String companyintroduce) {
		this.companyintroduce = companyintroduce;
	}

	public void setExpress(String express) {
		this.express = express;
	}

	public void setUserreview(String userreview) {
		this.userreview = userreview;
	}

	public void setSystemreview(String systemreview) {
		this.systemreview = systemreview;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setConduser(String conduser) {
		this.conduser = conduser;
	}

	public void setBuyonce(String buyonce) {
		this.buyonce = buyonce;
	}

	public void setExpire_time(Integer expire_time) {
		this.expire_time = expire_time;
	}

	public void setBegin_time(Integer begin_time) {
		this.begin_time = begin_time;
	}

	public void setEnd_time(Integer end_time) {
		this.end_time = end_time;
	}

	public void setReach_time(Integer reach_time) {
		this.reach_time = reach_time;
	}

	public void setClose_time(Integer close_time) {
		this.close_time = close_time;
	}

}
