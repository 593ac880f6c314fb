/*
 * Plain holder for a file a page asks to download: its url, a name and a flag string, all set
 * after construction.
 */
package com.selvono.entity;

/**
 * 页面请求下载的文件
 */
public class DownFileEntity {
	private String flag;
	private String url;
	private String name;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
