/*
 * Marks the option builders gathered by AmcSetupOptionsBuilder and adds nothing to
 * ScriptOptionBuilder.
 */
package com.garletia.agent.installer.commands.builders;

public interface AmcSetupOptionBuilder extends ScriptOptionBuilder
{
}
