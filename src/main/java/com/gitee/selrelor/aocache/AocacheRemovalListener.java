package com.gitee.selrelor.aocache;

import com.google.common.cache.RemovalCause;

/**
 * 缓存项被移除时的监听器，通过{@link com.gitee.selrelor.aocache.config.CacheConfig#removalListener(AocacheRemovalListener)}设置
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public interface AocacheRemovalListener<K, V> {
	/**
	 * 缓存项被移除时调用
	 *
	 * @param key 被移除的键
	 * @param value 被移除的值
	 * @param cause 移除原因
	 */
	void onRemoval(K key, V value, RemovalCause cause);
}
