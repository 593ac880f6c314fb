/*
 * Represents a contact entry, either a person or another kind of entry, with profile fields and a
 * pinyin form of its name. Both full constructors and setName derive pinyin through
 * FirstNameParser.converFullName. They then set catelog, the index letter: the first character of
 * pinyin for type 0, or '#' for any other type. compareTo sorts by pinyin and puts empty names
 * last.
 */
package com.selvono.im.entity;

import com.selvono.im.util.FirstNameParser;
import com.selvono.im.util.StringUtil;

import java.io.Serializable;

public class User implements Comparable<User>, Serializable {

	public String id;
	private String name;
	public String pinyin;
	public int type;//0表示人员，1表示部门
	public String imgUrl;//照片URL地址
	public String phone;//手机号码
	public String telPhone;//电话号码
	public String mail;//邮箱地址
	public String catelog;//索引名称,#表示其他
	public String userLevel;//用户级别
	public String dicKey;
	public String emId;
	public String dicPid;
	public String typeId;
	public String orgName;
	public String positionName;
	public String loginName;//工号
	public String userId;
	public String departName;//科室（部门）
	public String companyName;//单位（公司）
	
	public String getTypeId() {
		return typeId;
	}
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
	public String getDicPid() {
		return dicPid;
	}
	public void setDicPid(String dicPid) {
		this.dicPid = dicPid;
	}
	public String getEmId() {
		return emId;
	}
	public void setEmId(String emId) {
		this.emId = emId;
	}
	public String getDicKey() {
		return dicKey;
	}
	public void setDicKey(String dicKey) {
		this.dicKey = dicKey;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public String getDepartName() {
		return departName;
	}
	public void setDepartName(String departName) {
		this.departName = departName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getUserLevel() {
		return userLevel;
	}
	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}
	/**
	 * Leaves every field null, including pinyin, so such a user should be given a name through
	 * setName before it is compared, or compareTo may throw a NullPointerException.
	 */
	public User() {
		
	}
	/**
	 * id and name pass through StringUtil.doEmpty, but pinyin is derived from the raw name
	 * argument; imgUrl is stored as given.
	 */
	public User(String id, String name, int type, String imgUrl){
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		this.pinyin = FirstNameParser.converFullName(name);
		// For a person whose pinyin is "zhangsan", substring(0,1) gives catelog "z"; when pinyin
		// is null or empty, catelog stays null.
		if(type == 0){
			if (pinyin != null && !"".equals(pinyin)) {
				catelog = pinyin.substring(0,1);
			}
		}else{
			catelog = "#";
		}
		this.imgUrl = imgUrl;
	}
	/**
	 * Same derivation as the shorter constructor, with every string argument also passed through
	 * StringUtil.doEmpty.
	 */
	public User(String id,String name, int type, String imgUrl, String phone, String telPhone, String mail, String level, String dept, String empNum) {
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		this.userLevel = StringUtil.doEmpty(level);
		this.departName = StringUtil.doEmpty(dept);
		this.loginName = StringUtil.doEmpty(empNum);
		this.pinyin = FirstNameParser.converFullName(name);
		if(type == 0){
			if (pinyin != null && !"".equals(pinyin)) {
				catelog = pinyin.substring(0,1);
			}
		}else{
			catelog = "#";
		}
		this.imgUrl = StringUtil.doEmpty(imgUrl);
		this.phone = StringUtil.doEmpty(phone);
		this.telPhone = StringUtil.doEmpty(telPhone);
		this.mail = StringUtil.doEmpty(mail);
	}

	public String getName() {
		return name;
	}

	/**
	 * Recomputes pinyin and catelog to match the new name; when a person's new pinyin is empty,
	 * catelog keeps its previous value rather than being cleared.
	 */
	public void setName(String name) {
		this.name = name;
		this.pinyin = FirstNameParser.converFullName(name);
		if(type == 0){
			if (pinyin != null && !"".equals(pinyin)) {
				catelog = pinyin.substring(0,1);
			}
		}else{
			catelog = "#";
		}
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", name=" + name + ", pinyin=" + pinyin + ", type=" + type + ", imgUrl=" + imgUrl + ", phone=" + phone
				+ ", telPhone=" + telPhone + ", mail=" + mail + ", catelog=" + catelog + ", userLevel=" + userLevel + ", dicKey=" + dicKey + ", emId="
				+ emId + ", dicPid=" + dicPid + ", typeId=" + typeId + ", orgName=" + orgName + ", positionName=" + positionName + ", loginName=" + loginName
				+ ", departName=" + departName + ", companyName=" + companyName + ", userId=" + userId + "]";
	}
	
	@Override
	public int compareTo(User other) {
		// An empty pinyin sorts after any non-empty one, so comparing "" with "li" returns 1 and
		// blank names end up last. Two empty or two non-empty values fall through to
		// String.compareTo, which compares char values and so is case-sensitive. A null pinyin
		// reaching that call throws a NullPointerException.
		if("".equals(pinyin) && !"".equals(other.pinyin)){
			return 1;
		}else if(!"".equals(pinyin) && "".equals(other.pinyin)){
			return -1;
		}
		return pinyin.compareTo(other.pinyin);
	}
}
