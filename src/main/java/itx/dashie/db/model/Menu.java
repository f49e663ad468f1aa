/*
 * Represents a menu entry stored in a BaseStringMap, with a parent id and a child list that
 * together allow a tree. Children are held in a plain field outside the map, so replacing the map
 * leaves them in place, and they are not among its properties.
 */
package itx.dashie.db.model;

import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class Menu implements BaseStringMapObject {

    protected BaseStringMap bsm = new BaseStringMap();
    /**
     * Null until setChildren is called; the list passed in is stored by reference.
     */
    protected List<Menu> children;

    @Override
    public BaseStringMap getBaseStringMap() { return this.bsm; }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }

    public List<Menu> getChildren() {
        return children;
    }

    public void setChildren(List<Menu> children) {
        this.children = children;
    }

    public Integer getMenuId() { 
        return bsm.getPropertyInt("menu_id"); 
    }
    public void setMenuId(Integer i) {
        bsm.setProperty("menu_id", i);
    }

    public Integer getParentMenuId() {
        return bsm.getPropertyInt("parent_menu_id"); 
    }
    public void setParentMenuId(Integer i) {
        bsm.setProperty("parent_menu_id", i);
    }

    public String getMenuName() { return bsm.getProperty("menu_name"); }
    public void setMenuName(String n) {
        bsm.setProperty("menu_name", n);
    }

    public String getLinkType() { return bsm.getProperty("link_type"); }
    public void setLinkType(String n) {
        bsm.setProperty("link_type", n);
    }

    public String getUrl() { return bsm.getProperty("url"); }
    public void setUrl(String n) {
        bsm.setProperty("url", n);
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }
    /**
     * Stores 1 or 0 as an Integer rather than a Boolean. A null argument throws
     * NullPointerException when it is unboxed.
     */
    public void setActive(Boolean b) {
        bsm.setProperty("active", Integer.valueOf(b ? 1 : 0));
    }

    public Integer getSort() { 
        return bsm.getPropertyInt("sort"); 
    }
    public void setSort(Integer i) {
        bsm.setProperty("sort", i);
    }

}
