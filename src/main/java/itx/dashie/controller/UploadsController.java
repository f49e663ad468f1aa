/*
 * Streams user-uploaded files stored under the uploads folder of the configured data directory,
 * for the /uploads/ paths the router sends here. The path after the prefix is resolved inside that
 * folder, and anything that is not an existing regular file within it raises
 * FileNotFoundException.
 */
package itx.dashie.controller;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import belnorix.util.FileUtil;
import belnorix.util.WebUtil;

public class UploadsController extends BaseController {
	
	protected DashieObjectContainer objectContainer;
	protected DashieConfig appConfig;

	
	public DashieObjectContainer getObjectContainer() {
		return objectContainer;
	}
	public void setObjectContainer(DashieObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}
	public DashieConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	public void handleRequest(WebRequest req) throws Exception {
		String uri = req.getRequest().getRequestURI();
		uri = FileUtil.normalizePath(uri);
		
		int contextPathLen = req.getContextPath().length();
		if(contextPathLen > 0) uri = uri.substring(contextPathLen);
		
		
		// Assumes the URI starts with /uploads/, nine characters, which the router's prefix match
		// provides; /uploads/a/b.png leaves a/b.png.
		uri = uri.substring(9);	// strip the leading "/uploads/"

		InputStream is = null;
		
		File fuploads = new File(appConfig.getDataDir()+"/uploads");		
		if(fuploads.exists() && fuploads.isDirectory()) {
			String struploadfile = fuploads.getAbsolutePath()+"/"+uri;
			
			File f = new File(struploadfile);
			if(f.exists() && f.isFile()) {
				String p = f.getCanonicalPath();
				// Comparing against the canonical folder plus a separator rejects names that
				// resolve outside it, such as ../x, and sibling folders like uploads2 whose path
				// merely begins the same.
				String puploads = fuploads.getCanonicalPath() + File.separator;
				if(p.indexOf(puploads) == 0) {
					// ok parent is uploads dir so it's secured
					is = new FileInputStream(f);
				}
			}
		}
		
		
		if(is == null) {
			throw new FileNotFoundException("File not found /uploads/"+uri);			
		}
		
		req.setStatus(200);
		
		
		InputStream bis = new BufferedInputStream(is);
		String contentType = WebUtil.contentTypeByFilename(uri);
		if("application/javascript".equals(contentType) || (contentType != null && contentType.startsWith("text/")))
			contentType += "; charset=UTF-8";	  
		req.getResponse().setHeader("Content-Type", contentType);
		if(contentType != null) {
			if(contentType.startsWith("image/") || 
			   contentType.startsWith("text/")) {
				  req.getResponse().setHeader("Content-Disposition", "inline");
			}	
		}
		
		
		BufferedOutputStream bos = new BufferedOutputStream(req.getResponse().getOutputStream());
		
		byte [] buf = new byte[4096];
		int len = -1;
		// The input is closed even if the copy throws; the output only after a complete copy.
		try {
			while((len = bis.read(buf, 0, 4096)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			bis.close();
		}
		bos.close();
	}

}
