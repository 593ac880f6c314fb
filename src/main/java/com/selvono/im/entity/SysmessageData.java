/*
 * Plain holder for three strings, a system name, a service and a product name, with getters,
 * setters and a toString.
 */
package com.selvono.im.entity;

public class SysmessageData {
	
	private String sysName;
	private String sysService;
	private String produceName;

	public String getSysName() {
		return sysName;
	}
	public void setSysName(String sysName) {
		this.sysName = sysName;
	}
	public String getSysService() {
		return sysService;
	}
	public void setSysService(String sysService) {
		this.sysService = sysService;
	}
	public String getProduceName() {
		return produceName;
	}
	public void setProduceName(String produceName) {
		this.produceName = produceName;
	}
	/**
	 * Prints all three fields, with a null field shown as the text null.
	 */
	@Override
	public String toString() {
		return "SysmessageData [sysName=" + sysName + ", sysService="
				+ sysService + ", produceName=" + produceName + "]";
	}
}
