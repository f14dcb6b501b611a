package com.garletia.agent.configuration.descriptor;

import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Builds the Yaml that reads and writes the agent's descriptors: plain maps, lists and scalars
 * only (beans are written as maps), in block style.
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
    return new Yaml(new SafeConstructor(), new PlainRepresenter(dumperOptions), dumperOptions);
  }

  public YamlWrapper buildYamlWrapper() {
    return YamlWrapper.newInstance(build());
  }

  /**
   * Writes beans (such as the applications' configurations) as plain maps of their fields and
   * enums as their names, without class tags, so that the safe constructor reads them back.
   */
  private static class PlainRepresenter extends Representer {

    PlainRepresenter(DumperOptions dumperOptions) {
      super(dumperOptions);
      PropertyUtils propertyUtils = new PropertyUtils();
      propertyUtils.setBeanAccess(BeanAccess.FIELD);
      setPropertyUtils(propertyUtils);
      multiRepresenters.put(Enum.class, data -> representScalar(Tag.STR, ((Enum<?>) data).name()));
    }

    @Override
    protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
      if (!classTags.containsKey(javaBean.getClass())) {
        addClassTag(javaBean.getClass(), Tag.MAP);
      }
      return super.representJavaBean(properties, javaBean);
    }
  }
}
