package com.gitee.selrelor.aocache;

/**
 * 缓存的返回值交给调用者的方式
 */
public enum SafeStrategy {
	/**
	 * 直接返回缓存中的对象(默认)
	 */
	NONE,
	/**
	 * 返回缓存中对象的副本
	 */
	CLONE
}
