/*
 * Tells whether a value counts as absent: null, an empty String, an empty ArrayList or a
 * zero-length object array.
 */
package com.example.utils.Common;

import java.util.ArrayList;

/**
 * 
 * 简介：验证数据是否为空
 */
public class CheckData {

	/**
	 * 验证阿呢个数据是否为空
	 * 
	 * @param value
	 *            需要验证的数据
	 * @return 结果、引用数据未指向一个实例对象或者为空字符串或者为空数组则返回 true，否则返回
	 *         false。传入的数据不在验证范围内的亦返回true
	 * 
	 */
	@SuppressWarnings("unchecked")
	public <T> boolean isNullOrEmpty(T value) {
		if (value == null) {
			return true;
		} else if (value instanceof String) {// 验证是否为空字符串
			if ("".equals(value)) {
				return true;
			} else
				return false;
		} else if (value instanceof ArrayList<?>) {// 验证是否为空ArrayList
			if (((ArrayList<Object>) value).size() > 0)
				return false;
			else
				return true;
		} else if (value instanceof Object[]) {// 验证是否没有字段的数组
			// A primitive array such as int[] is not an Object[], so it falls through to the final
			// branch and yields true.
			if (((Object[]) value).length > 0)
				return false;
			else
				return true;
		} else {
			// 默认没有需要验证的，返回true
			return true;
		}
	}
}
