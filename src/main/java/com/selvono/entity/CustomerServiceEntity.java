/*
 * Plain data holder for a customer service entry: a numeric id and user id, plus name, type and
 * feedback strings, each set through its setter.
 */
package com.selvono.entity;

/**
 * 客服类型
 */
public class CustomerServiceEntity {
	private int id;
	private int userId;
	private String serviceName;
	private String serviceType;
	private String feedBack;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * This name is the text CustomerServiceAdapter shows in each row.
	 */
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getFeedBack() {
		return feedBack;
	}

	public void setFeedBack(String feedBack) {
		this.feedBack = feedBack;
	}
}
