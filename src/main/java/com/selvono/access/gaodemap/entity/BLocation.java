/*
 * Plain holder filled by GaodeMapInstance. It always has coordinates, but province, city, district
 * and addStrAll only when reverse geocoding returned an address.
 */
package com.selvono.access.gaodemap.entity;

/**
 * 定位结果
 */
public class BLocation {
	public double lantitude;
	public double longitude;
	public String province;
	public String city;
	public String district;
	public String cityCode;
	/** 完整地址 */
	public String addStrAll;
}
