/*
 * The constructor parses args once into a name-to-value map that the lookups then read.
 */
package belnorix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads command-line arguments of the form -name or -name=value (a leading -- also works).
 */
public class ArgumentParser {

	protected Map<String, String> arguments = new HashMap<>();

	public ArgumentParser(String[] args) {
		for (String a : args) {
			if (!a.startsWith("-")) {
				continue;
			}
			// All leading dashes are stripped, so "---x=1" gives x; a flag without '=' maps to
			// null, so hasArgument, not getArgument, tells whether it was given; a repeated name
			// keeps its last value.
			String s = a.replaceFirst("^-+", "");
			int p = s.indexOf('=');
			if (p == -1) {
				arguments.put(s, null);
			} else {
				arguments.put(s.substring(0, p), s.substring(p + 1));
			}
		}
	}

	public boolean hasArgument(String name) {
		return arguments.containsKey(name);
	}

	public String getArgument(String name) {
		return arguments.get(name);
	}
}
