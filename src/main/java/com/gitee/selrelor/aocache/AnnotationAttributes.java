/*
 * Holds an annotation's attribute values in an insertion-ordered map keyed by attribute name, and
 * turns them back into an annotation through a dynamic proxy. Values come from put calls or, in
 * one constructor, from reflectively calling each declared attribute method of a real annotation.
 * The proxy reads this map every time an attribute is called, so later changes to a mutable map
 * show through an instance that was already synthesized. When mutable is false, put and putAll
 * throw.
 */
package com.gitee.selrelor.aocache;

import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 保存一个注解类型的属性值的Map，键为属性名，可以合成为该注解的实例。<br>
 * 不可修改时{@link #put(String, Object)}和{@link #putAll(Map)}抛出{@link UnsupportedOperationException}。
 */
public class AnnotationAttributes extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 5246375436011498127L;
	private final Class<? extends Annotation> annotationType;
	protected boolean mutable = true;

	/**
	 * 构造不含属性值的对象，默认为可修改
	 *
	 * @param annotationType 注解类型
	 */
	public AnnotationAttributes(Class<? extends Annotation> annotationType) {
		this.annotationType = Preconditions.checkNotNull(annotationType, "annotationType is null");
	}

	/**
	 * 使用{@code annotation}中的所有属性值构造，默认为可修改
	 *
	 * @param annotation 注解
	 */
	public AnnotationAttributes(Annotation annotation) {
		// The delegated constructor has already run the field initializer, so mutable is true here
		// and the puts below pass checkMutable.
		this(annotation.annotationType());
		for (Method method : annotationType.getDeclaredMethods()) {
			// Reflection does not fix the order of declared methods, so the map's iteration order
			// follows whatever order the JVM returns.
			put(method.getName(), invoke(method, annotation));
		}
	}

	/**
	 * 使用{@code other}的注解类型和所有属性值构造
	 *
	 * @param other 另外一个{@link AnnotationAttributes}
	 * @param mutable 是否可修改
	 */
	public AnnotationAttributes(AnnotationAttributes other, boolean mutable) {
		super(other);
		this.annotationType = other.annotationType;
		// This flag is set after the entries are copied, so a copy made immutable still holds
		// every value of other.
		this.mutable = mutable;
	}

	public boolean isMutable() {
		return mutable;
	}

	/**
	 * 将当前对象设置为不可修改
	 *
	 * @return 当前对象
	 */
	public AnnotationAttributes immutable() {
		mutable = false;
		return this;
	}

	@Override
	public Object put(String key, Object value) {
		checkMutable();
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		checkMutable();
		super.putAll(m);
	}

	private void checkMutable() {
		if (!mutable) {
			throw new UnsupportedOperationException("the attributes of " + annotationType.getName() + " are immutable");
		}
	}

	/**
	 * @return 当前注解类型的实例
	 * @see #synthesize(Class)
	 */
	@SuppressWarnings("unchecked")
	public <A extends Annotation> A synthesize() {
		return (A) synthesize(annotationType);
	}

	/**
	 * 合成{@code type}的注解实例，调用其属性方法时返回当时保存在此Map中的属性值，没有时返回属性的默认值
	 *
	 * @param type 注解类型
	 * @return 注解实例
	 */
	public <A extends Annotation> A synthesize(final Class<A> type) {
		// The proxy implements only type, which may differ from annotationType; its attributes are
		// then looked up in this map by method name alone.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				// Proxy passes null args for no-argument calls, and the checks below rely on that.
				// An annotation member cannot share these names, so matching by name and arity is
				// enough.
				if ("equals".equals(name) && args != null && args.length == 1) {
					return annotationEquals(type, proxy, args[0]);
				} else if ("hashCode".equals(name) && args == null) {
					return annotationHashCode(type);
				} else if ("toString".equals(name) && args == null) {
					return annotationToString(type);
				} else if ("annotationType".equals(name) && args == null) {
					return type;
				}
				return attribute(method);
			}
		}));
	}

	private Object attribute(Method method) {
		Object value = get(method.getName());
		// A null entry and a missing key both fall back to the declared default. If there is no
		// default either, the result is null.
		return value != null ? value : method.getDefaultValue();
	}

	private static Object invoke(Method method, Object target) {
		try {
			return method.invoke(target);
		} catch (InvocationTargetException e) {
			// This unwraps the exception that the attribute method itself threw, so the
			// IllegalStateException carries it as its direct cause.
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean annotationEquals(Class<? extends Annotation> type, Object proxy, Object other) {
		if (proxy == other) {
			return true;
		}
		if (!type.isInstance(other)) {
			return false;
		}
		for (Method method : type.getDeclaredMethods()) {
			// deepEquals compares array-valued attributes by content. The other side is read by
			// calling its own attribute methods, so a JDK annotation and a proxy over equal values
			// compare equal.
			if (!Objects.deepEquals(attribute(method), invoke(method, other))) {
				return false;
			}
		}
		return true;
	}

	private int annotationHashCode(Class<? extends Annotation> type) {
		int result = 0;
		for (Method method : type.getDeclaredMethods()) {
			// deepHashCode of a one-element array is 31 plus the element's hash, which is Arrays.hashCode for
			// an array value, as the Annotation contract asks.
			int valueHash = Arrays.deepHashCode(new Object[] { attribute(method) }) - 31;
			// Summing (127 * name hash) XOR value hash over every member follows the
			// Annotation.hashCode rule. For example, an Integer value 5 gives 31 + 5 - 31 = 5, so
			// its term is (127 * name.hashCode()) ^ 5.
			result += (127 * method.getName().hashCode()) ^ valueHash;
		}
		return result;
	}

	private String annotationToString(Class<? extends Annotation> type) {
		StringBuilder builder = new StringBuilder("@").append(type.getName()).append('(');
		String separator = "";
		for (Method method : type.getDeclaredMethods()) {
			// This yields text such as "@p.A(size=10, name=x)". The separator is empty before the
			// first member and ", " after it, and each value prints through its own toString.
			builder.append(separator).append(method.getName()).append('=').append(attribute(method));
			separator = ", ";
		}
		return builder.append(')').toString();
	}
}
