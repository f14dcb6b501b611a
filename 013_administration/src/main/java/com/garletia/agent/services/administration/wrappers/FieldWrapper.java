/*
 * Wraps one reflective Field of a component and answers questions from its @Configurable and
 * @RequiresRestart annotations. It also reads or writes the field's value on a component instance
 * and calls the component's hook methods named in those annotations. Every operation takes a
 * ComponentWrapper and acts on the object returned by its toSwitcher. Each invoke method returns
 * without doing anything when its annotation is missing or its method name is empty, so callers
 * can call them without checking first.
 */
package com.garletia.agent.services.administration.wrappers;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.configuration.ConfigurationLevel;
import com.garletia.agent.configuration.RequiresRestart;
import com.garletia.agent.configuration.Type;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * Wraps a field from a component and provides common methods to extract information of the field
 */
public class FieldWrapper {
    /**
     * Package-private, so classes in this package can reach the Field directly as well as through
     * toField.
     */
    Field field;

    private FieldWrapper(Field field) {
        this.field = field;
        // Making the field accessible here lets get and set reach private fields of the component;
        // both repeat the call before each access.
        this.field.setAccessible(true);
    }

    public static FieldWrapper create(Field field) {
        return new FieldWrapper(field);
    }

    /**
     *
     * @return true if the field has a DYNAMIC @Configurable annotation set with APPLICATION level
     */
    public boolean isDynamicApplicationConfiguration() {
        // Both type and level must match, and a field without @Configurable gives false instead of
        // failing.
        Configurable annotation = field.getAnnotation(Configurable.class);
        return annotation != null && Type.DYNAMIC.equals(annotation.type()) && ConfigurationLevel.APPLICATION.equals(annotation.level());
    }

    /**
     *
     * @return true if the field has a DYNAMIC @Configurable annotation
     */
    public boolean isDynamicConfiguration() {
        // The level is not checked, so a DYNAMIC field of any level passes.
        Configurable annotation = field.getAnnotation(Configurable.class);
        return annotation != null && Type.DYNAMIC.equals(annotation.type());
    }


    public String getName() {
        return this.field.getName();
    }

    public void set(ComponentWrapper component, Object newValue) throws IllegalArgumentException, IllegalAccessException {
        this.field.setAccessible(true);
        // Writes newValue straight into the component and calls no update hook; Field.set throws
        // IllegalArgumentException when the value does not fit the field's declared type.
        this.field.set(component.toSwitcher(), newValue);
    }
    public Object get(ComponentWrapper component) throws IllegalArgumentException, IllegalAccessException {
        this.field.setAccessible(true);
        return this.field.get(component.toSwitcher());
    }

    public Field toField(){
        return this.field;
    }

    public boolean hasUpdateMethod() {
        // The presence check comes first because getAnnotation returns null for an unannotated
        // field; an empty update name in the annotation means there is no hook.
        if(!hasConfigurableAnnotation()) {
            return false;
        }
        Configurable annotation = field.getAnnotation(Configurable.class);
        return !annotation.update().isEmpty();
    }

    public boolean hasDeleteMethod(){
        if(!hasConfigurableAnnotation()) {
            return false;
        }
        Configurable annotation = field.getAnnotation(Configurable.class);
        return !annotation.delete().isEmpty();
    }

    public boolean hasConfigurableAnnotation() {
        Configurable annotation = field.getAnnotation(Configurable.class);
        if (annotation == null) {
            return false;
        }
        return true;
    }

    public boolean hasRequiresRestartAnnotation() {
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        if (annotation == null) {
            return false;
        }
        return true;
    }

    public boolean hasStopMethod(){
        // Same pattern as hasUpdateMethod, but the name comes from the stop attribute of
        // @RequiresRestart.
        if(!hasRequiresRestartAnnotation()) {
            return false;
        }
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        return !annotation.stop().isEmpty();
    }

    public boolean hasStartMethod(){
        if(!hasRequiresRestartAnnotation()) {
            return false;
        }
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        return !annotation.start().isEmpty();
    }

    public void  invokeUpdateMethod(ComponentWrapper component, Object configuration) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if(!hasUpdateMethod()) {
            return;
        }
        Configurable annotation = field.getAnnotation(Configurable.class);
        // The lookup searches the component's runtime class and its superclasses for a method with
        // this name that declares exactly one Object parameter. A method with a narrower parameter
        // type does not match. An exception thrown inside the hook reaches the caller wrapped in
        // InvocationTargetException.
        Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.update(), Object.class);
        method.setAccessible(true);
        method.invoke(component.toSwitcher(), configuration);
    }

    public void invokeDeleteMethod(ComponentWrapper component, Object configuration) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if(!hasDeleteMethod()) {
            return;
        }
        Configurable annotation = field.getAnnotation(Configurable.class);
        // Found and called the same way as the update hook, using the delete name from
        // @Configurable.
        Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.delete(), Object.class);
        method.setAccessible(true);
        method.invoke(component.toSwitcher(), configuration);
    }

    public void invokeStopMethod(ComponentWrapper component) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if(!hasStopMethod()) {
            return;
        }
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        // Unlike the other hooks, the stop method is looked up with no parameters and is called
        // without the configuration.
        Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.stop());
        method.setAccessible(true);
        method.invoke(component.toSwitcher());
    }

    public void invokeStartMethod(ComponentWrapper component, Object configuration) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if(!hasStartMethod()) {
            return;
        }
        RequiresRestart annotation = field.getAnnotation(RequiresRestart.class);
        // The start hook is looked up with one Object parameter, like update and delete, and
        // receives the configuration object.
        Method method = ReflectionUtils.findMethod(component.toSwitcher().getClass(), annotation.start(), Object.class);
        method.setAccessible(true);
        method.invoke(component.toSwitcher(), configuration);
    }

    public boolean isStringType() {
        // Compares the declared type exactly, so a field declared as Object or CharSequence gives
        // false even when it holds a String.
        return String.class.equals(field.getType());
    }



}
