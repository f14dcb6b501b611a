/*
 * Thin wrapper around a Switcher component that answers reflective questions about it: whether it
 * is restartable, its id taken from the class's Named value, and which field holds a given
 * property or its dynamic application-level configuration. Found fields are handed back as a
 * FieldWrapper or a raw Field for the operations that read and write them.
 */
package com.garletia.agent.services.administration.wrappers;

import com.garletia.agent.configuration.NotRestartable;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.Switcher;
import com.garletia.agent.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Optional;

import javax.inject.Named;

public class ComponentWrapper {
	private Switcher component;

	private ComponentWrapper(Switcher component) {
		this.component = component;
	}

	public static ComponentWrapper create(Switcher component) {
		return new ComponentWrapper(component);
	}

	public Switcher toSwitcher() {
		return this.component;
	}

	public boolean isEnabled() {
		return component.isEnabled();
	}

	public boolean isRestartable() {
		// Restartable by default; only a NotRestartable annotation on the concrete class opts out.
		return !component.getClass().isAnnotationPresent(NotRestartable.class);
	}

	public void enable(boolean enable) throws AgentEnableOperationException {
		component.enable(enable);
	}

	public String getComponentId() {
		// Unnamed components get an empty id, and that empty id also appears in the not-found
		// messages below.
		if (component.getClass().getAnnotation(Named.class) == null) {
			return "";
		}
		return (component.getClass().getAnnotation(Named.class)).value();
	}

	public FieldWrapper findField(String fieldName) throws NoSuchFieldException {
		Field fieldAsObject = ReflectionUtils.findField(this.component.getClass(), fieldName);
		if (fieldAsObject == null) {
			throw new NoSuchFieldException(String.format(
					"Couldn't find any configurable property with the name '%s' for component '%s' ", fieldName,
					this.getComponentId()));
		}
		return FieldWrapper.create(fieldAsObject);
	}

	public Field findApplicationConfigurationField() throws NoSuchFieldException {
		// getDeclaredFields sees only fields declared on the concrete class, not inherited ones,
		// and the first matching field is returned.
		final Optional<Field> result = Arrays.stream(this.component.getClass().getDeclaredFields()).filter((f) -> {
			return FieldWrapper.create(f).isDynamicApplicationConfiguration();
		}).findFirst();
		if (!result.isPresent()) {
			throw new NoSuchFieldException(String
					.format("Couldn't find any application configuration property for component '%s' ", this.getComponentId()));
		}
		return result.get();
	}

}
