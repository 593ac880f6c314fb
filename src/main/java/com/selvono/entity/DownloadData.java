/*
 * Plain holder for an item already downloaded: its name, datum version and code, a headimg string
 * and a local path, each filled in through setters after construction.
 */
package com.selvono.entity;

/**
 * 已下载的资料
 */
public class DownloadData {
	private String name;
	private String datumVersion;
	private String datumCode;
	private String headimg;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatumVersion() {
		return datumVersion;
	}

	public void setDatumVersion(String datumVersion) {
		this.datumVersion = datumVersion;
	}

	public String getDatumCode() {
		return datumCode;
	}

	public void setDatumCode(String datumCode) {
		this.datumCode = datumCode;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
