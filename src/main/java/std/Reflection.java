package std;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/**
 * Reflection helpers.
 */
public final class Reflection {

    private Reflection() {
    }

    /**
     * The annotation of the given type on the element, or null.
     */
    public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> type) {
        return element.getAnnotation(type);
    }
}
