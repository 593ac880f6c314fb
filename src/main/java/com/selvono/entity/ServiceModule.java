/*
 * ServiceModule has the same shape and ordering as Module: a title, id, sort string and ModuleFunc
 * list in a Serializable object that sorts by the integer value of mSort.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class ServiceModule implements Serializable, Comparable<ServiceModule>{

	/**
	 * Fixed so serialized instances stay readable while it is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	
	public ServiceModule(){
		
	}
	
	public ServiceModule(String  moduleTitle,List<ModuleFunc> moduleFuncs){
		this.moduleTitle=moduleTitle;
		this.moduleFuncs=moduleFuncs;
	}
	
	private String moduleTitle;
	private String mId;
	private String mSort;
	
	private List<ModuleFunc> moduleFuncs;
	public String getmId() {
		return mId;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	@Override
	public String toString() {
		return "Module [mId=" + mId + ", mSort=" + mSort + ", moduleTitle=" + moduleTitle + ", moduleFuncs=" + moduleFuncs + "]";
	}
	
	public String getModuleTitle() {
		return moduleTitle;
	}

	public void setModuleTitle(String moduleTitle) {
		this.moduleTitle = moduleTitle;
	}

	public List<ModuleFunc> getModuleFuncs() {
		return moduleFuncs;
	}

	public void setModuleFuncs(List<ModuleFunc> moduleFuncs) {
		this.moduleFuncs = moduleFuncs;
	}
	public String getmSort() {
		return mSort;
	}
	public void setmSort(String mSort) {
		this.mSort = mSort;
	}

	/**
	 * Compares the parsed mSort values, so "5" against "12" gives a negative result. When either
	 * side's mSort is null or empty the result is 0, and a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public int compareTo(ServiceModule another) {
		int oCom = 0;
		if (!TextUtils.isEmpty(getmSort()) && !TextUtils.isEmpty(another.getmSort())) {
			Integer thisSort = Integer.parseInt(getmSort());
			Integer otherSort = Integer.parseInt(another.getmSort());
			oCom = thisSort.compareTo(otherSort);
		}
		return oCom;
	}
}
