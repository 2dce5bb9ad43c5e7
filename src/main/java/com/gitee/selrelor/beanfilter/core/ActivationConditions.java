/*
 * Decides whether a field filter applies to a class. It starts from whether the class is a subtype
 * of the filter's beanClass, then folds in the optional class list and name-pattern condition with
 * either AND or OR. The static helpers split comma-separated regex lists and join them into one
 * full-match pattern; SimpleFieldFilter reuses those helpers for field names.
 */
package com.gitee.selrelor.beanfilter.core;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 过滤器的激活条件:被处理的类是否为过滤器的beanClass、activeOnClasses中的类(或其子类),
 * 其自身或父类(接口)的全限定名是否匹配activeOnClassNames中的正则表达式(多个正则表达式之间用逗号分隔).<br>
 * 未指定activeOnClasses和activeOnClassNames时,仅根据beanClass判定.
 */
public class ActivationConditions {
	private static final Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
	private final ImmutableSet<Class<?>> activeOnClasses;
	private final ImmutableList<String> activeOnClassNames;
	/**
	 * This is null when no name regexes were given, and isActive then skips the name condition
	 * entirely.
	 */
	private final Pattern classNamePattern;
	private final boolean and;

	/**
	 * @param activeOnClasses 激活的类,null视为空
	 * @param activeOnClassNames 激活的类名正则表达式,null视为空
	 * @param and 若为true,所有条件都满足才激活,否则满足之一即激活
	 */
	public ActivationConditions(Class<?>[] activeOnClasses, String[] activeOnClassNames, boolean and) {
		// A null array counts as empty, null elements are dropped, and duplicates collapse in the
		// set.
		this.activeOnClasses = FluentIterable.from(MoreObjects.firstNonNull(activeOnClasses, BaseFieldFilter.EMPTY_CLASS_ARRAY))
				.filter(Predicates.notNull()).toSet();
		this.activeOnClassNames = ImmutableList.copyOf(splitRegexes(activeOnClassNames));
		this.classNamePattern = anyOf(this.activeOnClassNames);
		this.and = and;
	}

	/**
	 * @param filter 过滤器
	 * @param clazz 被处理的类
	 * @return 过滤器对{@code clazz}是否激活,{@code clazz}为null时不激活
	 */
	public boolean isActive(BaseFieldFilter filter, Class<?> clazz) {
		if (clazz == null) {
			return false;
		}
		boolean active = filter.getBeanClass().isAssignableFrom(clazz);
		// Conditions are folded left onto the beanClass result. With and=false, a class outside
		// beanClass can still activate; for example, activeOnClasses {Other} activates for Other.
		// With and=true, beanClass User, activeOnClasses {Vip} and clazz User give true && false =
		// false.
		if (!activeOnClasses.isEmpty()) {
			active = combine(active, isSubclassOfAny(clazz));
		}
		if (classNamePattern != null) {
			active = combine(active, nameMatches(clazz));
		}
		return active;
	}

	private boolean combine(boolean active, boolean condition) {
		return and ? active && condition : active || condition;
	}

	private boolean isSubclassOfAny(Class<?> clazz) {
		for (Class<?> activeOn : activeOnClasses) {
			if (activeOn.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

	private boolean nameMatches(Class<?> clazz) {
		// rawTypes covers clazz, its superclasses and all its interfaces, so Vip matches
		// "java\.io\.Serial.*" through Serializable inherited from User. matches() needs the whole
		// name, so "String" does not match java.lang.String.
		for (Class<?> type : TypeToken.of(clazz).getTypes().rawTypes()) {
			if (classNamePattern.matcher(type.getName()).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 各项按逗号分隔后的正则表达式,null视为空
	 */
	static FluentIterable<String> splitRegexes(String[]... lists) {
		// Each null list counts as empty and null entries are skipped. Each entry is split on
		// commas, with trimming and blanks omitted, so " a, ,b" yields "a" and "b".
		FluentIterable<String> regexes = FluentIterable.of();
		for (String[] list : lists) {
			for (String entry : MoreObjects.firstNonNull(list, BaseFieldFilter.EMPTY_STRING_ARRAY)) {
				if (entry != null) {
					regexes = regexes.append(COMMA_SPLITTER.split(entry));
				}
			}
		}
		return regexes;
	}

	/**
	 * @return 完整匹配其中任一正则表达式的{@link Pattern},没有正则表达式时为null
	 */
	static Pattern anyOf(Iterable<String> regexes) {
		// ["a", "b"] joins to "a)|(?:b" and compiles as "(?:a)|(?:b)". Each regex gets its own
		// group, so an alternation inside one regex cannot spill into the others. No regexes gives
		// "" and therefore null.
		String joined = Joiner.on(")|(?:").join(regexes);
		return joined.isEmpty() ? null : Pattern.compile("(?:" + joined + ")");
	}

	@Override
	public int hashCode() {
		// classNamePattern is left out of hashCode and equals because it is derived entirely from
		// activeOnClassNames.
		return Objects.hash(activeOnClasses, activeOnClassNames, and);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActivationConditions other = (ActivationConditions) obj;
		return and == other.and && Objects.equals(activeOnClasses, other.activeOnClasses)
				&& Objects.equals(activeOnClassNames, other.activeOnClassNames);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ActivationConditions [activeOnClasses=").append(activeOnClasses).append(", activeOnClassNames=")
				.append(activeOnClassNames).append(", and=").append(and).append("]");
		return builder.toString();
	}
}
