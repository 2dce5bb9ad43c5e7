/*
 * Recognises lowercase snake_case names and converts them to lowerCamel with Guava's CaseFormat;
 * other names pass through unchanged.
 */
package com.gitee.selrelor.beanfilter.core.utils;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;

import java.util.regex.Pattern;

/**
 * 蛇形命名(snake_case)与驼峰命名(camelCase)的识别与转换
 */
public final class CaseSupport {
	/**
	 * At least one underscore is required, and every part must be lowercase letters or digits.
	 * "user_name" matches, while "userName", "User_name", "_x" and "a__b" do not.
	 */
	private static final Pattern SNAKE_CASE = Pattern.compile("[a-z][a-z0-9]*(_[a-z0-9]+)+");
	/**
	 * 同{@link #toCamelcaseIfSnake(String)}
	 */
	public static final Function<String, String> TO_CAMEL_CASE_IF_SNAKE = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return toCamelcaseIfSnake(input);
		}
	};

	private CaseSupport() {
	}

	/**
	 * @param name 名称
	 * @return 是否是由下划线连接的小写单词,如"user_name"
	 */
	public static boolean isSnakecase(String name) {
		return name != null && SNAKE_CASE.matcher(name).matches();
	}

	/**
	 * 将蛇形命名转换为驼峰命名,如"user_name"转换为"userName"
	 */
	public static String toCamelcase(String name) {
		return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name);
	}

	/**
	 * 是蛇形命名时转换为驼峰命名,否则原样返回
	 */
	public static String toCamelcaseIfSnake(String name) {
		// "secret_key" becomes "secretKey", while "age" is returned as is because it has no
		// underscore.
		return isSnakecase(name) ? toCamelcase(name) : name;
	}
}
