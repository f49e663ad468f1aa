/*
 * Holds the application's configuration from two sources: a settings.ini file in the data
 * directory for server options, and the base__setting database table for settings read and written
 * through the inherited connection. The constructor loads the ini file and seeds it with defaults.
 * init must be called once the connection is ready, to create tables and seed default rows.
 * getLocalResourceAsInput and resourceExists look up resource paths in the servlet root, the file
 * system and the classpath, in a fixed order.
 */
package itx.dashie.conf;

import itx.dashie.container.DashieObjectContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;

import belnorix.app.DbAppConfig;
import belnorix.db.model.DatabaseModel;
import belnorix.exception.FileException;
import belnorix.model.BaseStringMap;
import belnorix.setting.IniParser;
import belnorix.util.CryptUtil;
import belnorix.util.NumberUtil;
import belnorix.util.StringUtil;

public class DashieConfig extends DbAppConfig {

	/**
	 * Set through setServletRoot; while it is null, getLocalResourceAsInput skips the
	 * WEB-INF/classes lookup.
	 */
	protected String servletRoot = null;
	protected IniParser iniParser;

	/**
	 * Missing serverPort, localOnly and desktopMode keys get default values, and saveIfNew writes
	 * them out. Any exception is printed; it is rethrown only when the IniParser could not be
	 * created, as without a data dir there are no settings.
	 */
	public DashieConfig() {
		try {
			iniParser = new IniParser(DashieObjectContainer.getInstance().getDataDir()+"/settings.ini");
			iniParser.load();
			
			if(iniParser.get("main", "serverPort") == null) {
				iniParser.set("main", "serverPort", 49367);
			}
			
			if(iniParser.get("main", "localOnly") == null) {
				iniParser.set("main", "localOnly", 1);
			}
			
			if(iniParser.get("main", "desktopMode") == null) {
				iniParser.set("main", "desktopMode", 1);
			}
			iniParser.saveIfNew();
		}
		catch(Exception e) {
			e.printStackTrace();
			if(iniParser == null) throw new IllegalStateException(e);
		}
	}

	@Override
	public String getAppName() {
		return DashieObjectContainer.getInstance().getProperty("publicAppName");
	}

	@Override
	public Integer getAppVersion() {
		return DashieObjectContainer.getInstance().getPropertyInt("internalVersion");
	}

	public IniParser getIniParser() {
		return this.iniParser;
	}

	/**
	 * Fixed at 15; no setting overrides it.
	 */
	public Integer getLimit() {
		return 15;
	}

	// Settings
	public Integer getSettingInt(String settingCode) throws SQLException {
		String s = getSetting(settingCode);
		return NumberUtil.tryParseInt(s);
	}

	/**
	 * The default is used only when getSettingInt yields null, so a stored 0 comes back as 0.
	 */
	public Integer getSettingInt(String settingCode, Integer defaultValue) throws SQLException {
		Integer i = getSettingInt(settingCode);
		if(i != null) {
			return i;
		}
		return defaultValue;
	}

	/**
	 * Looks up text_value by setting_code; returns null when no row matches.
	 */
	public String getSetting(String settingCode) throws SQLException {
		return this.connection.queryValue("select text_value from base__setting where setting_code = ?", String.class, settingCode);
	}

	public String getSetting(String settingCode, String defaultValue) throws SQLException {
		String s = this.connection.queryValue("select text_value from base__setting where setting_code = ?", String.class, settingCode);
		if(s == null) {
			s = defaultValue;
		}
		return s;
	}

	public void setSetting(String settingCode, Integer val) throws SQLException, IOException {
		setSetting(settingCode, val == null ? null : val.toString());
	}

	/**
	 * Upsert by setting_code: when a row already exists, its setting_id goes into the record given
	 * to save; otherwise the record carries only the code and the value. The Integer overload
	 * above passes its value here as a string.
	 */
	public void setSetting(String settingCode, String val) throws SQLException, IOException {
		Integer settingId = this.connection.queryValue("select setting_id from base__setting where setting_code = ?", Integer.class, settingCode);
		BaseStringMap bsm = new BaseStringMap();
		if(settingId != null) {
			bsm.setProperty("setting_id", settingId);
		}
		bsm.setProperty("setting_code", settingCode);
		bsm.setProperty("text_value", val);
		this.connection.save("base__setting", "setting_id", bsm);
	}

	public String getServletRoot() {
		return this.servletRoot;
	}

	public void setServletRoot(String servletRoot) {
		this.servletRoot = servletRoot;
	}

	/**
	 * Returns null when getResourceAsInput finds nothing; otherwise the stream is closed after it
	 * has been read into a string.
	 */
	public String getResourceAsString(String p) throws IOException {
		InputStream is = getResourceAsInput(p);
		if(is == null) {
			return null;
		}
		String r = StringUtil.inputStream2String(is);
		is.close();
		return r;
	}

	/**
	 * Tries each location in turn and returns the first stream found, or null when none matches.
	 */
	public InputStream getLocalResourceAsInput(String p) {
		// With a servlet root, a src/main/resources/ path maps into the deployed classes folder:
		// src/main/resources/x.sql becomes servletRoot + /WEB-INF/classes/x.sql. The file is used
		// only if its absolute path still starts with servletRoot.
		if(this.servletRoot != null && p.startsWith("src/main/resources")) {
			String p2 = p.replace("src/main/resources/", "/WEB-INF/classes/");
			File f2 = new File(this.servletRoot + p2);
			if(f2.exists() && f2.getAbsolutePath().startsWith(this.servletRoot)) {
				try {
					return new FileInputStream(f2);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Next, p is tried as a file-system path.
		File f = new File(p);
		if(f.exists() && f.isFile()) {
			try {
				return new FileInputStream(f);
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Then the classpath, first with p as given and then with a /src prefix.
		InputStream is = DashieConfig.class.getResourceAsStream(p);
		if(is == null) {
			if(p.startsWith("/")) {
				is = DashieConfig.class.getResourceAsStream("/src" + p);
			}
			else {
				is = DashieConfig.class.getResourceAsStream("/src/" + p);
			}
		}

		// Dropping the 8 characters of src/main turns src/main/resources/x into /resources/x.
		if(is == null && p.startsWith("src/main")) {
			is = DashieConfig.class.getResourceAsStream(p.substring(8));
		}


		if(is == null) {
			// Last, /static/ paths are looked up under /resources.
			if(p.startsWith("/static/")) {
				is = DashieConfig.class.getResourceAsStream("/resources" + p);
			}
		}

		return is;
	}

	/**
	 * True when p exists as a file or on the classpath. On a classpath miss, a path not already
	 * under /src is retried with that prefix, so /a.txt becomes /src/a.txt. The retried path
	 * starts with /src, so the recursion stops after one level.
	 */
	public static Boolean resourceExists(String p) {
		URL u = DashieConfig.class.getResource(p);
		
		File f = new File(p);
		if(f.exists()) {
			return true;
		}
		
		if(u == null) {
			if(!p.startsWith("/src")) {
				if(p.startsWith("/")) {
					return resourceExists("/src" + p);
				}
				else {
					return resourceExists("/src/" + p);
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Needs the connection to be ready. Creates the tables and applies the dashie database model,
	 * then seeds a default admin context, a Home menu entry and an admin user (admin123, stored
	 * hashed), each only when its table is empty, so repeated calls add no duplicates.
	 */
	public void init() throws Exception {
		initTables();

		DatabaseModel dmBase = DashieObjectContainer.getInstance().getDmDashie();
		this.connection.initModel(dmBase);
		Integer c = this.connection.queryValue("select count(*) from ds__admin_context", Integer.class);
		if(c == 0) {
			this.connection.insertQuery("insert into ds__admin_context (description, default_selected, active, edited, created) values (?, ?, ?, ?, ?)", "Default Context", true, true, new Date(), new Date());
		}

		c = this.connection.queryValue("select count(*) from base__menu", Integer.class);
		if(c == 0) {
			this.connection.insertQuery("insert into base__menu (menu_id, menu_name, link_type, url, active, sort) values (1, 'Home', 'url', '/', 1, 0)");
		}

		Integer cnt = this.connection.queryValue("select count(*) from base__user", Integer.class);
		if(cnt == 0) {
			BaseStringMap bsm = new BaseStringMap();
			bsm.setProperty("username", "admin");
			bsm.setProperty("password", CryptUtil.passwordHash("admin123", CryptUtil.randomHash()));
			this.connection.insertRecord("base__user", bsm);
		}
		// An admin seeded in plain text by an earlier version gets the same password hashed; the
		// slow hash is only made when there is such a row.
		c = this.connection.queryValue("select count(*) from base__user where password = ?", Integer.class, "admin123");
		if(c > 0) {
			this.connection.query("update base__user set password = ? where password = ?", CryptUtil.passwordHash("admin123", CryptUtil.randomHash()), "admin123");
		}
	}

	/**
	 * Falls back to 49367 when the key is absent, the same value the constructor seeds.
	 */
	public Integer getServerPort() {
		return this.iniParser.getInt("main", "serverPort", 49367);
	}

	public boolean isLocalOnly() {
		return this.iniParser.getBool("main", "localOnly", true);
	}

	public boolean isDev() {
		return this.iniParser.getBool("main", "dev", false);
	}

	/**
	 * settings.ini [urls] holds the outside servers' base urls: licenseServer, moneybirdApi,
	 * exactOnlineApi.
	 */
	@Override
	public String getServerUrl(String key, String defaultUrl) {
		String u = this.iniParser.get("urls", key);
		return StringUtil.isEmpty(u) ? defaultUrl : u.trim();
	}

	/**
	 * Only the exact string 0 turns desktop mode off; a missing key or any other value leaves it
	 * on.
	 */
	public boolean isDesktopMode() {
		if("0".equals(this.iniParser.get("main", "desktopMode"))) {
			return false;
		}
		return true;
	}

	public void setCompanyName(String n) throws SQLException, IOException {
		setSetting("companyName", n);
	}

	public String getCompanyName() throws SQLException {
		return getSetting("companyName");
	}

	public void setFrontPageNo(Integer no) throws SQLException, IOException {
		setSetting("frontPageNo", no);
	}

	/**
	 * With a null default, returns null whenever getSettingInt yields null.
	 */
	public Integer getFrontPageNo() throws SQLException {
		return getSettingInt("frontPageNo", null);
	}

	public String getDataDir() throws FileException {
		return DashieObjectContainer.getInstance().getDataDir();
	}

	/**
	 * Each graph colour falls back to its hex default when base__setting has no row for it.
	 */
	public String getGraphColor1() throws SQLException {
		return getSetting("graphColor1", "#0057ae");
	}

	public String getGraphColor2() throws SQLException {
		return getSetting("graphColor2", "#00ae4f");
	}

	public String getGraphColor3() throws SQLException {
		return getSetting("graphColor3", "#e7fa0b");
	}

	public String getGraphColor4() throws SQLException {
		return getSetting("graphColor4", "#fa0b0b");
	}

	public String getGraphColor5() throws SQLException {
		return getSetting("graphColor5", "#fa0bcc");
	}

	public String getGraphColor6() throws SQLException {
		return getSetting("graphColor6", "#2accb2");
	}

	public String getGraphColor7() throws SQLException {
		return getSetting("graphColor7", "#cc7c2a");
	}

	public String getGraphColor8() throws SQLException {
		return getSetting("graphColor8", "#b32acc");
	}
}
