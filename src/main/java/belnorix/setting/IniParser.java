/*
 * Keeps an ini file in memory as sections of key/value pairs, both in file order. load replaces
 * everything with the file's contents; get, getInt and getBool read, set writes and marks the data
 * changed, and saveIfNew writes the whole file back only after a set. Comment and blank lines are
 * not kept, so a save drops them.
 */
package belnorix.setting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes an ini file of [section] headers and key=value lines.
 */
public class IniParser {

	protected String path;
	/**
	 * Keys above the first header go into a section with an empty name.
	 */
	protected Map<String, Map<String, String>> sections = new LinkedHashMap<>();
	protected boolean changed = false;

	public IniParser(String path) {
		this.path = path;
	}

	public void load() throws IOException {
		sections.clear();
		File f = new File(path);
		// A missing file leaves the parser empty instead of failing.
		if (!f.exists()) {
			return;
		}
		String section = "";
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				// A header "[ urls ]" becomes section "urls".
				section = line.substring(1, line.length() - 1).trim();
			} else if (line.contains("=")) {
				// The split is at the first '=', so "url=a=b" gives key url and value "a=b".
				int p = line.indexOf('=');
				sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(line.substring(0, p).trim(), line.substring(p + 1).trim());
			}
		}
	}

	public String get(String section, String key) {
		Map<String, String> m = sections.get(section);
		return m == null ? null : m.get(key);
	}

	public void set(String section, String key, Object value) {
		sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, String.valueOf(value));
		changed = true;
	}

	public Integer getInt(String section, String key, Integer defaultValue) {
		try {
			// A missing key (the null throws) and text like "12a" both return the default.
			return Integer.valueOf(get(section, key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBool(String section, String key, boolean defaultValue) {
		String v = get(section, key);
		if (v == null) {
			return defaultValue;
		}
		// Only "1" or "true" in any case count as true; "yes" gives false.
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	/**
	 * Writes the file when a value was set since it was loaded.
	 */
	public void saveIfNew() throws IOException {
		if (!changed) {
			return;
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
			b.append('[').append(s.getKey()).append("]\n");
			for (Map.Entry<String, String> e : s.getValue().entrySet()) {
				b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			b.append('\n');
		}
		// The file is replaced whole; if the write throws, changed stays true, so a later call
		// tries again.
		Files.writeString(new File(path).toPath(), b.toString(), StandardCharsets.UTF_8);
		changed = false;
	}
}
