/*
 * Plain id-and-name pair for a category or area, both strings, stored and returned exactly as
 * given.
 */
package com.solvilio.bean;

/**@note 分类/区域bean
 * 
 */
public class CategoryBean {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
