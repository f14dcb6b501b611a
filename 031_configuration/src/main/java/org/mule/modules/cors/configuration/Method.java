/*
 * Wraps an HTTP method name as a parser value, reports whether it is empty, and treats it as equal
 * to another wrapper with the same name or to an HttpConstants.Method whose toString() text
 * matches the name exactly.
 */
package org.mule.modules.cors.configuration;

import org.mule.modules.cors.configuration.parser.Value;
import org.mule.runtime.http.api.HttpConstants;

import java.util.Objects;

/**
 * Wrapper giving typed handling to HTTP method names.
 * Also compares equal to the matching {@link HttpConstants.Method}.
 */
public class Method implements Value<String> {

    /**
     * May be null, since the constructor stores whatever it is given.
     */
    private final String methodName;

    public Method(String name) {
        methodName = name;
    }

    @Override
    public String value() {
        return methodName;
    }

    public boolean isEmpty() {
        // Both a null and a zero-length name count as empty.
        if (methodName == null || methodName.length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }

        if (o instanceof Method) {
            Method method = (Method) o;
            return Objects.equals(methodName, method.methodName);
        }

        if(o instanceof HttpConstants.Method){
            // The comparison is case-sensitive, so "get" does not equal a constant whose text is
            // "GET".
            return Objects.equals(methodName, o.toString());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0.
        return Objects.hashCode(methodName);
    }
}
