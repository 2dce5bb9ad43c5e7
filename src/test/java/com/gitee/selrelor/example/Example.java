/*
 * Shows the filters plugged into fastjson serialization and a Guava cache configured from a parsed
 * config string. A User is serialized with internalId dropped, the phone masked and the password
 * replaced. Then a cache is built from the parsed size and expiry with a removal listener that
 * prints each removal.
 */
package com.gitee.selrelor.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.gitee.selrelor.aocache.AocacheRemovalListener;
import com.gitee.selrelor.aocache.config.CacheConfig;
import com.gitee.selrelor.beanfilter.core.BaseFieldFilter;
import com.gitee.selrelor.beanfilter.core.SimpleValueFilter;
import com.gitee.selrelor.beanfilter.core.StringCoverFilter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;

/**
 * 示例:序列化时过滤和覆盖字段,以及由配置字符串构建Guava缓存
 */
public class Example {
	public static class User {
		public String getName() { return "Alice"; }
		public String getPhone() { return "13812345678"; }
		public String getPassword() { return "secret"; }
		public String getInternalId() { return "u-001"; }
	}

	public static void main(String[] args) {
		// This is a blacklist without autoCase, so only a property named exactly "internalId" is
		// dropped.
		final BaseFieldFilter fields = new BaseFieldFilter(User.class, false, false, new String[] { "internalId" }, null, null, true);
		final StringCoverFilter phone = new StringCoverFilter(User.class, false, "phone", '*', 3, -4, false, null, null, true);
		final SimpleValueFilter password = new SimpleValueFilter(User.class, false).withConstant("password", "******");
		// The PropertyFilter answers whether a property is written, and each ValueFilter returns
		// the value to write. The filters receive the object's runtime class so activation checks
		// see User.
		SerializeFilter[] filters = {
				(PropertyFilter) (object, name, value) -> fields.permit(object.getClass(), name),
				(ValueFilter) (object, name, value) -> phone.process(object.getClass(), name, value),
				(ValueFilter) (object, name, value) -> password.process(object.getClass(), name, value) };
		System.out.println(JSON.toJSONString(new User(), filters));

		Object parsed = CacheConfig.parseConfig("Example.main()", "{maximumSize:100, expireAfterAccess:10, expireAfterAccessTimeUnit:MINUTES}");
		System.out.println("parsed: " + parsed);
		CacheConfig config = CacheConfig.of(parsed).removalListener(new AocacheRemovalListener<String, String>() {
			@Override
			public void onRemoval(String key, String value, RemovalCause cause) {
				System.out.println("removed " + key + "=" + value + " (" + cause + ")");
			}
		});
		// The builder takes its settings from the parsed config: size 100 and expiry 10 MINUTES.
		Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(config.maximumSize())
				.expireAfterAccess(config.expireAfterAccess(), config.expireAfterAccessTimeUnit())
				.removalListener(config.<String, String>removalListener()).build();
		cache.put("greeting", "hello");
		// Invalidating the entry makes Guava call the listener, which prints the removal with
		// cause EXPLICIT.
		cache.invalidate("greeting");
	}
}
