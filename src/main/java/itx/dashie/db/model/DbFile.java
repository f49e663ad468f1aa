/*
 * Describes a stored file record as BaseStringMap properties: path, original filename, reference
 * description, note, revision number and size. Unlike the other fields, the edited and created
 * dates have no setters here, so they can only arrive through the property map passed to
 * setBaseStringMap.
 */
package itx.dashie.db.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class DbFile implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }

    public Integer getDbFileId() {
        return bsm.getPropertyInt("db_file_id");
    }
    public void setDbFileId(Integer id) {
        bsm.setProperty("db_file_id", id);
    }

    public String getPath() {
        return bsm.getProperty("path");
    }
    public void setPath(String p) {
        bsm.setProperty("path", p);
    }

    public String getOriginalFilename() {
        return bsm.getProperty("original_filename");
    }
    public void setOriginalFilename(String p) {
        bsm.setProperty("original_filename", p);
    }

    public String getRefDescription() {
        return bsm.getProperty("ref_description");
    }
    public void setRefDescription(String p) {
        bsm.setProperty("ref_description", p);
    }

    public String getNote() {
        return bsm.getProperty("note");
    }
    public void setNote(String p) {
        bsm.setProperty("note", p);
    }

    /**
     * "rev" and "size" are both stored and read as Integer values, and nothing in this class
     * checks their range.
     */
    public Integer getRev() {
        return bsm.getPropertyInt("rev");
    }
    public void setRev(Integer r) {
        bsm.setProperty("rev", r);
    }

    public Integer getSize() {
        return bsm.getPropertyInt("size");
    }
    public void setSize(Integer r) {
        bsm.setProperty("size", r);
    }


    public java.util.Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public java.util.Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

}
