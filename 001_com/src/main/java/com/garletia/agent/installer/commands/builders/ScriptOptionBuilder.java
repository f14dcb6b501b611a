/*
 * The common contract for every option builder: build returns one ready Commons CLI Option.
 */
package com.garletia.agent.installer.commands.builders;

import org.apache.commons.cli.Option;

public interface ScriptOptionBuilder
{
    Option build();
}
