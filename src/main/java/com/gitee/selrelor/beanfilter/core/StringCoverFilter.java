/*
 * Masks string field values during serialization by overwriting part or all of them with a cover
 * string. The field filter is given the one field-name pattern, and process hands a value to
 * doProcess only when the bean class is active and that field permitted. The constructor picks the
 * masking strategy once. A positive endIndex selects FixCover, which outputs the same run of cover
 * text for every input. Otherwise DynamicCover keeps the text before beginIndex and the last
 * -endIndex characters, covers the middle, and can work on each punctuation-separated segment.
 * fillCover builds the cover runs for both.
 */
package com.gitee.selrelor.beanfilter.core;

import com.gitee.selrelor.aocache.annotations.AoWeakCacheable;
import com.gitee.selrelor.beanfilter.core.utils.CaseSupport;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将字符串内容通过指定字符覆盖的序列化过滤器<br/>
 * 当仅限制了beanClass和fieldName时,针对此JavaBean类中此字符串属性的序列化,源字段值将不序列化,
 * 转换为全部采用指定字符（或字符串）为内容的替换字符串,<br />
 * 也可以限制beginIndex和endIndex,将指定范围的内容通过指定字符（或字符串）覆盖部分内容的转换器.
 */
public class StringCoverFilter implements IValueFilter {
	private static final String DEFAULT_COVER = "*";
	private final SimpleFieldFilter fieldFilter;
	private final boolean autoCase;
	private final String cover;
	private final int beginIndex;
	private final int endIndex;
	private final CoverString coverInstance;

	/**
	 * Matches runs of ASCII punctuation and whitespace plus the listed full-width marks; the +
	 * quantifier takes each run whole, which keeps every stretch between matches non-empty for
	 * doCover.
	 */
	private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{Punct}\\s\u3000\u3002 \uff1b \uff0c \uff1a \u201c \u201d\uff08 \uff09 \u3001 \uff1f \u300a \u300b\u3010\u3011\uff0e]+");
	/**
	 * 创建将字符串内容全部通过 {@code cover} 覆盖的序列化过滤器
	 * @param beanClass 需要进行处理的JavaBean类型,其实例被处理方法处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param fieldName 指定字段名(区分大小写),支持正则表达式,多个正则表达式之间用逗号分隔
	 * @param cover 覆盖字符
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据beanClass判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理(类名支持正则表达式,多个正则表达式之间用逗号分隔),若传null,则仅根据beanClass判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),否则只要之一匹配就算匹配.
	 */
	public StringCoverFilter(Class<?> beanClass,
			boolean autoCase,
			String fieldName,
			char cover,
			Class<?>[] activeOnClasses,
			String[] activeOnClassNames,
			boolean and) {
		// Begin 0 and end 0 with split on cover every non-punctuation character, e.g. "ab-cd"
		// becomes "**-**".
		this(beanClass, autoCase, fieldName, cover, 0, 0, true
				, activeOnClasses, activeOnClassNames, and);
	}

	/**
	 * 创建将字符串内容替换为由 {@code cover} 填充的指定长度字符串的序列化过滤器,
	 * {@code outputLength} 不大于0时按原长度填充
	 * @param beanClass 需要进行处理的JavaBean类型,其实例被处理方法处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param fieldName 指定字段名(区分大小写),支持正则表达式,多个正则表达式之间用逗号分隔
	 * @param cover 覆盖字符
	 * @param outputLength 输出字符串长度
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),
	 *            否则只要之一匹配就算匹配.
	 */
	public StringCoverFilter(Class<?> beanClass,
			boolean autoCase,
			String fieldName,
			char cover,
			int outputLength,
			Class<?>[] activeOnClasses,
			String[] activeOnClassNames,
			boolean and) {
		// A positive length gives a fixed output of that many cover characters whatever the input;
		// zero or less becomes 0, which covers the whole string at its own length without
		// splitting.
		this(beanClass, autoCase, fieldName, cover, 0, Math.max(0, outputLength), false
				, activeOnClasses, activeOnClassNames, and);
	}

	/**
	 * 将字符串 beginIndex  (包含)到 endIndex (不包含)内容通过 cover 覆盖的序列化过滤器
	 * (实际输出字符串长度包含beginIndex之前的部分的长度),endIndex为负数表示截断部分的长度<br/>
	 * @param beanClass 需要进行处理的JavaBean类型,其实例被处理方法处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param fieldName 指定字段名(区分大小写),支持正则表达式,多个正则表达式之间用逗号分隔
	 * @param coverChar 覆盖字符
	 * @param beginIndex 截取覆盖的起始索引,包含
	 * @param endIndex 截取覆盖的结束索引,不包含<br />
	 *        不大于0时表示从后面算起<br />
	 *        大于0时输出该长度的覆盖字符串.
	 * @param split 是否分割标点符号,仅对非标点符号部分进行覆盖截取
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),
	 *            否则只要之一匹配就算匹配.
	 */
	public StringCoverFilter(Class<?> beanClass,
			boolean autoCase,
			String fieldName,
			char coverChar,
			int beginIndex,
			int endIndex,
			boolean split,
			Class<?>[] activeOnClasses,
			String[] activeOnClassNames,
			boolean and) {
		this(beanClass, autoCase, fieldName, new String(new char[] { coverChar }), beginIndex, endIndex
				, split, activeOnClasses, activeOnClassNames, and);
	}

	/**
	 * 将字符串 beginIndex  (包含)到 endIndex (不包含)内容通过 cover 覆盖的序列化过滤器
	 * (实际输出字符串长度包含beginIndex之前的部分的长度),endIndex为负数表示截断部分的长度<br/>
	 * @param beanClass 需要进行处理的JavaBean类型,其实例被处理方法处理则表示需要进行处理
	 * @param autoCase 是否支持将下划线风格的属性名转换为驼峰格式为字段名
	 * @param fieldName 指定字段名(区分大小写),支持正则表达式,多个正则表达式之间用逗号分隔
	 * @param cover 覆盖字符串,不填默认为"*"
	 * @param beginIndex 截取覆盖的起始索引,包含
	 * @param endIndex 截取覆盖的结束索引,不包含<br />
	 *        不大于0时表示从后面算起<br />
	 *        大于0时输出该长度的覆盖字符串.
	 * @param split 是否分割标点符号,仅对非标点符号部分进行覆盖截取
	 * @param activeOnClasses 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param activeOnClassNames 仅在指定Class的实例序列化时才进行处理,若传null,则仅根据include/exclude判定
	 * @param and 若为true,包含检查beanClass/activeOnClasses/activeOnClassNames是否匹配(两个都传则同时匹配才算匹配),
	 *            否则只要之一匹配就算匹配.
	 */
	public StringCoverFilter(Class<?> beanClass
			, boolean autoCase
			, String fieldName
			, String cover
			, int beginIndex
			, int endIndex
			, boolean split
			, Class<?>[] activeOnClasses
			, String[] activeOnClassNames
			, boolean and) {
		// nullToEmpty keeps a null field name out of the include list; getFieldName reads this
		// single entry back.
		this.fieldFilter = new SimpleFieldFilter(beanClass, autoCase, true, BaseFieldFilter.EMPTY_STRING_ARRAY
				, new String[]{Strings.nullToEmpty(fieldName)}
				, activeOnClasses, activeOnClassNames, and
				, BaseFieldFilter.EMPTY_STRING_ARRAY, BaseFieldFilter.EMPTY_STRING_ARRAY);
		this.autoCase = autoCase;
		this.cover =  Strings.isNullOrEmpty(cover) ? DEFAULT_COVER : cover;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		// Must follow the assignment of cover, because FixCover computes its output from cover
		// when constructed.
		if(endIndex > 0) {
			this.coverInstance = new FixCover(endIndex);
		}else {
			this.coverInstance = new DynamicCover(split);
		}
	}
	public Class<?> getBeanClass() {
		return fieldFilter.getBeanClass();
	}
	public String getFieldName() {
		return fieldFilter.getIncludeNames().iterator().next();
	}

	interface CoverString{
		String cover(String source, int beginIndex, int endIndex);
	}
	/**
	 * Ignores the input and both indices; the output is built once, so every permitted value of
	 * any length becomes the same string.
	 */
	private class FixCover implements CoverString{
		private final String output;
		private FixCover(int length) {
			super();
			this.output = fillCover(length);
		}
		@Override
		public String cover(String source, int beginIndex, int endIndex) {
			return output;
		}
	}
	private class DynamicCover implements CoverString{
		private final boolean split;
		public DynamicCover(boolean split) {
			super();
			this.split = split;
		}
		/**
		 * Clamps beginIndex into [0, length-1] and the end to length+endIndex, never below the
		 * begin. Example: "13812345678" with begin 3 and end -4 gives begin 3 and end 7, so "138"
		 * + "****" + "5678". The value must be non-empty, or length-1 would be -1.
		 */
		private String doCover(String value, int beginIndex, int endIndex) {
			int _beginIndex = Math.max(0, beginIndex);
			_beginIndex = Math.min(_beginIndex, value.length()-1);

			int _endIndex = Math.min(value.length(), value.length()+endIndex);
			_endIndex = Math.max(_beginIndex, _endIndex);
			// Nothing lies between begin and end. At begin 0 the whole value is covered at its own
			// length, e.g. "ab" with end -5 gives "**". Otherwise the prefix is kept and one cover
			// character appended, e.g. "ab" with begin 1 and end -1 gives "a*".
			if(_beginIndex == _endIndex) {
				if(_beginIndex == 0) {
					if(value.length() == cover.length()) {
						return cover;
					}else {
						return fillCover(value.length());
					}
				}
				return new StringBuilder(value.substring(0, _beginIndex)).append(fillCover(1)).toString();
			}
			return new StringBuffer(value.substring(0, _beginIndex))
					.append(fillCover(_endIndex - _beginIndex)).append(value.substring(_endIndex)).toString();
		}

		@Override
		public String cover(String value, int beginIndex, int endIndex) {
			// A null or empty value comes back as the bare cover string, not as an empty string.
			if (Strings.isNullOrEmpty(value))
				return cover;
			// Each punctuation run is copied as is and each stretch between runs is masked on its
			// own with the same indices, e.g. "ab,cd" with begin 1 and end 0 gives "a*,c*".
			if(split) {
				final Matcher m = PUNCTUATION_PATTERN.matcher(value);
				StringBuffer sb = new StringBuffer();
				int lastIndex = 0;
				while (m.find()) {
					// A match at position 0 has no text before it, so nothing is masked ahead of
					// it.
					if (m.start() > 0) {
						sb.append(doCover(value.substring(lastIndex, m.start()), beginIndex, endIndex));
					}
					lastIndex = m.end();
					sb.append(m.group(0));
				}
				// Masks the text after the last punctuation run, or the whole value when no run
				// was found.
				if (lastIndex < value.length()) {
					sb.append(doCover(value.substring(lastIndex, value.length()), beginIndex, endIndex));
				}
				return sb.toString();
			}else {
				return doCover(value, beginIndex, endIndex);
			}
		}
	}

	/**
	 * 生成用于覆盖指定长度的填充字符串
	 */
	private String fillCover(int length) {
		// A one-character cover is repeated length times. A longer cover is repeated ceil(length /
		// cover length) times and cut to length, e.g. cover "ab" and length 5 gives "ababab" cut
		// to "ababa". A length of 0 gives an empty string.
		if(cover.length() == 1) {
			char[] array = new char[length];
			Arrays.fill(array, cover.charAt(0));
			return new String(array);
		}else {
			String[] array = new String[(length + cover.length()-1)/cover.length()];
			Arrays.fill(array, cover);
			return Joiner.on("").join(array).substring(0, length);
		}
	}

	@AoWeakCacheable(maximumSize = 200, expireAfterAccess = 20, expireAfterAccessTimeUnit = TimeUnit.SECONDS)
	protected Object doProcess(Class<?> clazz, String name, Object value) {
		if(autoCase) {
			name = CaseSupport.toCamelcaseIfSnake(name);
		}
		// Only strings are masked; null becomes the bare cover string and any other type passes
		// through unchanged.
		if(value instanceof String) {
			return coverInstance.cover((String)value, beginIndex, endIndex);
		}else if(value == null) {
			return cover;
		}
		return value;
	}

	@Override
	public Object process(Class<?> clazz, String fieldName, Object fieldValue) {
		// A null class or field name, an inactive class or a field the field filter does not
		// permit leaves the value unchanged.
		boolean isActive = fieldFilter.isActive(clazz);
		Object ret = fieldValue;
		if(isActive && clazz != null && fieldName != null) {
			if(fieldFilter.permit(clazz, fieldName)) {
				ret = doProcess(clazz, fieldName, ret);
			}
		}
		return ret;
	}
	@Override
	public int hashCode() {
		return Objects.hash(autoCase, beginIndex, cover, endIndex, fieldFilter);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StringCoverFilter other = (StringCoverFilter) obj;
		return autoCase == other.autoCase && beginIndex == other.beginIndex && Objects.equals(cover, other.cover)
				&& endIndex == other.endIndex && Objects.equals(fieldFilter, other.fieldFilter);
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StringCoverFilter [fieldFilter=").append(fieldFilter).append(", autoCase=").append(autoCase)
				.append(", cover=").append(cover).append(", beginIndex=").append(beginIndex).append(", endIndex=")
				.append(endIndex).append("]");
		return builder.toString();
	}
}
