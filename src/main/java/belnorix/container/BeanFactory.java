package belnorix.container;

/**
 * Builds a bean whose class attribute names this factory (factory="true" in beans.xml).
 */
public interface BeanFactory {
	Object createObject() throws Exception;
}
