/*
 * Serializable type with no fields, only a fixed serial version.
 */
package com.solvilio.bean;

import java.io.Serializable;

/**@note 团单评论bean，放在TeamBean.comment_list里随团单传递
 * 
 */
public class CommentBean implements Serializable {

	private static final long serialVersionUID = 1L;

}
