/*
 * Replaces the serialized value of chosen fields with fixed constants. Constants live in a
 * concurrent map keyed by field name, filled by the constructors or by chained
 * withConstant/withConstants calls. When autoCase is set, keys are converted from snake case to
 * camel case. On each call, process asks the field filter whether the bean class is active and the
 * field permitted, and only then does doProcess swap in the constant for a matching name; every
 * other value passes through unchanged.
 */
package com.gitee.selrelor.beanfilter.core;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 实现字段常量化输出的转换器
 */
public class SimpleValueFilter implements IValueFilter {
	/**
	 * Optional wraps each constant because ConcurrentHashMap rejects null values; a null constant
	 * is stored as an absent Optional and turns back into null on output.
	 */
	private final ConcurrentHashMap<String, Optional<Object>> constValues = new ConcurrentHashMap<String, Optional<Object>>();
	private final SimpleFieldFilter fieldFilter;
	private final boolean autoCase;
	/**
	 * 创建符合条件的字段值输出为常量的转换器
	 * @param beanClass 需要进行处理的JavaBean类型,能够被此类的实例处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param constFieldName 字段名
	 * @param consantStringValue 常量设置
	 * @param constantType 常量可以转换此设置的类型
	 */
	public SimpleValueFilter(Class<?> beanClass,
			boolean autoCase,
			String constFieldName,
			String consantStringValue,
			Class<?> constantType) {
		this(beanClass, autoCase);
		// The delegated constructor has already applied a null map, which adds nothing, so this
		// converted constant becomes the only entry.
		this.withConstant(constFieldName, consantStringValue, constantType);
	}
	/**
	 * @param beanClass 需要进行处理的JavaBean类型,能够被此类的实例处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 */
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase) {
		this(beanClass, autoCase, (Map<String, ?>)null);
	}

	/**
	 * 创建符合特定条件为指定的常量的过滤器
	 * @param beanClass 需要进行处理的JavaBean类型,能够被此类的实例处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param constantValues 字段名和常量值的Map,常量不支持正则表达式,特定字段名的常量不区分类型
	 */
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, Map<String, ?> constantValues) {
		this(beanClass, autoCase, constantValues, null, null, true);
	}

	/**
	 * 创建符合特定条件为指定的常量的过滤器
	 * @param beanClass 需要进行处理的JavaBean类型,能够被此类的实例处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param constantValues 字段名和常量值的Map,常量不支持正则表达式,特定字段名的常量不区分类型
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),否则只要之一匹配就算匹配.
	 */
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, Map<String, ?> constantValues
			, Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
		// A blacklist with no names: the field filter only decides activation, and doProcess
		// replaces the names that have a constant, including those added later by withConstant.
		this.fieldFilter = new SimpleFieldFilter(beanClass, autoCase
				, false, BaseFieldFilter.EMPTY_STRING_ARRAY
				, BaseFieldFilter.EMPTY_STRING_ARRAY
				, activeOnClasses, activeOnClassNames, and
				, BaseFieldFilter.EMPTY_STRING_ARRAY, BaseFieldFilter.EMPTY_STRING_ARRAY);
		this.autoCase = autoCase;
		// Runs after autoCase is assigned because withConstant reads autoCase to normalize each
		// key; before that assignment the final field would still read false.
		this.withConstants(constantValues);
	}

	/**
	 * 创建符合条件字段值输出为常量的转换器
	 * @param beanClass 需要进行处理的JavaBean类型,能够被此类的实例处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param constFieldName 字段名
	 * @param consantValue 常量设置
	 * @param constantType 未使用
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),否则只要之一匹配就算匹配.
	 */
	public SimpleValueFilter(Class<?> beanClass, boolean autoCase, String constFieldName, String consantValue, Class<?> constantType
			, Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
		// The value is stored as the given string and is not converted, since constantType is
		// ignored by this constructor.
		this(beanClass, autoCase, Collections.singletonMap(constFieldName, consantValue), activeOnClasses, activeOnClassNames, and);
	}

	/**
	 * Replaces all constants with the map's entries, clearing any earlier set first; a null map
	 * leaves the current constants in place.
	 */
	public SimpleValueFilter withConstants(Map<String, ?> constValues) {
		if(constValues != null) {
			this.constValues.clear();
			for(Map.Entry<String, ?> entry:constValues.entrySet()) {
				this.withConstant(entry.getKey(), entry.getValue());
			}
			return this;
		}
		return this;
	}
	/**
	 * A null name is ignored. With autoCase the key goes through the same
	 * CaseSupport.toCamelcaseIfSnake call that doProcess applies to incoming names, so both meet
	 * on one key. A repeated name overwrites the earlier constant.
	 */
	public SimpleValueFilter withConstant(String fieldName, Object constValue) {
		if(fieldName != null) {
			if(autoCase) {
				fieldName = CaseSupport.toCamelcaseIfSnake(fieldName);
			}
			constValues.put(fieldName, Optional.fromNullable(constValue));
		}
		return this;
	}
	/**
	 * Converts the value with fastjson's TypeUtils.cast before storing, e.g. "12" with
	 * Integer.class is stored as 12; a null value, a null type or Object.class skips conversion.
	 */
	public SimpleValueFilter withConstant(String fieldName, Object constValue, Class<?> constantType) {
		if(constValue != null && constantType != null && constantType != Object.class) {
			constValue = TypeUtils.cast(constValue, constantType, ParserConfig.getGlobalInstance());
		}
		return this.withConstant(fieldName, constValue);
	}

	public Class<?> getBeanClass() {
		return fieldFilter.getBeanClass();
	}

	/**
	 * Returns the live map, so changes made through it act on this filter directly.
	 */
	public Map<String, Optional<Object>> getConstValues() {
		return constValues;
	}

	/**
	 * Uses containsKey rather than testing get for null, so a field mapped to a null constant
	 * yields null instead of its original value.
	 */
	@AoWeakCacheable(maximumSize = 200, expireAfterAccess = 20, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	protected Object doProcess(Class<?> clazz, String name, Object value) {
		if(autoCase) {
			name = CaseSupport.toCamelcaseIfSnake(name);
		}
		if(constValues.containsKey(name)) {
			return constValues.get(name).orNull();
		}
		return value;
	}

	@Override
	public Object process(Class<?> clazz, String fieldName, Object fieldValue) {
		// A null class or field name, an inactive class or a field the field filter does not
		// permit leaves the value unchanged; activation is checked before permission.
		boolean isActive = fieldFilter.isActive(clazz);
		Object ret = fieldValue;
		if(isActive && clazz != null && fieldName != null) {
			if(fieldFilter.permit(clazz, fieldName)) {
				ret = doProcess(clazz, fieldName, fieldValue);
			}
		}
		return ret;
	}
	@Override
	public int hashCode() {
		// Built from the mutable constant map, so the result changes whenever constants are added
		// or removed.
		return Objects.hash(constValues, fieldFilter);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleValueFilter other = (SimpleValueFilter) obj;
		return Objects.equals(constValues, other.constValues) && Objects.equals(fieldFilter, other.fieldFilter);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleValueFilter [constValues=").append(constValues).append(", fieldFilter=").append(fieldFilter)
				.append("]");
		return builder.toString();
	}

}
