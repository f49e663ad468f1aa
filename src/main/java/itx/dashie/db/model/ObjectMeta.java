/*
 * Stores one named value attached to an object as keyed entries in a BaseStringMap: an object name
 * and key, an object id and a free-form string value. Every accessor goes through the shared map,
 * so values set before or after setBaseStringMap live in whichever map is current.
 */
package itx.dashie.db.model;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class ObjectMeta implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	
	/**
	 * Does nothing; the field initializer has already created the empty map.
	 */
	public ObjectMeta() {
		
	}
	
	public Integer getObjectMetaId() {
		return bsm.getPropertyInt("object_meta_id");
	}

	public void setObjectMetaId(Integer id) {
		bsm.setProperty("object_meta_id", id);
	}

	
	public String getObjectName() {
		return bsm.getProperty("object_name");
	}

	public void setObjectName(String objectName) {
		bsm.setProperty("object_name", objectName);
	}

	
	public String getObjectKey() {
		return bsm.getProperty("object_key");
	}

	public void setObjectKey(String objectKey) {
		bsm.setProperty("object_key", objectKey);
	}


	/**
	 * object_id is separate from object_meta_id: the first refers to the object the value belongs
	 * to, the second identifies this entry.
	 */
	public Integer getObjectId() {
		return bsm.getPropertyInt("object_id");
	}

	public void setObjectId(Integer id) {
		bsm.setProperty("object_id", id);
	}

	
	public String getObjectValue() {
		return bsm.getProperty("object_value");
	}

	public void setObjectValue(String objectValue) {
		bsm.setProperty("object_value", objectValue);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
}
