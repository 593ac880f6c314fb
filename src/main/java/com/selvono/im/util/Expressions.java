/*
 * Maps the 108 expression drawables into four keyboard pages. ALL holds them in code order,
 * images(page) slices 27 of them and appends the delete icon, and names(page) builds the matching
 * bracketed codes. Index i of a page's image array therefore pairs with index i of its name array.
 */
package com.selvono.im.util;

import com.selvono.xsimple.hc.R;

/**
 * 表情：共 108 个，编码 k_n_d_f000 至 k_n_d_f107，分四页，每页 27 个，
 * 每页图片最后一格为删除键。名称带首尾括号，如 "[k_n_d_f000]"。
 */
public class Expressions {

	/**
	 * Indexed by expression number; ExpressionUtil reads it directly using the digits after the
	 * code prefix.
	 */
	static final int[] ALL = {
			R.drawable.k_n_d_f000, R.drawable.k_n_d_f001, R.drawable.k_n_d_f002, R.drawable.k_n_d_f003, R.drawable.k_n_d_f004, R.drawable.k_n_d_f005,
			R.drawable.k_n_d_f006, R.drawable.k_n_d_f007, R.drawable.k_n_d_f008, R.drawable.k_n_d_f009, R.drawable.k_n_d_f010, R.drawable.k_n_d_f011,
			R.drawable.k_n_d_f012, R.drawable.k_n_d_f013, R.drawable.k_n_d_f014, R.drawable.k_n_d_f015, R.drawable.k_n_d_f016, R.drawable.k_n_d_f017,
			R.drawable.k_n_d_f018, R.drawable.k_n_d_f019, R.drawable.k_n_d_f020, R.drawable.k_n_d_f021, R.drawable.k_n_d_f022, R.drawable.k_n_d_f023,
			R.drawable.k_n_d_f024, R.drawable.k_n_d_f025, R.drawable.k_n_d_f026, R.drawable.k_n_d_f027, R.drawable.k_n_d_f028, R.drawable.k_n_d_f029,
			R.drawable.k_n_d_f030, R.drawable.k_n_d_f031, R.drawable.k_n_d_f032, R.drawable.k_n_d_f033, R.drawable.k_n_d_f034, R.drawable.k_n_d_f035,
			R.drawable.k_n_d_f036, R.drawable.k_n_d_f037, R.drawable.k_n_d_f038, R.drawable.k_n_d_f039, R.drawable.k_n_d_f040, R.drawable.k_n_d_f041,
			R.drawable.k_n_d_f042, R.drawable.k_n_d_f043, R.drawable.k_n_d_f044, R.drawable.k_n_d_f045, R.drawable.k_n_d_f046, R.drawable.k_n_d_f047,
			R.drawable.k_n_d_f048, R.drawable.k_n_d_f049, R.drawable.k_n_d_f050, R.drawable.k_n_d_f051, R.drawable.k_n_d_f052, R.drawable.k_n_d_f053,
			R.drawable.k_n_d_f054, R.drawable.k_n_d_f055, R.drawable.k_n_d_f056, R.drawable.k_n_d_f057, R.drawable.k_n_d_f058, R.drawable.k_n_d_f059,
			R.drawable.k_n_d_f060, R.drawable.k_n_d_f061, R.drawable.k_n_d_f062, R.drawable.k_n_d_f063, R.drawable.k_n_d_f064, R.drawable.k_n_d_f065,
			R.drawable.k_n_d_f066, R.drawable.k_n_d_f067, R.drawable.k_n_d_f068, R.drawable.k_n_d_f069, R.drawable.k_n_d_f070, R.drawable.k_n_d_f071,
			R.drawable.k_n_d_f072, R.drawable.k_n_d_f073, R.drawable.k_n_d_f074, R.drawable.k_n_d_f075, R.drawable.k_n_d_f076, R.drawable.k_n_d_f077,
			R.drawable.k_n_d_f078, R.drawable.k_n_d_f079, R.drawable.k_n_d_f080, R.drawable.k_n_d_f081, R.drawable.k_n_d_f082, R.drawable.k_n_d_f083,
			R.drawable.k_n_d_f084, R.drawable.k_n_d_f085, R.drawable.k_n_d_f086, R.drawable.k_n_d_f087, R.drawable.k_n_d_f088, R.drawable.k_n_d_f089,
			R.drawable.k_n_d_f090, R.drawable.k_n_d_f091, R.drawable.k_n_d_f092, R.drawable.k_n_d_f093, R.drawable.k_n_d_f094, R.drawable.k_n_d_f095,
			R.drawable.k_n_d_f096, R.drawable.k_n_d_f097, R.drawable.k_n_d_f098, R.drawable.k_n_d_f099, R.drawable.k_n_d_f100, R.drawable.k_n_d_f101,
			R.drawable.k_n_d_f102, R.drawable.k_n_d_f103, R.drawable.k_n_d_f104, R.drawable.k_n_d_f105, R.drawable.k_n_d_f106, R.drawable.k_n_d_f107 };

	/**
	 * Declared after ALL so that ALL is already filled when these static initializers run; in the
	 * reverse order images would copy from null.
	 */
	public static int[] expressionImgs = images(0);
	public static int[] expressionImgs1 = images(1);
	public static int[] expressionImgs2 = images(2);
	public static int[] expressionImgs3 = images(3);

	public static String[] expressionImgNames = names(0);
	public static String[] expressionImgNames1 = names(1);
	public static String[] expressionImgNames2 = names(2);
	public static String[] expressionImgNames3 = names(3);

	private static int[] images(int page) {
		// 28 slots: 27 expressions plus the delete key in the last slot, index 27.
		int[] images = new int[28];
		// Page p takes ALL[p*27] through ALL[p*27+26]. For example, page 3 takes 81 through 107,
		// the last entry, so pages 0 to 3 cover all 108 exactly.
		System.arraycopy(ALL, page * 27, images, 0, 27);
		images[27] = R.drawable.kim_face_delete;
		return images;
	}

	private static String[] names(int page) {
		// Holds only 27 names and no entry for the delete slot, so images has one element more
		// than names.
		String[] names = new String[27];
		for (int i = 0; i < 27; i++) {
			// Zero-padded to three digits: page 1, i 5 gives [k_n_d_f032].
			names[i] = String.format("[k_n_d_f%03d]", page * 27 + i);
		}
		return names;
	}
}
