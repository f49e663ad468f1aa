package belnorix.container;

/**
 * A bean that is told, through init, once all its properties have been set.
 */
public interface BeanEventListener {
	void init() throws Exception;
}
