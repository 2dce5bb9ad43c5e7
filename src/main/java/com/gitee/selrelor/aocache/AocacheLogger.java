/*
 * Prints one line to standard error, filling each "{}" in order with the next argument; log("a={}
 * b={}", 1) prints "a=1 b={}", and arguments beyond the placeholders are dropped.
 */
package com.gitee.selrelor.aocache;

/**
 * 输出到标准错误的简单日志
 */
public class AocacheLogger {
	public static final AocacheLogger DEFAULT = new AocacheLogger();

	/**
	 * 将{@code format}中的每个"{}"依次替换为{@code args}中的参数，作为一行输出到标准错误
	 *
	 * @param format 格式字符串
	 * @param args 参数
	 */
	public void log(String format, Object... args) {
		StringBuilder builder = new StringBuilder();
		int start = 0;
		for (Object arg : args) {
			int at = format.indexOf("{}", start);
			if (at < 0) {
				break;
			}
			builder.append(format, start, at).append(arg);
			start = at + 2;
		}
		System.err.println(builder.append(format.substring(start)));
	}
}
