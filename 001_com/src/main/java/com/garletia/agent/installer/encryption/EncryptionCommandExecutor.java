/*
 * Runs encryption commands in the order they were added, logging each outcome. Two flags record
 * whether any secret was newly encrypted and whether any command failed. Build it with
 * newInstance, chain addCommand calls, run execute, then read the flags. Nothing resets the flags,
 * so they accumulate across repeated execute calls.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.SecretAlreadyEncryptedException;
import com.garletia.agent.exception.SecretNotFoundException;
import com.garletia.agent.installer.InstallerMessages;
import com.garletia.agent.installer.InstallerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EncryptionCommandExecutor {

  private List<EncryptionCommand> commands = new ArrayList<>();

  private boolean anySecretEncrypted = false;

  private boolean anyError = false;

  private EncryptionCommandExecutor() {

  }

  public static EncryptionCommandExecutor newInstance() {
    return new EncryptionCommandExecutor();
  }

  /**
   * A null command is dropped rather than stored, so callers can chain optional commands without
   * checking them first.
   */
  public EncryptionCommandExecutor addCommand(EncryptionCommand command) {
    if (command == null) {
      return this;
    }
    this.commands.add(command);
    return this;
  }

  /**
   * A missing secret is skipped silently. An already encrypted value is logged but sets no flag.
   * An AgentEncryptionException sets anyError and the loop moves on. An IOException escapes and
   * stops the remaining commands.
   */
  public void execute() throws IOException {
    for (EncryptionCommand command : this.commands) {
      try {
        command.execute();
        InstallerUtils.info(String.format(InstallerMessages.encryptionSecretSuccess(command.getName())));
        anySecretEncrypted = true;
      } catch (SecretNotFoundException ignored) {
        // Ignore
      } catch (SecretAlreadyEncryptedException ignored) {
        InstallerUtils.info(String.format(InstallerMessages.encryptionValueAlreadyEncrypted(command.getName())));
      } catch (AgentEncryptionException e) {
        anyError = true;
        InstallerUtils
            .error(String.format(InstallerMessages.encryptionSecretFailed(command.getName(), e.getMessage())));
      }
    }
  }

  public boolean isAnySecretEncrypted() {
    return this.anySecretEncrypted;
  }

  public boolean isAnyError() {
    return this.anyError;
  }

  /**
   * Returns a fresh list, so changes made by callers do not reach the executor's own command list.
   */
  protected List<EncryptionCommand> getCommands() {
    return commands.stream().collect(Collectors.toList());
  }
}
