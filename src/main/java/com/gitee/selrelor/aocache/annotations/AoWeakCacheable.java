package com.gitee.selrelor.aocache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 标注方法的结果可以被缓存(弱引用缓存)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AoWeakCacheable {
	/**
	 * 缓存的最大数量，-1为不设置
	 */
	long maximumSize() default -1;
	/**
	 * 最后访问后的过期时间，-1为不设置
	 */
	long expireAfterAccess() default -1;
	/**
	 * {@link #expireAfterAccess()}的时间单位
	 */
	TimeUnit expireAfterAccessTimeUnit() default TimeUnit.SECONDS;
}
