/*
 * Opens a resource by trying, in order, a file under the working directory, the classpath path,
 * and then the classpath path under /src; it returns null when all three miss.
 */
package itx.dashie.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import belnorix.model.ResourceLoader;

public class MyResourceLoader implements ResourceLoader {

	public MyResourceLoader() {
	}

	@Override
	public InputStream getResource(String path) {
		if (path.startsWith("/")) {
			// For example /web/a.html is read from ./web/a.html; paths without a leading slash
			// skip this step.
			File file = new File("." + path);
			if (file.exists() && file.isFile()) {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

		}

		InputStream is = MyResourceLoader.class.getResourceAsStream(path);
		if (is == null) {
			if (path.startsWith("/")) {
				is = MyResourceLoader.class.getResourceAsStream("/src" + path);
			} else {
				is = MyResourceLoader.class.getResourceAsStream("/src/" + path);
			}

		}
		return is;
	}

}
