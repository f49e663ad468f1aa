/*
 * Links a user id to one permission, given by a type string and a code string, with each value
 * held under its own key in a BaseStringMap. All accessors share that map, so setBaseStringMap
 * replaces the whole record at once.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class UserPermission implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	
	public Integer getUserPermissionId() {
		return bsm.getPropertyInt("user_permission_id");
	}

	public void setUserPermissionId(Integer id) {
		bsm.setProperty("user_permission_id", id);
	}

	
	/**
	 * Refers to a user by id; nothing here loads or checks that user.
	 */
	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	
	public String getPermissionType() {
		return bsm.getProperty("permission_type");
	}

	public void setPermissionType(String permissionType) {
		bsm.setProperty("permission_type", permissionType);
	}

	
	/**
	 * The code is stored apart from the type, and neither is validated here.
	 */
	public String getPermissionCode() {
		return bsm.getProperty("permission_code");
	}

	public void setPermissionCode(String permissionCode) {
		bsm.setProperty("permission_code", permissionCode);
	}
	
	
}
