package com.gitee.selrelor.beanfilter.core;

/**
 * 字段过滤器，决定JavaBean序列化时哪些字段被输出
 */
public interface IFieldFilter {
	/**
	 * @param clazz 字段所在的类
	 * @param fieldName 字段名
	 * @return 是否输出该字段
	 */
	boolean permit(Class<?> clazz, String fieldName);
}
