/*
 * Plain holder for one advert: an image address and the address opened on click, stored and
 * returned with no checks.
 */
package com.solvilio.bean;

/**@note 广告bean
 * 
 */
public class AdInfoBean {

	private String image;    //图片地址
	private String url;    //点击打开的网址

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
