/*
 * Adapts an AocacheRemovalListener to Guava's RemovalListener by forwarding each notification's
 * key, value and cause. It can also create a listener reflectively from its class, so
 * configuration can name a listener type instead of an instance.
 */
package com.gitee.selrelor.aocache.config;

import com.gitee.selrelor.aocache.AocacheRemovalListener;
import com.google.common.base.Preconditions;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

/**
 * 将{@link AocacheRemovalListener}包装为Guava的{@link RemovalListener}
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class RemovalListenerWrapper<K, V> implements RemovalListener<K, V> {
	private final AocacheRemovalListener<K, V> listener;

	/**
	 * Instances come only from wrap. A null listener is rejected here rather than at the first
	 * removal.
	 */
	private RemovalListenerWrapper(AocacheRemovalListener<K, V> listener) {
		this.listener = Preconditions.checkNotNull(listener, "listener is null");
	}

	@Override
	public void onRemoval(RemovalNotification<K, V> notification) {
		// Guava may report a null key or value when the entry was already garbage collected under
		// weak or soft references.
		listener.onRemoval(notification.getKey(), notification.getValue(), notification.getCause());
	}

	/**
	 * @param listener 监听器
	 * @return 包装{@code listener}的Guava监听器
	 */
	public static <K, V> RemovalListenerWrapper<K, V> wrap(AocacheRemovalListener<K, V> listener) {
		return new RemovalListenerWrapper<K, V>(listener);
	}

	/**
	 * 通过公共无参构造函数创建监听器
	 *
	 * @param listenerClass 监听器类
	 * @return 新创建的监听器
	 * @throws InstantiationException 无法创建时抛出
	 */
	public static AocacheRemovalListener<?, ?> wrap(Class<? extends AocacheRemovalListener<?, ?>> listenerClass)
			throws InstantiationException {
		try {
			// getConstructor finds only public constructors, so a class with a private no-arg
			// constructor fails here with NoSuchMethodException.
			return listenerClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			InstantiationException exception = new InstantiationException("cannot create " + listenerClass.getName());
			// InstantiationException has no constructor that takes a cause, so the reflective
			// failure is attached through initCause.
			exception.initCause(e);
			throw exception;
		}
	}
}
