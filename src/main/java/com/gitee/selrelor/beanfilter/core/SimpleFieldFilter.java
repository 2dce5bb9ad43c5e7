/*
 * A field filter that adds regex matching on top of the base class's list check. The name lists
 * and the extra pattern arrays are combined into one full-match include pattern and one exclude
 * pattern. When autoCase is on, snake_case field names are compared in camelCase.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * 支持正则表达式的字段过滤器:字段名在名单中,或完整匹配名单中的字段名及{@code includePatterns}({@code excludePatterns})
 * 中的任一正则表达式(多个正则表达式之间用逗号分隔)时,视为在白名单(黑名单)中
 */
public class SimpleFieldFilter extends BaseFieldFilter {
	private final Pattern includePattern;
	private final Pattern excludePattern;

	/**
	 * @param beanClass 目标类
	 * @param autoCase 是否自动识别蛇形（snake_case）和驼峰（camelCase）命名的等价性
	 * @param whiteList 是否是白名单
	 * @param excludeNames 黑名单字段,支持正则表达式
	 * @param includeNames 白名单字段,支持正则表达式
	 * @param activeOnClasses 激活的类
	 * @param activeOnClassNames 同{@code activeOnClasses}，只是参数是字符串的全限定名(支持正则表达式)
	 * @param and 是否以“与”方式组合激活条件
	 * @param excludePatterns 黑名单字段的正则表达式
	 * @param includePatterns 白名单字段的正则表达式
	 */
	public SimpleFieldFilter(Class<?> beanClass, boolean autoCase, boolean whiteList, String[] excludeNames,
			String[] includeNames, Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and,
			String[] excludePatterns, String[] includePatterns) {
		super(beanClass, autoCase, whiteList, excludeNames, includeNames, activeOnClasses, activeOnClassNames, and);
		// Each entry of the name lists is itself treated as a regex, joined with includePatterns;
		// the result is null when both are empty.
		this.includePattern = ActivationConditions.anyOf(ActivationConditions.splitRegexes(
				getIncludeNames().toArray(EMPTY_STRING_ARRAY), includePatterns));
		this.excludePattern = ActivationConditions.anyOf(ActivationConditions.splitRegexes(
				getExcludeNames().toArray(EMPTY_STRING_ARRAY), excludePatterns));
	}

	@Override
	protected boolean permitName(String fieldName, boolean autoCase, boolean whiteList, Set<String> excludeNames,
			Set<String> includeNames) {
		boolean permitted = super.permitName(fieldName, autoCase, whiteList, excludeNames, includeNames);
		if (autoCase) {
			// The base decision is taken first with the raw name; only the pattern test uses the
			// camelCase form. For example, "secret_key" becomes "secretKey" and matches the
			// exclude pattern "secretKey|token".
			fieldName = CaseSupport.toCamelcaseIfSnake(fieldName);
		}
		// A whitelist admits a field if either the base list or the include pattern does. A
		// blacklist needs the base check to pass and the exclude pattern to miss. For example,
		// "tokens" does not fully match "token", so it stays permitted.
		return whiteList ? permitted || matches(includePattern, fieldName)
				: permitted && !matches(excludePattern, fieldName);
	}

	private static boolean matches(Pattern pattern, String fieldName) {
		return pattern != null && pattern.matcher(fieldName).matches();
	}
}
