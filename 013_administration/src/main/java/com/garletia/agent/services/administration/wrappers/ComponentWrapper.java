package com.garletia.agent.services.administration.wrappers;

import com.garletia.agent.configuration.NotRestartable;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.services.Switcher;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Optional;

import javax.inject.Named;

import org.springframework.util.ReflectionUtils;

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
        return this.component.isEnabled();
    }

    public boolean isRestartable() {
        // Components are restartable by default. Only a class carrying @NotRestartable opts out.
        return !this.component.getClass().isAnnotationPresent(NotRestartable.class);
    }

    public void enable(boolean enable) throws AgentEnableOperationException {
        this.component.enable(enable);
    }


    /**
     * Gets the id of the component using the @Named annotation
     * @return the @Named value of the component, or an empty string if it has none
     */
    public String getComponentId() {
        // Without @Named the id is an empty string, so messages that include it show ''.
        if(this.component.getClass().getAnnotation(Named.class) == null) {
            return "";
        }
        return this.component.getClass().getAnnotation(Named.class).value();
    }

    /**
     * Gets a field from a component by name
     * @param fieldName the name of the field
     * @return the wrapped field
     * @throws NoSuchFieldException if the component has no field with that name
     */
    public FieldWrapper findField(String fieldName) throws NoSuchFieldException{
        // Spring's findField also searches superclasses. It returns null rather than throwing,
        // which is why the explicit check follows.
        Field fieldAsObject = ReflectionUtils.findField(this.component.getClass(), fieldName);
        if(fieldAsObject == null) {
            throw new NoSuchFieldException(String.format("Couldn't find any configurable property with the name '%s' for component '%s' ", fieldName, this.getComponentId()));
        }
        return FieldWrapper.create(fieldAsObject);
    }

    /**
     * Gets the application configuration field for the component
     * @return the first declared field with a DYNAMIC, APPLICATION level @Configurable annotation
     * @throws NoSuchFieldException if it was not found
     */
    public Field findApplicationConfigurationField() throws NoSuchFieldException {
        // getDeclaredFields ignores superclass fields, and its order is unspecified. If several
        // fields qualify, which one counts as "first" is not guaranteed.
        Optional<Field> result = Arrays.stream(this.component.getClass().getDeclaredFields()).filter(f -> FieldWrapper.create(f).isDynamicApplicationConfiguration()).findFirst();
        if(!result.isPresent()) {
            throw new NoSuchFieldException(String.format("Couldn't find any application configuration property for component '%s' ", this.getComponentId()));
        }
        return result.get();
    }
}
