/*
 * Creates, finds, refreshes and deletes login sessions in base__web_session. Clients identify a
 * session by the string 'id.code', which readSession splits and matches on both parts. Timestamps
 * are unix seconds, and expiry counts seconds after the last timestamp update, with -1 meaning
 * never. updateTimestamp slides that window forward, and the cleanup methods delete rows older
 * than 30 days or past timestamp+expiry. getLocalAdminSession keeps one non-expiring 'local'
 * session for user 1.
 */
package itx.dashie.db.service;

import itx.dashie.db.model.User;
import itx.dashie.db.model.WebSession;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.MapUtil;
import belnorix.util.NumberUtil;

public class WebSessionService extends ServiceBase {

	 public QueryResult<WebSession> searchSession(Map<String, Object> opts) throws SQLException {
		    QueryBuilder b = new QueryBuilder(connection);
		    b.setTable("base__web_session");
			b.addLeftJoin("base__user", "base__user.user_id = base__web_session.user_id");
			b.addSelectField("base__web_session", "web_session_id");
			b.addSelectField("base__web_session", "user_id");
			b.addSelectField("base__web_session", "expiry");
			b.addSelectField("base__web_session", "timestamp");
			b.addSelectField("base__user", "username");
		    
		    // The q option filters by a username substring, so 'ad' becomes the pattern '%ad%'.
		    if(MapUtil.hasProperty(opts, "q")) {
		    	b.addWhere("username LIKE ?", "%" + opts.get("q").toString() + "%");
		    }
		    
		    b.setRawOrderBy("timestamp desc");
		    
		    // try-with-resources closes the ResultSet once fill has read it.
		    try (ResultSet rs = b.queryResultSet()) {
			    QueryResult<WebSession> t = new QueryResult<WebSession>();
			    t.fill(WebSession.class, rs, opts);
			    return t;			    
		    }
	 }
	 
	public WebSession readSession(String code) throws SQLException, JTBException {
		if(code == null) return null;
		String[] tokens = code.split("\\.");
		// Any code without exactly one dot returns null. '15.abc' gives id 15 and code 'abc'; a
		// non-numeric first part gives a null id.
		if(tokens.length != 2) return null;
		
		Integer webSessionId = NumberUtil.tryParseInt(tokens[0]);
		String webSessionCode = tokens[1];
		
		return super.queryToObject(WebSession.class, "select * from base__web_session where web_session_id = ? and session_code = ?", webSessionId, webSessionCode);
	}

	/**
	 * Run before creation of new session to clean up expired sessions to keep
	 * maintenance
	 */
	public void cleanupSessions() throws IOException, SQLException {
		// destroy sessions older than 30 days
		int t = DateUtil.unixTimestamp() - 86400 * 30;
		// 86400 * 30 is 30 days in seconds. This delete goes by age alone, so it also removes
		// sessions whose expiry is -1.
		connection.query("delete from base__web_session where timestamp < ?", t);

		// destroy sessions that are expired
		int now = DateUtil.unixTimestamp();
		// A row with timestamp 1000 and expiry 43200 is deleted once now passes 44200; rows with
		// expiry -1 are excluded.
		connection.query("delete from base__web_session where timestamp+expiry < ? and expiry <> -1", now);
	}

	/**
	 * Runs the same two deletes as cleanupSessions().
	 */
	public void cleanupSessions(User user, Integer expiry) throws IOException, SQLException {
		// destroy sessions older than 30 days
		int t = DateUtil.unixTimestamp() - 86400 * 30;
		connection.queryList("delete from base__web_session where timestamp < ?", t);

		// destroy sessions that are expired
		int now = DateUtil.unixTimestamp();
		connection.queryList("delete from base__web_session where timestamp+expiry < ? and expiry <> -1", now);
	}

	/**
	 * Creates & registers a new session for given user
	 * 
	 * @param expiry
	 *            expiry in seconds, Pass -1 to not expire
	 */
	public WebSession createSession(User user, Integer expiry) throws IOException, SQLException {
		if (expiry == null)
			expiry = 86400 / 2; // half a day

		WebSession s = new WebSession();
		s.setUserId(user.getUserId());
		s.setExpiry(expiry);

		// The random code forms the second half of the 'id.code' string that readSession matches.
		s.setSessionCode(CryptUtil.randomHash());
		s.setTimestamp(DateUtil.unixTimestamp());
		
		connection.save("base__web_session", "web_session_id", s.getBaseStringMap());
		return s;
	}

	/**
	 * Update timestamp of the given session
	 */
	public void updateTimestamp(WebSession ws) throws IOException, SQLException {
		if (ws == null || ws.getWebSessionId() == null)
			return;
		int now = DateUtil.unixTimestamp();
		connection.query("update base__web_session set timestamp = ? where web_session_id = ?", now, ws.getWebSessionId());
	}

	public void destroySession(Integer webSessionId) throws SQLException {
		if (webSessionId == null)
			return;
		connection.query("delete from base__web_session where web_session_id = ?", webSessionId);
	}

	public void destroySession(WebSession s) throws SQLException {
		if (s == null)
			return;
		connection.queryList("delete from base__web_session where web_session_id = ?", s.getWebSessionId());
	}
	
	public void destroySessionsForUser(Integer userId) throws SQLException {
		if(userId == null) return;
		connection.queryList("delete from base__web_session where user_id = ?", userId);
	}

	/**
	 * Returns local admin session. A special non-expiring session of type
	 * 'local' for user 1
	 */
	public WebSession getLocalAdminSession() throws IOException, SQLException, JTBException {
		// Old and expired sessions are removed first. The local session has expiry -1, so only the
		// 30-day age rule can remove it.
		cleanupSessions();
		WebSession ws = queryToObject(WebSession.class, "select * from base__web_session where user_id = 1 and session_type='local'");
		
		// A found local session has its timestamp refreshed, which keeps it under the 30-day age
		// cutoff.
		if(ws != null) this.updateTimestamp(ws);

		if (ws == null) {
			ws = new WebSession();
			ws.setUserId(1);
			// Expiry -1 excludes this session from the expiry-based delete.
			ws.setExpiry(-1);

			ws.setSessionCode(CryptUtil.randomHash());
			ws.setSessionType("local");
			ws.setTimestamp(DateUtil.unixTimestamp());
			connection.save("base__web_session", "web_session_id", ws.getBaseStringMap());
		}
		
		return ws;
	}
}
