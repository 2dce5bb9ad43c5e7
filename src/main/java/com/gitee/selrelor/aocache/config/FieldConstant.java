package com.gitee.selrelor.aocache.config;

/**
 * {@link CacheConfig}实现的标记接口
 */
public interface FieldConstant {
}
