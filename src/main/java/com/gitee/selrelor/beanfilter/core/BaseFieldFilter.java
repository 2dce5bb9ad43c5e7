/*
 * Decides whether a named field of a class may be used, keeping only listed names in whitelist
 * mode or dropping listed names in blacklist mode. It applies only to beanClass and its
 * subclasses, and only while the activation conditions hold for the class being checked. With
 * autoCase on, the listed names are stored in camelCase and each field name being checked is
 * converted the same way, so "user_name" and "userName" match. permit passes through isActive,
 * then doPermit, then permitName, and any check that does not apply lets the field through.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;

/**
 * 基础字段过滤器，用于对指定类的字段（属性）进行过滤、激活控制，支持白名单/黑名单模式、驼峰命名转换（auto-case）、激活条件限制<br>
 *
 * <p><b>核心功能</b></p>
 * <ul>
 *     <li>白名单/黑名单双模式：支持「仅保留指定字段」（白名单）或「排除指定字段」（黑名单）</li>
 *     <li>驼峰命名适配：可自动将下划线命名（如user_name）转换为驼峰命名（userName），统一字段匹配标准</li>
 *     <li>激活控制：通过激活条件限定过滤器生效的目标类</li>
 *     <li>空值防护：字段名称数组为null或包含null元素时自动忽略</li>
 *     <li>不可变设计：内部黑名单/白名单字段集合为不可变集合（ImmutableSet）</li>
 * </ul>
 *
 * <p><b>注意事项</b></p>
 * <ul>
 *     <li>1. 构造函数中的filterNames（字段名称数组）：白名单模式下为保留字段，黑名单模式下为排除字段</li>
 *     <li>2. 驼峰适配（autoCase）：开启后字段名称列表和被检查的字段名中的蛇形命名都会先转换为驼峰命名再比较</li>
 *     <li>3. 对{@code beanClass}及其子类以外的类，过滤器总是允许</li>
 * </ul>
 */
public class BaseFieldFilter implements IFieldFilter{
	static final String[] EMPTY_STRING_ARRAY = new String[0];
	static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

	private final Class<?> beanClass;// 主体类
	private final boolean whiteList;// 是否是白名单
	private final Set<String> excludeNames;// 黑名单字段
	private final Set<String> includeNames;// 白名单字段
	protected final boolean autoCase;
	protected final ActivationConditions activeOn;// 激活条件

	/**
	 * 通过参数构造，白名单模式下{@code filterNames}为保留字段，黑名单模式下{@code filterNames}为排除字段
	 * 
	 * @param beanClass 目标类
	 * @param autoCase  是否自动识别蛇形（snake_case）和驼峰（camelCase）命名的等价性
	 * @param whiteList 是否是白名单
	 * @param filterNames 字段列表
	 * @param activeOnClasses 激活的类
	 * @param activeOnClassNames 同{@code activeOnClasses}，只是参数是字符串的全限定名
	 * @param and 是否以“与”方式组合激活条件
	 * 
	 */
	public BaseFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList, String[] filterNames,
			Class<?>[] activeOnClasses, String[] activeOnClassNames,boolean and) {
		// Only one name set is filled. Whitelist mode stores filterNames as includeNames and
		// leaves excludeNames empty; blacklist mode does the reverse.
		this(beanClass, autoCase, whiteList, whiteList ? EMPTY_STRING_ARRAY : filterNames, whiteList ? filterNames : EMPTY_STRING_ARRAY,
				activeOnClasses, activeOnClassNames,and);
	}

	protected BaseFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList, String[] excludeNames,
			String[] includeNames, Class<?>[] activeOnClasses, String[] activeOnClassNames,boolean and) {
		this.beanClass = Preconditions.checkNotNull(beanClass, "beanClass is null");
		this.autoCase = autoCase;
		this.whiteList = whiteList;
		// A null array becomes empty, null elements are dropped and duplicates merge in the set.
		// With autoCase on, {"user_name", "userName"} collapses to {"userName"}.
		this.excludeNames = ImmutableSet.copyOf(normalize(MoreObjects.firstNonNull(excludeNames, EMPTY_STRING_ARRAY), autoCase));
		this.includeNames = ImmutableSet.copyOf(normalize(MoreObjects.firstNonNull(includeNames, EMPTY_STRING_ARRAY), autoCase));
		this.activeOn = new ActivationConditions(activeOnClasses, activeOnClassNames, and);
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public boolean isWhiteList() {
		return whiteList;
	}

	public Set<String> getExcludeNames() {
		return excludeNames;
	}

	public Set<String> getIncludeNames() {
		return includeNames;
	}

	/**
	 * 
	 * @param clazz 激活的类
	 * @return 过滤器对{@code clazz}是否满足激活条件
	 */
	public boolean isActive(Class<?> clazz) {
		return this.activeOn.isActive(this, clazz);
	}

	private static Iterable<String> normalize(String[] input, boolean autoCase) {
		// Done lazily; the filter and transform run when ImmutableSet.copyOf iterates the names in
		// the constructor.
		FluentIterable<String> filtered = FluentIterable.from(input).filter(Predicates.notNull());
		if (autoCase) {
			return filtered.transform(CaseSupport.TO_CAMEL_CASE_IF_SNAKE);
		} else {
			return filtered;
		}
	}
	
	@Override
	public boolean permit(Class<?> clazz, String fieldName) {
		return permit(clazz, fieldName, autoCase);
	}

	/**
	 * This overload lets a subclass pass its own autoCase, but the stored names were already
	 * normalized with the constructor's autoCase.
	 */
	protected boolean permit(Class<?> clazz, String fieldName, boolean autoCase) {
		return isActive(clazz) ? doPermit(clazz, fieldName, autoCase, whiteList) : true;
	}

	protected boolean doPermit(Class<?> clazz, String fieldName, boolean autoCase, boolean whiteList) {
		// A null class or field name, or a class outside beanClass's hierarchy, is always
		// permitted, and the name sets are consulted only for beanClass or its subclasses.
		return clazz != null && fieldName != null && getBeanClass().isAssignableFrom(clazz)
				? permitName(fieldName, autoCase, whiteList, getExcludeNames(), getIncludeNames())
				: true;
	}

	protected boolean permitName(String fieldName, boolean autoCase, boolean whiteList, Set<String> excludeNames,
			Set<String> includeNames) {
		// Matches the conversion applied to the stored names. In a whitelist of {"userName"} with
		// autoCase on, "user_name" is permitted; with autoCase off it is rejected.
		if (autoCase && CaseSupport.isSnakecase(fieldName)) {
			fieldName = CaseSupport.toCamelcase(fieldName);
		}
		if (whiteList) {
			return includeNames.contains(fieldName);
		} else {
			return !excludeNames.contains(fieldName);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(activeOn, autoCase, beanClass, excludeNames, includeNames, whiteList);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a BaseFieldFilter even when
		// all six fields match.
		if (getClass() != obj.getClass())
			return false;
		BaseFieldFilter other = (BaseFieldFilter) obj;
		if (!Objects.equals(activeOn, other.activeOn))
			return false;
		if (autoCase != other.autoCase)
			return false;
		if (!Objects.equals(beanClass, other.beanClass))
			return false;
		if (!Objects.equals(excludeNames, other.excludeNames))
			return false;
		if (!Objects.equals(includeNames, other.includeNames))
			return false;
		if (whiteList != other.whiteList)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BaseFieldFilter [beanClass=").append(beanClass).append(", whiteList=").append(whiteList)
				.append(", excludeNames=").append(excludeNames).append(", includeNames=").append(includeNames)
				.append(", autoCase=").append(autoCase).append(", activeOn=").append(activeOn).append("]");
		return builder.toString();
	}

}
