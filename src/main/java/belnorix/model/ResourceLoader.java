/*
 * Source of resource streams, each looked up by a path string.
 */
package belnorix.model;

import java.io.InputStream;

public interface ResourceLoader {
	InputStream getResource(String path);
}
