/*
 * Exercises CacheConfig through its public behaviour: fluent setters and their defaults, building
 * from an AoCacheable annotation and synthesizing one back, parsing the brace-delimited config
 * string, copies and frozen configs, and removal listeners as seen by a real Guava cache. Warnings
 * are checked by capturing System.err. A static list records listener calls.
 */
package com.gitee.selrelor.aocache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gitee.selrelor.aocache.AocacheRemovalListener;
import com.gitee.selrelor.aocache.SafeStrategy;
import com.gitee.selrelor.aocache.annotations.AoCacheable;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CacheConfigTest {
	/**
	 * This list is shared by every RecordingListener and is cleared before each cache in the
	 * removal test, so that test reads only its own notifications.
	 */
	static final List<String> REMOVED = new ArrayList<String>();

	/**
	 * The listener is public and static with an implicit public constructor, so the class-based
	 * removalListener can instantiate it.
	 */
	public static class RecordingListener implements AocacheRemovalListener<String, String> {
		@Override
		public void onRemoval(String key, String value, RemovalCause cause) {
			REMOVED.add(key + "=" + value + ":" + cause);
		}
	}

	/**
	 * weakKeys is true here, yet the config built from this annotation reports false. The test
	 * sets it back before comparing the synthesized annotation with this one.
	 */
	@AoCacheable(weakKeys = true, maximumSize = 10, expireAfterAccess = 5, expireAfterAccessTimeUnit = TimeUnit.MINUTES,
			returnSafeStrategy = SafeStrategy.CLONE)
	public void annotated() {
	}

	@Test
	public void configuredInCode() {
		CacheConfig config = new CacheConfig().maximumSize(100).expireAfterWrite(30, TimeUnit.MINUTES).weakValues(true)
				.argsSafeStrategy(true);
		assertEquals(100, config.maximumSize());
		assertEquals(30, config.expireAfterWrite());
		assertEquals(TimeUnit.MINUTES, config.expireAfterWriteTimeUnit());
		assertTrue(config.weakValues());
		assertTrue(config.copyArgs());
		assertEquals(-1, config.expireAfterAccess());
		assertEquals(TimeUnit.SECONDS, config.expireAfterAccessTimeUnit());
		assertFalse(config.debugOutput());
		assertEquals(SafeStrategy.NONE, config.returnSafeStrategy());
		// A null unit keeps the unit set earlier, MINUTES, and only the duration changes.
		config.expireAfterWrite(5, null);
		assertEquals(5, config.expireAfterWrite());
		assertEquals(TimeUnit.MINUTES, config.expireAfterWriteTimeUnit());
	}

	@Test
	public void readsAnnotationAndForcesWeakKeysOff() throws Exception {
		AoCacheable annot = getClass().getMethod("annotated").getAnnotation(AoCacheable.class);
		CacheConfig config = new CacheConfig(annot);
		assertEquals(10, config.maximumSize());
		assertEquals(5, config.expireAfterAccess());
		assertEquals(TimeUnit.MINUTES, config.expireAfterAccessTimeUnit());
		assertEquals(SafeStrategy.CLONE, config.returnSafeStrategy());
		assertFalse(config.weakKeys());
		assertEquals(config, new CacheConfig(annot));
		assertEquals(config.hashCode(), new CacheConfig(annot).hashCode());
		assertFalse(config.equals(new CacheConfig(annot).maximumSize(11)));
		// Once weakKeys is restored to true, the synthesized annotation equals the JDK one in both
		// directions and has the same hash.
		AoCacheable synthesized = config.weakKeys(true).synthesize();
		assertTrue(annot.equals(synthesized) && synthesized.equals(annot));
		assertEquals(annot.hashCode(), synthesized.hashCode());
		assertEquals(AoCacheable.class, synthesized.annotationType());
	}

	@Test
	public void parsesConfigString() {
		// Parsed values are typed: booleans as Boolean, maximumSize as Long, initialCapacity as
		// Integer, and enums by exact constant name. The second string shows that an empty pair
		// between ",," is skipped and that "yes" becomes false.
		assertEquals(ImmutableMap.of("debugOutput", true, "maximumSize", 100L, "expireAfterAccessTimeUnit", TimeUnit.HOURS),
				CacheConfig.parseConfig("Demo.run()", "{debugOutput:true, maximumSize:100, expireAfterAccessTimeUnit:HOURS}"));
		assertEquals(ImmutableMap.of("initialCapacity", 4, "returnSafeStrategy", SafeStrategy.CLONE, "weakValues", false),
				CacheConfig.parseConfig("Demo.run()", "{initialCapacity:4,,returnSafeStrategy:CLONE, weakValues:yes}"));
		// Input that is not in braces yields null for null, blank or "TRUE", and Boolean.FALSE for
		// " false ".
		assertNull(CacheConfig.parseConfig("Demo.run()", null));
		assertNull(CacheConfig.parseConfig("Demo.run()", "  "));
		assertNull(CacheConfig.parseConfig("Demo.run()", "TRUE"));
		assertEquals(Boolean.FALSE, CacheConfig.parseConfig("Demo.run()", " false "));
		assertEquals(ImmutableMap.of(), CacheConfig.parseConfig("Demo.run()", "{}"));
	}

	@Test
	public void warnsAndSkipsWhatItCannotParse() {
		// Warnings go to System.err, so it is swapped for a buffer and restored in finally even if
		// an assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			assertEquals(ImmutableMap.of("debugOutput", true), CacheConfig.parseConfig("Demo.run()",
					"{nope:1, maximumSize:abc, expireAfterWriteTimeUnit:seconds, noColon, debugOutput:true}"));
			assertNull(CacheConfig.parseConfig("Demo.walk()", "maximumSize:1"));
		} finally {
			System.setErr(err);
		}
		// One warning line is expected per skipped item, in order: an unknown key, a non-numeric
		// size, a lowercase unit name, an entry without a colon, and an unbraced string. Each line
		// must name its item and the method label it was parsed for.
		String[] lines = out.toString().trim().split("\\R");
		assertEquals(5, lines.length);
		String[] named = { "nope:1", "abc", "seconds", "noColon", "maximumSize:1" };
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].contains(named[i]) && lines[i].contains(i < 4 ? "Demo.run()" : "Demo.walk()"));
		}
	}

	@Test
	public void buildsFromParsedMap() {
		CacheConfig config = CacheConfig.of(CacheConfig.parseConfig("Demo.run()", "{maximumSize:100, expireAfterAccessTimeUnit:HOURS}"));
		assertEquals(100, config.maximumSize());
		assertEquals(TimeUnit.HOURS, config.expireAfterAccessTimeUnit());
		assertTrue(config.isMutable());
		// Passing something that is not a parsed map, here Boolean.FALSE, gives null rather than a
		// config.
		assertNull(CacheConfig.of(Boolean.FALSE));
	}

	@Test
	public void copiesKeepValuesAndFrozenConfigsRefuseSetters() {
		CacheConfig config = new CacheConfig().maximumSize(5);
		CacheConfig clone = config.clone();
		assertEquals(config, clone);
		assertTrue(clone.isMutable());
		// The copy made with false is frozen. A rebuild of it and a one-argument copy of that
		// rebuild stay frozen too, while clone of a mutable config stays mutable.
		CacheConfig frozen = new CacheConfig(config, false);
		assertEquals(5, frozen.maximumSize());
		assertRefused(frozen);
		CacheConfig rebuilt = frozen.rebuild();
		assertEquals(5, rebuilt.maximumSize());
		assertRefused(rebuilt);
		assertRefused(new CacheConfig(rebuilt));
		assertRefused(CacheConfig.DEFAULT_CONFIG);
		// immutable() freezes config in place. putAll is then refused as well, and the earlier
		// value 5 survives.
		assertRefused(config.immutable());
		try {
			config.putAll(ImmutableMap.of("maximumSize", 1L));
			fail("putAll on an immutable config");
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals(5, config.maximumSize());
	}

	private static void assertRefused(CacheConfig config) {
		try {
			config.maximumSize(1);
			fail("setter on an immutable config");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void removalListenerIsCalledByGuavaCache() throws Exception {
		// Both the instance form and the class form must produce a listener that Guava calls.
		for (CacheConfig config : new CacheConfig[] { new CacheConfig().removalListener(new RecordingListener()),
				new CacheConfig().removalListener(RecordingListener.class) }) {
			REMOVED.clear();
			Cache<String, String> cache = CacheBuilder.newBuilder().removalListener(config.<String, String>removalListener())
					.build();
			cache.put("a", "1");
			cache.put("a", "2");
			cache.invalidate("a");
			// Overwriting "a" is reported as REPLACED with the old value 1, and invalidate as
			// EXPLICIT with 2.
			assertEquals(java.util.Arrays.asList("a=1:REPLACED", "a=2:EXPLICIT"), REMOVED);
		}
	}

	@Test(expected = InstantiationException.class)
	public void listenerClassWithoutPublicConstructorIsRefused() throws Exception {
		new CacheConfig().removalListener(PrivateListener.class);
	}

	/**
	 * The private constructor makes reflective creation fail, which the test above expects as
	 * InstantiationException.
	 */
	static class PrivateListener extends RecordingListener {
		private PrivateListener() {
		}
	}
}
