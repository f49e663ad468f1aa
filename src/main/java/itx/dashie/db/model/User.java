/*
 * Holds a user account as keyed values in a BaseStringMap plus a separately held list of
 * permissions. Passwords are either stored as given or hashed with a fresh random salt, and
 * checkPassword accepts both the salted form and an older MD5 form. Edited and created dates are
 * turned into strings before being stored, and activated is stored as 1 or 0.
 */
package itx.dashie.db.model;

import java.util.Date;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.StringUtil;

public class User implements BaseStringMapObject {

	protected BaseStringMap bsm;
	/**
	 * Not part of the map; stays null until setPermissions is called.
	 */
	protected List<UserPermission> permissions;
	
	public boolean passwordSet = false;
	
	public User() {
		bsm = new BaseStringMap();
	}
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	
	public List<UserPermission> getPermissions() {
		return permissions;
		
	}
	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}
	
	
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	
	public String getUsername() {
		return bsm.getProperty("username");
	}

	public void setUsername(String username) {
		bsm.setProperty("username", username);
	}

	
	public String getUserType() {
		return bsm.getProperty("user_type");
	}

	public void setUserType(String userType) {
		bsm.setProperty("user_type", userType);
	}

	
	public String getEmail() {
		return bsm.getProperty("email");
	}

	public void setEmail(String email) {
		bsm.setProperty("email", email);
	}

	
	public String getPassword() {
		return bsm.getProperty("password");
	}

	/**
	 * Stores the text unchanged; use setPasswordHashed to store a salted hash instead.
	 */
	public void setPassword(String password) {
		bsm.setProperty("password", password);
	}
	
	public void setPasswordHashed(String password) {
		// A new salt each call means the same password yields a different stored string each time;
		// checkPassword recovers the salt from the stored value.
		String hashedpw = CryptUtil.passwordHash(password, CryptUtil.randomHash());
		bsm.setProperty("password", hashedpw);
	}

	
	public String getFirstname() {
		return bsm.getProperty("firstname");
	}

	public void setFirstname(String firstname) {
		bsm.setProperty("firstname", firstname);
	}

	
	public String getLastname() {
		return bsm.getProperty("lastname");
	}

	public void setLastname(String lastname) {
		bsm.setProperty("lastname", lastname);
	}

	
	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date edited) {
		// Converted to text before storing, unlike Note and Page, which put the Date into the map
		// directly.
		bsm.setProperty("edited", DateUtil.datetime2string(edited));
	}

	
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date created) {
		bsm.setProperty("created", DateUtil.datetime2string(created));
	}

	
	public Boolean isActivated() {
		return bsm.getPropertyBool("activated");
	}

	public void setActivated(Boolean activated) {
		// A null argument throws NullPointerException when the ternary unboxes it.
		bsm.setProperty("activated", activated ? 1 : 0);
	}
	
	public boolean checkPassword(String pw) {
		// With no input or no stored password the check fails outright instead of hashing.
		if (pw == null || getPassword() == null) {
			return false;
		}
		// A salted hash is checked with its own salt; an MD5 hash stored earlier still counts.
		String[] stored = getPassword().split("\\$");
		// The salt is the middle of exactly three $-separated parts: a stored x$s$y is rehashed
		// with salt s and must equal the whole stored string; any other shape moves on to the MD5
		// comparison.
		if (stored.length == 3 && CryptUtil.passwordHash(pw, stored[1]).equals(getPassword())) {
			return true;
		}
		
		String md = StringUtil.md5(pw);
		if (md.equals(getPassword())) {
			return true;
		}
		return false;
	}

}
