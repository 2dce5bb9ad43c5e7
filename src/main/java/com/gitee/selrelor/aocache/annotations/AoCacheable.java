package com.gitee.selrelor.aocache.annotations;

import com.gitee.selrelor.aocache.SafeStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 标注方法的结果可以被缓存，属性对应Guava CacheBuilder的设置，整数属性为-1时表示不设置。<br>
 * 也可以通过{@link com.gitee.selrelor.aocache.config.CacheConfig}设置这些属性。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AoCacheable {
	/** 是否输出调试信息 */
	boolean debugOutput() default false;
	/** 是否输出详细调试信息 */
	boolean debugOutputDetail() default false;
	/** 是否输出方法调用耗时 */
	boolean outputAroundCost() default false;
	/** 键是否使用弱引用 */
	boolean weakKeys() default false;
	/** 值是否使用弱引用 */
	boolean weakValues() default false;
	/** 值是否使用软引用 */
	boolean softValues() default false;
	/** 初始容量 */
	int initialCapacity() default -1;
	/** 并发级别 */
	int concurrencyLevel() default -1;
	/** 最大数量 */
	long maximumSize() default -1;
	/** 最大权重 */
	long maximumWeight() default -1;
	/** 写入后的过期时间 */
	long expireAfterWrite() default -1;
	/** {@link #expireAfterWrite()}的时间单位 */
	TimeUnit expireAfterWriteTimeUnit() default TimeUnit.SECONDS;
	/** 最后访问后的过期时间 */
	long expireAfterAccess() default -1;
	/** {@link #expireAfterAccess()}的时间单位 */
	TimeUnit expireAfterAccessTimeUnit() default TimeUnit.SECONDS;
	/** 写入后的刷新时间 */
	long refreshAfterWrite() default -1;
	/** {@link #refreshAfterWrite()}的时间单位 */
	TimeUnit refreshAfterWriteTimeUnit() default TimeUnit.SECONDS;
	/** 是否复制方法参数作为缓存的键 */
	boolean copyArgs() default false;
	/** 返回值的安全策略 */
	SafeStrategy returnSafeStrategy() default SafeStrategy.NONE;
}
