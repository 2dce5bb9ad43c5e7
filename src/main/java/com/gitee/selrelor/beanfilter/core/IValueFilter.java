package com.gitee.selrelor.beanfilter.core;

/**
 * 字段值转换器，决定JavaBean序列化时字段输出的值
 */
public interface IValueFilter {
	/**
	 * @param clazz 字段所在的类
	 * @param fieldName 字段名
	 * @param fieldValue 字段值
	 * @return 输出的值
	 */
	Object process(Class<?> clazz, String fieldName, Object fieldValue);
}
