package belnorix.model;

/**
 * A model object whose fields live in a BaseStringMap, keyed by column name.
 */
public interface BaseStringMapObject {
	BaseStringMap getBaseStringMap();

	void setBaseStringMap(BaseStringMap bsm);
}
