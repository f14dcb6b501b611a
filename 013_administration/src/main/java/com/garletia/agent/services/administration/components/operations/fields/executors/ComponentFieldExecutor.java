package com.garletia.agent.services.administration.components.operations.fields.executors;

import com.garletia.agent.services.administration.exception.FieldExecutorException;

/**
 * This interface handle the main interaction with the field itself,
 * parse the input provided and, once validated and processed, assign the value
 * to the field in the component managed.
 */
public interface ComponentFieldExecutor {

  /**
   * Get the supplied field value as input to set in the field
   * 
   * @param value
   * @throws FieldExecutorException
   */
  void setFieldValue(Object value) throws FieldExecutorException;

  /**
   * @return the field value in the component managed.
   * @throws FieldExecutorException
   */
  Object getFieldValue() throws FieldExecutorException;

  /**
   * Invoke Update method if requested for the field.
   * 
   * @param description
   * @return if the method was invoked.
   */
  boolean invokeUpdateMethodIfNeeded(Object description) throws FieldExecutorException;

  /**
   * Invoke Delete method if requested for the field.
   * 
   * @param description
   * @return if the method was invoked.
   */
  boolean invokeDeleteMethodIfNeeded(Object description) throws FieldExecutorException;

  /**
   * Restart the field if it is marked as requiring a restart
   */
  void restartFieldIfNeeded() throws FieldExecutorException;

}
