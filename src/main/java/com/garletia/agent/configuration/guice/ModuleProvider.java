package com.garletia.agent.configuration.guice;

import com.google.inject.Module;
import com.google.inject.matcher.Matcher;

import java.util.List;

/**
 * Found by AgentPlugin through the ServiceLoader: each provider hands the Guice modules of its
 * part of the agent. The matcher tells which classes may run on this runtime environment.
 */
public interface ModuleProvider {

  List<Module> getModules(Matcher matcher);
}
