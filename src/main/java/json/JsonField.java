/*
 * A runtime field annotation, kept at runtime so that JsonUtil's naming strategy can read its
 * value by reflection.
 */
package json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The JSON key of a field when it differs from the field name; JsonUtil's Gson honours it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String value();
}
