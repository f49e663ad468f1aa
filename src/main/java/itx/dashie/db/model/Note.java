/*
 * Holds a note as named values inside one BaseStringMap, so each getter and setter reads or writes
 * a single key of that map and the class keeps no fields of its own besides the map. Replacing the
 * map through setBaseStringMap swaps every value at once. The ref_object and ref_id pair are
 * stored as an independent string and integer, with nothing here checking that they agree.
 */
package itx.dashie.db.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Note implements BaseStringMapObject {

	/**
	 * The only state; a new Note starts with an empty map, so every property is unset until a
	 * setter or setBaseStringMap fills it.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public Integer getNoteId() {
		return bsm.getPropertyInt("note_id");
	}
	public void setNoteId(Integer noteId) {
		bsm.setProperty("note_id", noteId);
	}
	public String getRefObject() {
		return bsm.getProperty("ref_object");
	}
	public void setRefObject(String refObject) {
		bsm.setProperty("ref_object", refObject);
	}
	public Integer getRefId() {
		return bsm.getPropertyInt("ref_id");
	}
	public void setRefId(Integer refId) {
		bsm.setProperty("ref_id", refId);
	}
	public String getShortNote() {
		return bsm.getProperty("short_note");
	}
	public void setShortNote(String shortNote) {
		bsm.setProperty("short_note", shortNote);
	}
	public String getLongNote() {
		return bsm.getProperty("long_note");
	}
	public void setLongNote(String longNote) {
		bsm.setProperty("long_note", longNote);
	}
	public Boolean getImportant() {
		return bsm.getPropertyBool("important");
	}
	public void setImportant(Boolean important) {
		// Stored as 1 or 0 rather than as a Boolean; a null argument throws NullPointerException
		// when the ternary unboxes it.
		bsm.setProperty("important", important ? 1 : 0);
	}
	public Integer getSort() {
		return bsm.getPropertyInt("sort");
	}
	public void setSort(Integer sort) {
		bsm.setProperty("sort", sort);
	}
	public Date getEdited() {
		// Read back through the map's date-time accessor, while the setter hands the Date object
		// straight to the map.
		return bsm.getPropertyDateTime("edited");
	}
	public void setEdited(Date edited) {
		bsm.setProperty("edited", edited);
	}
	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}
	public void setCreated(Date created) {
		bsm.setProperty("created", created);
	}
	
}
