package com.garletia.agent.configuration.descriptor;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Builds the Yaml that reads and writes the agent's descriptors: plain maps, lists and scalars
 * only, written in block style.
 */
public class YamlBuilder {

  private YamlBuilder() {}

  public static YamlBuilder newInstance() {
    return new YamlBuilder();
  }

  public Yaml build() {
    DumperOptions dumperOptions = new DumperOptions();
    dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
    return new Yaml(new SafeConstructor(), new Representer(dumperOptions), dumperOptions);
  }

  public YamlWrapper buildYamlWrapper() {
    return YamlWrapper.newInstance(build());
  }
}
