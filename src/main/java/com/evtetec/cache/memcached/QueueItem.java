/*
 * Models a queue entry whose identity is its itemId. An entry can carry a creation time and a hold
 * period. equals and hashCode compare only itemId, so two items with the same id collapse in
 * hash-based collections regardless of their times.
 */
package com.evtetec.cache.memcached;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 对消息队列的抽象，拥有创建时间 & 唯一性标识
 */
public class QueueItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String itemId;
	/**
	 * -1 marks an item made without an expiry; its holdTime stays 0, so isTimeOut reports true for
	 * it.
	 */
	private long createTime = -1;
	private long holdTime;

	public QueueItem(String itemId) {
		this.itemId = itemId;
	}

	public QueueItem(String itemId, int expiryTime) {
		this.itemId = itemId;
		this.createTime = Calendar.getInstance().getTimeInMillis();
		// expiryTime is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms.
		this.holdTime = expiryTime * 60L * 1000;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * 是否已经过期
	 * 
	 * @return
	 */
	public boolean isTimeOut() {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		long timer = currentTime - this.createTime;
		// Strictly greater: an item whose age exactly equals holdTime is not yet timed out.
		return timer > holdTime;
	}

	public boolean equals(Object obj) {
		if (obj instanceof QueueItem) {
			QueueItem item = (QueueItem) obj;
			return this.itemId.equals(item.getItemId());
		} else {
			return false;
		}

	}
	
	public int hashCode() {
		return this.itemId.hashCode();
	}

}
