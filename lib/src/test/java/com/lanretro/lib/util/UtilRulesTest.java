/*
 * Pins the rules of the util helpers. Maps nests "$"-joined keys and treats null values in set
 * ways, and Files.readJson reads lenient JSON as Integer where a number fits, else Long.
 * TimeUtils.decodeTime turns ISO-8601 text into epoch milliseconds, Strings.format leaves each
 * placeholder's text to a callback, and FlexMap throws BadValueException for a setting that cannot
 * be read as asked.
 */
package com.lanretro.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.SimpleSettings;

import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {

	@Test
	void unflattenNestsAndMergesSiblings() {
		// Each "$" opens a nested level. So actor$user$name becomes actor → user → name, and "[0]"
		// makes state_ids a one-item list.
		Map<String, Object> flat = Maps.b().p("actor$file", Maps.b().p("name", "a.exe")).p("actor$pid", 4)
				.p("actor$user$name", "bob").p("policy$state_ids[0]", 4).p("file", Map.of("k", "v")).p("plain", null);
		Map<String, Object> nested = Maps.unflatten(flat);
		assertEquals(Map.of("file", Map.of("name", "a.exe"), "pid", 4, "user", Map.of("name", "bob")), nested.get("actor"));
		assertEquals(Map.of("state_ids", List.of(4)), nested.get("policy"));
		// A plain "file" key stays at the top level, apart from the nested actor.file.
		assertEquals(Map.of("k", "v"), nested.get("file"));
		assertNull(nested.get("plain"));
		// Putting a new key must not throw, so the result is a mutable map.
		nested.put("more", 1);
	}

	@Test
	void putAndOptionalPutSkipNullButPlainPutKeepsIt() {
		Map<String, Object> map = new HashMap<>();
		Maps.put(map, "a", null);
		assertFalse(map.containsKey("a"));
		// o skips a null value while p keeps it, which gives a size of 1.
		Maps.FMap<String, Object> fmap = Maps.b().o("a", null).p("b", null);
		assertEquals(1, fmap.size());
		assertNull(Maps.getIn(Map.of("a", Map.of()), "a", "b", "c"));
		// A key that starts with a dot is found whole, and "a.b" walks into nested maps.
		assertEquals(".x", Maps.getNestedLenient(Map.of(".name", ".x"), ".name"));
		assertEquals(3, Maps.getNestedLenient(Map.of("a", Map.of("b", 3)), "a.b"));
	}

	@Test
	void readJsonIsLenientAndGivesIntegers(@TempDir Path dir) throws Exception {
		Path file = dir.resolve(".metadata");
		java.nio.file.Files.writeString(file, "{name: 'x', n: 7, big: 17650000000}");
		Map<String, Object> map = Files.readJson(file);
		assertEquals("x", map.get("name"));
		assertEquals(Integer.valueOf(7), map.get("n"));
		// 17650000000 exceeds the int range, so it comes back as a Long.
		assertEquals(Long.valueOf(17650000000L), map.get("big"));
		java.nio.file.Files.writeString(file, " ");
		// Blank text gives null, while malformed text throws.
		assertNull(Files.readJson(file));
		java.nio.file.Files.writeString(file, "{oops");
		assertThrows(IllegalArgumentException.class, () -> Files.readJson(file));
	}

	@Test
	void decodeTimeGivesEpochMillis() {
		assertEquals(1615007167890L, TimeUtils.decodeTime("2021-03-06T05:06:07.890Z"));
		// 05:06 at +05:30 is 2021-03-05T23:36Z, which is 1614988800 − 1440 s, or 1614987360000 ms.
		assertEquals(1614987360000L, TimeUtils.decodeTime("2021-03-06T05:06+05:30"));
		assertEquals(42, TimeUtils.decodeTime(42));
		// A space in place of the "T" is rejected.
		assertThrows(DateTimeParseException.class, () -> TimeUtils.decodeTime("2021-03-06 05:06:07"));
	}

	@Test
	void formatFillsPlaceholdersThroughCallback() {
		String text = Strings.format("--home=${HOME} ${NOPE}", Map.of("HOME", "/h"),
				(name, value) -> value != null ? value.toString() : String.format("${%s}", name));
		assertEquals("--home=/h ${NOPE}", text);
	}

	@Test
	void flexMapRefusesBadValues() {
		// "0" is not positive, "yes" is not a boolean, and "" is empty, so each read below throws.
		FlexMap flex = FlexMap.over(new SimpleSettings(Map.of("n", "0", "t", "yes", "e", "", "m", "12")));
		assertEquals(12, flex.getPositiveInteger("m", 1));
		assertEquals(5, flex.getPositiveInteger("absent", 5));
		assertThrows(BadValueException.class, () -> flex.getPositiveInteger("n", 1));
		assertThrows(BadValueException.class, () -> flex.getBoolean("t", true));
		assertThrows(BadValueException.class, () -> flex.getRequiredStringNonEmpty("e"));
	}
}
