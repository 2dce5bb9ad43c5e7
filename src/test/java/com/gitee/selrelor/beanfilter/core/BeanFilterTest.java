/*
 * Checks the bean-filter classes through their observable results: field white and black lists
 * with and without snake/camel equivalence, activation by class hierarchy and name regexes, regex
 * field patterns, constant value replacement, and string masking. The small User, Vip and Other
 * hierarchy supplies matching, subclass and unrelated cases.
 */
package com.gitee.selrelor.beanfilter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

import org.junit.Test;

public class BeanFilterTest {
	/**
	 * User implements Serializable so that name patterns can match Vip through an inherited
	 * interface. Other is unrelated to both.
	 */
	static class User implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	static class Vip extends User {
		private static final long serialVersionUID = 1L;
	}

	static class Other {
	}

	@Test
	public void fieldFilterKeepsListedFields() {
		// The null entry must be tolerated in the name list.
		String[] names = { "userName", null, "age" };
		BaseFieldFilter white = new BaseFieldFilter(User.class, true, true, names, null, null, true);
		// With autoCase, "user_name" is accepted as "userName", and Vip counts as a User. The
		// filter is inactive for Other, so every field of Other passes.
		assertTrue(white.permit(Vip.class, "user_name"));
		assertTrue(white.permit(User.class, "age"));
		assertFalse(white.permit(User.class, "password"));
		assertTrue(white.permit(Other.class, "password"));
		// Without autoCase, only the exact "user_name" is blocked, and "userName" passes.
		BaseFieldFilter black = new BaseFieldFilter(User.class, false, false, new String[] { "user_name" }, null, null, true);
		assertFalse(black.permit(User.class, "user_name"));
		assertTrue(black.permit(User.class, "userName"));
		assertTrue(black.permit(User.class, "age"));
		// Activation is limited to Vip, so User passes every field while Vip has the whitelist
		// applied.
		BaseFieldFilter inactive = new BaseFieldFilter(User.class, false, true, names, new Class<?>[] { Vip.class }, null, true);
		assertTrue(inactive.permit(User.class, "password"));
		assertFalse(inactive.permit(Vip.class, "password"));
	}

	@Test
	public void activationCombinesClassesAndNamePatterns() {
		BaseFieldFilter filter = new BaseFieldFilter(User.class, false, true, null, null, null, true);
		assertTrue(new ActivationConditions(null, null, false).isActive(filter, Vip.class));
		assertFalse(new ActivationConditions(null, null, false).isActive(filter, Other.class));
		assertFalse(new ActivationConditions(null, null, true).isActive(filter, null));
		Class<?>[] vip = { Vip.class };
		assertFalse(new ActivationConditions(vip, null, true).isActive(filter, User.class));
		assertTrue(new ActivationConditions(vip, null, false).isActive(filter, User.class));
		assertTrue(new ActivationConditions(new Class<?>[] { Other.class }, null, false).isActive(filter, Other.class));
		// One entry carries two comma-separated regexes. Vip matches the second through
		// Serializable, and with and=true it also needs to be a Vip.
		String[] names = { "nothing\\.Here, java\\.io\\.Serial.*" };
		assertTrue(new ActivationConditions(vip, names, true).isActive(filter, Vip.class));
		// "java.io" must match a whole type name; no supertype of Vip has that name, so the AND
		// fails.
		assertFalse(new ActivationConditions(vip, new String[] { "java.io" }, true).isActive(filter, Vip.class));
		assertTrue(new ActivationConditions(null, new String[] { "java.lang.String" }, false).isActive(filter, String.class));
		assertFalse(new ActivationConditions(null, new String[] { "String" }, false).isActive(filter, String.class));
	}

	@Test
	public void fieldNamePatternsJoinTheLists() {
		// "pass.*" acts as a regex, and autoCase maps "secret_key" to "secretKey". "tokens" passes
		// because "token" must match in full.
		SimpleFieldFilter black = new SimpleFieldFilter(User.class, true, false, new String[] { "pass.*" }, null, null, null,
				true, new String[] { "secretKey,token" }, null);
		assertFalse(black.permit(User.class, "password"));
		assertFalse(black.permit(User.class, "secret_key"));
		assertFalse(black.permit(User.class, "token"));
		assertTrue(black.permit(User.class, "tokens"));
		SimpleFieldFilter white = new SimpleFieldFilter(User.class, false, true, null, null, null, null, true, null,
				new String[] { "a.e" });
		assertTrue(white.permit(User.class, "age"));
		assertFalse(white.permit(User.class, "name"));
	}

	@Test
	public void constantsReplaceNamedFields() {
		// The constant "18" is converted to the Integer 18 before it replaces the value.
		assertEquals(18, new SimpleValueFilter(User.class, false, "age", "18", Integer.class).process(User.class, "age", 30));
		SimpleValueFilter filter = new SimpleValueFilter(User.class, true).withConstant("pass_word", null).withConstant("age", 1);
		assertNull(filter.process(Vip.class, "pass_word", "secret"));
		// With autoCase, the "pass_word" constant also replaces "passWord", and a null constant
		// replaces the value with null.
		assertNull(filter.process(Vip.class, "passWord", "secret"));
		assertEquals(1, filter.process(User.class, "age", 30));
		assertEquals("Tom", filter.process(User.class, "name", "Tom"));
		assertEquals(30, filter.process(Other.class, "age", 30));
		// After withConstants, age is no longer replaced, so the new map takes the place of the
		// earlier constants.
		filter.withConstants(ImmutableMap.of("name", "x"));
		assertEquals(30, filter.process(User.class, "age", 30));
		assertEquals("x", filter.process(User.class, "name", "Tom"));
		SimpleValueFilter map = new SimpleValueFilter(User.class, false, ImmutableMap.of("age", 2));
		assertEquals(2, map.process(User.class, "age", 30));
		// Without a target type the constant stays the String "3", and only Vip is affected.
		SimpleValueFilter vipOnly = new SimpleValueFilter(User.class, false, "age", "3", null, new Class<?>[] { Vip.class },
				null, true);
		assertEquals("3", vipOnly.process(Vip.class, "age", 30));
		assertEquals(30, vipOnly.process(User.class, "age", 30));
		SimpleValueFilter hidden = new SimpleValueFilter(User.class, false, "password", null, null, null, null, true);
		assertNull(hidden.process(User.class, "password", "secret"));
	}

	@Test
	public void stringsAreCovered() {
		StringCoverFilter phone = new StringCoverFilter(User.class, false, "phone", '*', 3, -4, false, null, null, true);
		// The assertions show the first three and last four characters kept and the middle masked.
		// A null value becomes "*", and a non-String value is returned unchanged.
		assertEquals("138****5678", phone.process(User.class, "phone", "13812345678"));
		assertEquals("13812345678", phone.process(User.class, "mobile", "13812345678"));
		assertEquals("13812345678", phone.process(Other.class, "phone", "13812345678"));
		assertEquals("*", phone.process(User.class, "phone", null));
		assertEquals(42, phone.process(User.class, "phone", 42));
		StringCoverFilter split = new StringCoverFilter(User.class, false, "code", '*', null, null, true);
		// The '-' survives while the letters are masked.
		assertEquals("**-**", split.process(User.class, "code", "ab-cd"));
		StringCoverFilter fixed = new StringCoverFilter(User.class, false, "code", '#', 6, null, null, true);
		// The output length is 6 whatever the input length.
		assertEquals("######", fixed.process(User.class, "code", "ab"));
		StringCoverFilter words = new StringCoverFilter(User.class, false, "pho.*,name", "ab", 0, 0, false, null, null, true);
		// The cover string "ab" repeats to the input length: "Alice" gives "ababa" and "138" gives
		// "aba". "address" matches neither "pho.*" nor "name".
		assertEquals("ababa", words.process(User.class, "name", "Alice"));
		assertEquals("aba", words.process(User.class, "phone", "138"));
		assertEquals("Main St", words.process(User.class, "address", "Main St"));
	}
}
