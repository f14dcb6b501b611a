/*
 * Unchecked exception carrying a message and, optionally, an underlying cause, so callers need not
 * declare it.
 */
package com.garletia.agent.installer.migrator.migrations.exception;

public class DiskBufferingMigrationException extends RuntimeException {

  public DiskBufferingMigrationException(String msg) {
    super(msg);
  }

  public DiskBufferingMigrationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
