/*
 * Wraps one reflected field of a component and interprets its Configurable and RequiresRestart
 * annotations. The boolean queries tell whether the field is dynamic, application-level, or names
 * update, delete, stop and start methods. The invoke methods look those methods up by name on the
 * component's class and call them reflectively, returning without effect when no name is given.
 * get and set read and write the field on the wrapped Switcher instance.
 */
package com.garletia.agent.services.administration.wrappers;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.RequiresRestart;
import com.garletia.agent.configuration.Type;
import com.garletia.agent.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldWrapper {
	Field field;

	private FieldWrapper(Field field) {
		this.field = field;
		// Made accessible here so private component fields can be read and written; get and set
		// repeat the call before each access.
		this.field.setAccessible(true);
	}

	public static FieldWrapper create(Field field) {
		return new FieldWrapper(field);
	}

	/**
	 * True only for DYNAMIC fields at APPLICATION level; ComponentWrapper relies on this test to
	 * locate the application configuration field.
	 */
	public boolean isDynamicApplicationConfiguration() {
		final Configurable annotation = field.getAnnotation(Configurable.class);
		return annotation != null && Type.DYNAMIC.equals(annotation.type())
				&& ConfigurationLevel.APPLICATION.equals(annotation.level());
	}

	public boolean isDynamicConfiguration() {
		final Configurable annotation = field.getAnnotation(Configurable.class);
		return annotation != null && Type.DYNAMIC.equals(annotation.type());
	}

	public String getName() {
		return field.getName();
	}

	/**
	 * Field.set throws IllegalArgumentException when newValue cannot be assigned to the field's
	 * type, such as a String into an int field.
	 */
	public void set(ComponentWrapper component, Object newValue) throws IllegalArgumentException, IllegalAccessException {
		field.setAccessible(true);
		field.set(component.toSwitcher(), newValue);
	}

	public Object get(ComponentWrapper component) throws IllegalArgumentException, IllegalAccessException {
		field.setAccessible(true);
		return field.get(component.toSwitcher());
	}

	public Field toField() {
		return this.field;
	}

	/**
	 * An empty update name means there is no update method; the same empty-means-absent rule holds
	 * for delete, stop and start.
	 */
	public boolean hasUpdateMethod() {
		if (!hasConfigurableAnnotation()) {
			return false;
		}
		Configurable annotation = field.getAnnotation(Configurable.class);
		return !annotation.update().isEmpty();
	}

	public boolean hasDeleteMethod() {
		if (!hasConfigurableAnnotation()) {
			return false;
		}
		Configurable annotation = field.getAnnotation(Configurable.class);
		return !annotation.delete().isEmpty();
	}

	public boolean hasConfigurableAnnotation() {
		final Configurable annotation = field.getAnnotation(Configurable.class);
		if (annotation == null) {
			return false;
		}
		return true;
	}

	public boolean hasRequiresRestartAnnotation() {
		final RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
		if (annotation == null) {
			return false;
		}
		return true;
	}

	public boolean hasStopMethod() {
		if (!hasRequiresRestartAnnotation()) {
			return false;
		}
		RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
		return !annotation.stop().isEmpty();
	}

	public boolean hasStartMethod() {
		if (!hasRequiresRestartAnnotation()) {
			return false;
		}
		RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
		return !annotation.start().isEmpty();
	}

	/**
	 * The update method is looked up with a single Object parameter and receives configuration;
	 * any exception it throws comes back wrapped in InvocationTargetException.
	 */
	public void invokeUpdateMethod(ComponentWrapper component, Object configuration)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (!hasUpdateMethod()) {
			return;
		}
		Configurable annotation = field.getAnnotation(Configurable.class);
		Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.update(),
				new Class[] { Object.class });
		method.setAccessible(true);
		method.invoke(component.toSwitcher(), configuration);
	}

	public void invokeDeleteMethod(ComponentWrapper component, Object configuration)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (!hasDeleteMethod()) {
			return;
		}
		Configurable annotation = field.getAnnotation(Configurable.class);
		Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.delete(),
				new Class[] { Object.class });
		method.setAccessible(true);
		method.invoke(component.toSwitcher(), configuration);
	}
	/**
	 * Unlike start, the stop method is looked up and called with no arguments.
	 */
	public void invokeStopMethod(ComponentWrapper component) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		if (!hasStopMethod()) {
			return;
		}
		RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
		Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.stop());
		method.setAccessible(true);
		method.invoke(component.toSwitcher());
	}
	public void invokeStartMethod(ComponentWrapper component, Object configuration)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (!hasStartMethod()) {
			return;
		}
		RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
		Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.start(),
				new Class[] { Object.class });
		method.setAccessible(true);
		method.invoke(component.toSwitcher(), configuration);
	}

	/**
	 * Exact type match: a field declared as CharSequence or Object does not count even when it
	 * holds a String.
	 */
	public boolean isStringType() {
		return String.class.equals(field.getType());
	}
}
