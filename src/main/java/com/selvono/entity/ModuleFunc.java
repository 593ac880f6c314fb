/*
 * ModuleFunc is a Serializable record of string fields plus one int, filled through setters and
 * carried inside Module and ServiceModule lists. Its compareTo orders entries by the integer value
 * of fsort, and toString prints every field for logging.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class ModuleFunc implements Serializable, Comparable<ModuleFunc>{

	/**
	 * Fixed so that serialized instances stay readable while this value is unchanged; ModuleFunc
	 * must be serializable for a Module holding it to serialize.
	 */
	private static final long serialVersionUID = 1L;


	public ModuleFunc() {

	}

	/**
	 * Sets only ftitle; every other String field stays null and newmag stays 0.
	 */
	public ModuleFunc(String ftitle) {
		this.ftitle = ftitle;
	}

	/**
	 * Sets fid and ftitle only, leaving the rest at their defaults.
	 */
	public ModuleFunc(String fid, String ftitle) {
		this.fid = fid;
		this.ftitle = ftitle;
	}


	private String fsort;
	private String fstatus;
	/**
	 * The only primitive field, so it reads 0 rather than null until set.
	 */
	private int newmag;
	private String fversion;
	private String fid;
	private String zip;
	private String K2;
	private String ftitle;
	private String zipver;
	private String ficon;
	private String enftitle;
	private String interfaceUrl;
	private String funckey;
	private String type;
	private String androidPackage;
	private String address;

	
	private String size;

	public String getFsort() {
		return fsort;
	}

	public void setFsort(String fsort) {
		this.fsort = fsort;
	}


	public String getFstatus() {
		return fstatus;
	}

	public void setFstatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public int getNewmag() {
		return newmag;
	}

	public void setNewmag(int newmag) {
		this.newmag = newmag;
	}

	public String getFversion() {
		return fversion;
	}

	public void setFversion(String fversion) {
		this.fversion = fversion;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getK2() {
		return K2;
	}

	/**
	 * The parameter is lower-case, but the value lands in the K2 field that getK2 and toString
	 * read.
	 */
	public void setK2(String k2) {
		this.K2 = k2;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getZipver() {
		return zipver;
	}

	public void setZipver(String zipver) {
		this.zipver = zipver;
	}

	public String getFicon() {
		return ficon;
	}

	public void setFicon(String ficon) {
		this.ficon = ficon;
	}

	public String getEnftitle() {
		return enftitle;
	}

	public void setEnftitle(String enftitle) {
		this.enftitle = enftitle;
	}

	public String getFunckey() {
		return funckey;
	}

	public void setFunckey(String funckey) {
		this.funckey = funckey;
	}

	public String getInterfaceUrl() {
		return interfaceUrl;
	}

	public void setInterfaceUrl(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAndroidPackage() {
		return androidPackage;
	}

	public void setAndroidPackage(String androidPackage) {
		this.androidPackage = androidPackage;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Reads the same fstatus field as getFstatus; either spelling returns the same value.
	 */
	public String getFStatus() {
		return fstatus;
	}

	/**
	 * Writes the same field as setFstatus, so a call to either one replaces the value the other
	 * set.
	 */
	public void setFStatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Lists every field in one line, with null for unset strings and newmag shown as a number.
	 */
	@Override
	public String toString() {
		return "ModuleFunc [fid=" + fid + ", zip=" + zip + ", K2=" + K2 + ", ftitle=" + ftitle + ", fstatus=" + fstatus + ", zipver=" + zipver + ", ficon=" + ficon + ", enftitle=" + enftitle + ", interfaceUrl=" + interfaceUrl + ", fversion=" + fversion + ", funckey=" + funckey + ", newmag=" + newmag + ", fsort=" + fsort + ", type=" + type + ", androidPackage=" + androidPackage + ", address="
				+ address + ", size=" + size + "]";
	}

	/**
	 * Numeric order on fsort, so "2" comes before "11". If either fsort is null or empty the
	 * result is 0 and the pair counts as equal, and a non-numeric fsort makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public int compareTo(ModuleFunc another) {
		int oCom = 0;
		if (!TextUtils.isEmpty(getFsort()) && !TextUtils.isEmpty(another.getFsort())) {
			Integer oth = Integer.parseInt(getFsort());
			Integer tar = Integer.parseInt(another.getFsort());
			oCom = oth.compareTo(tar);
		}
		return oCom;
	}
}
