package com.garletia.agent.services.administration.components.operations.fields;

/**
 * What a configuration request does with each field it names.
 */
public enum FieldOperation {
  REPLACE, UPDATE, DELETE
}
