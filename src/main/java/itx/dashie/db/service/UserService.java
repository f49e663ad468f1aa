/*
 * Manages base__user rows and their base__user_permission rows. Reading a user by name first
 * resolves the id, then loads the user together with its permissions. deleteUser reloads the user
 * the same way before removing the permission rows and then the user row. searchUsers selects a
 * fixed set of listing columns, with an optional exact username filter.
 */
package itx.dashie.db.service;

import itx.dashie.conf.DashieConfig;
import itx.dashie.db.model.User;
import itx.dashie.db.model.UserPermission;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class UserService extends ServiceBase {
	protected DashieConfig appConfig;
	
	public DashieConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(DashieConfig appConfig) {
		this.appConfig = appConfig;
	}	
	
	public void saveUser(User u) throws IOException, SQLException {
		connection.save("base__user", "user_id", u);
	}
	
	public User readUser(String username) throws SQLException, JTBException {
		Integer i = connection.queryValue("select user_id from base__user where username = ?", Integer.class, username);
		// An unknown username returns null rather than throwing.
		if(i == null) return null;
		
		return readUser(i);
	}
	
	public User readUser(Integer userId) throws SQLException, JTBException {
		User u = queryToObject(User.class, "select * from base__user where user_id = ?", userId);
		if(u == null) return null;
		
		List<UserPermission> permissions = queryToList(UserPermission.class, "select * from base__user_permission where user_id = ?", userId);
		u.setPermissions(permissions);
		
		return u;
	}
	
	/**
	 * Checks if given user has admin privileges
	 * 
	 * If user has no type admin but is user_id = 1 still returns true Otherwise
	 * returns false
	 */
	public boolean isAdmin(Integer userId) throws SQLException {
		if(userId == null) return false;
		
			BaseStringMap rec = connection.queryBsm("select * from base__user where user_id = ?", userId);
			if (rec == null)
				return false;

			// Any one of three independent checks grants admin: user_type 'admin', username
			// 'admin', or user_id equal to '1' compared as text.
			if ("admin".equals(rec.getProperty("user_type")))
				return true;
			if ("admin".equals(rec.getProperty("username")))
				return true; // also accept the username admin
			if ("1".equals(rec.getProperty("user_id")))
				return true;

			return false;
	}
	
	public void deleteUser(User u) throws SQLException, JTBException {
		u = this.readUser(u.getUserId()); // be sure user is full object!
		
		// Reloading above ensures the id checked here comes from the stored row; in desktop mode
		// user 1 cannot be deleted.
		if(appConfig.isDesktopMode() && u.getUserId() == 1) throw new InvalidStateException("Unable to delete admin in destkop mode");
		
		// Permission rows are deleted first, before the user row they refer to.
		connection.query("delete from base__user_permission where user_id = ?", u.getUserId());
		connection.query("delete from base__user where user_id = ?", u.getUserId());
	}

	public QueryResult<User> searchUsers(Map<String, Object> opts) throws SQLException {
		
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("base__user");
		// Only these columns are selected, so other User fields stay unset in the search results.
		b.addSelectField("user_id");
		b.addSelectField("username");
		b.addSelectField("email");
		b.addSelectField("firstname");
		b.addSelectField("lastname");
		b.addSelectField("user_type");
		b.addSelectField("activated");
		b.addSelectField("edited");
		b.addSelectField("created");
		
		if(opts != null) {
			if(opts.containsKey("username")) {
				b.addWhere("username = ?", opts.get("username").toString());
			}
		}
	
	    try (ResultSet rs = b.queryResultSet()) {
		    QueryResult<User> t = new QueryResult<User>();
		    t.fill(User.class, rs, opts);
		    
		    return t;		
	    }
	}
}
