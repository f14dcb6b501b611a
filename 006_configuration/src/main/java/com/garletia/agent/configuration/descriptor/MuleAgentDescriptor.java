package com.garletia.agent.configuration.descriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Provide a full configuration loading for a MuleAgent.
 */
public interface MuleAgentDescriptor {

    /**
     * Load the agent descriptor into
     * {@link Map<String, Object>}
     *
     * @return
     *         {@link Map<String, Object> with descriptor defined fields}
     */
    Map load();

    /**
     * Allows you to fetch only a portion of the {@link #load()} by referencing the property name.
     * E.g.: for the following yml
     * <pre>
     *     property:
     *         another_property:
     *             nested_property:
     *             ...
     * </pre>
     * A call to fetch "property.another_property" would only return the map object with the contents
     * of "another_property".
     * If the reference cannot be resolved against the Descriptor an empty map should be returned.
     * @param pathReference dot nested properties reference of the descriptor. Property names separated by dot.
     * @return The portion of the parsed Agent Descriptor defined by property reference.
     */
    Map loadFromFragment(String pathReference);

    /**
     * Store on the {@link #load()} {@link Map<String, Object>}
     * with the fields values getted from another source.
     *
     * @param klass
     *            clazz to be persisted
     * @param field
     *            field if value compliant with {@code klass}
     * @param value
     *            to be persisted
     */
    void setFieldValue(Class klass, Field field, Object value);

    /**
     * Update the {@code descriptor} file.
     * It's  somehow the equivalent to
     * {@link #setFieldValue(Class, Field, Object)} but it updates the descriptor file
     * not the object first parsed from it.
     * @param klass
     *            to be persisted
     * @param field
     *            field if value compliant with {@code klass}
     * @param value
     *            to be persisted
     * @param configFileLocation
     *            descriptor file path
     */
	void setFieldValue(Class klass, Field field, Object value, String configFileLocation);

    /**
     * Retrieve the value stored into {@link #load()} {@link Map<String, Object>}.
     *
     * @param field
     *            the field to be searched upon.
     * @param obj
     *            the object type to be seeded
     * @return the field value {@link Object} instance.
     */
    Object getFieldValue(Field field, Object obj);

    /**
     * Retrieve the value stored into {@link #load()} {@link Map<String, Object>}.
     *
     * @param field
     *            the field to be searched upon.
     * @param obj
     *            the object to be seeded as String
     * @return the field value {@link Object} instance.
     */
    Object getStringFieldValue(Field field, String obj);

    /**
     * Retrieve the value stored into {@link #load()} {@link Map<String, Object>}.
     *
     * @param type
     *            the Type to be retrieved
     * @param obj
     *            the object to be seeded as String
     * @return the field value {@link Object} instance.
     */
    public Object getStringFieldValue(Type type, String obj);

	/**
	 * Removes an "application" file from the '<agent_home>/conf' directory
	 *
	 * @param fileName
	 * 			Filename of the application file to remove
     * @throws IllegalAccessException
     *          In case of error
	 */
	void removeApplicationConfigurationFile(String fileName) throws IllegalAccessException;
}
