/*
 * Holds four separate Integer order counts with plain getters and setters; none has an
 * initializer, so each reads null until its setter is called, and no count is computed from
 * another.
 */
package com.solvilio.bean;

/**@note 订单的各种状态bean
 * 
 */
public class CountBean {
	private Integer yxfCount;// 已消费
	private Integer wxfCount;// 未消费
	private Integer yfkCount;// 已付款
	private Integer wfkCount;// 未付款
	
	public Integer getYxfCount() {
		return yxfCount;
	}
	public Integer getWxfCount() {
		return wxfCount;
	}
	public Integer getYfkCount() {
		return yfkCount;
	}
	public Integer getWfkCount() {
		return wfkCount;
	}
	public void setYxfCount(Integer yxfCount) {
		this.yxfCount = yxfCount;
	}
	public void setWxfCount(Integer wxfCount) {
		this.wxfCount = wxfCount;
	}
	public void setYfkCount(Integer yfkCount) {
		this.yfkCount = yfkCount;
	}
	public void setWfkCount(Integer wfkCount) {
		this.wfkCount = wfkCount;
	}
	
}
