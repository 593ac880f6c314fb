/*
 * Module is a Serializable value object that groups a title, an id, a sort string and a list of
 * ModuleFunc entries. It orders itself against other modules by the integer value of that sort
 * string.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class Module implements Serializable, Comparable<Module> {

	/**
	 * Deserialization checks this fixed value, so serialized modules stay readable while it is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;


	public Module() {

	}

	public Module(String moduleTitle, List<ModuleFunc> moduleFuncs) {
		this.moduleTitle = moduleTitle;
		this.moduleFuncs = moduleFuncs;
	}

	private String moduleTitle;
	private String mId;
	private String mSort;
	/**
	 * Serializing a Module also serializes this list, so both the list and every ModuleFunc in it
	 * must be serializable.
	 */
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
	 * Parses both sort strings as integers, so "3" comes before "10" (3.compareTo(10) is
	 * negative), where string order would put "10" first. If either string is null or empty the
	 * pair counts as equal (0), and a non-numeric string makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public int compareTo(Module another) {
		int oCom = 0;
		if (!TextUtils.isEmpty(getmSort()) && !TextUtils.isEmpty(another.getmSort())) {
			Integer thisSort = Integer.parseInt(getmSort());
			Integer otherSort = Integer.parseInt(another.getmSort());
			oCom = thisSort.compareTo(otherSort);
		}
		return oCom;
	}
}
