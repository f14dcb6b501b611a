package com.garletia.agent.domain.monitoring;

/**
 * Holds a JMX query pattern, attribute name and monitor message. Equality and hashing use all
 * three fields, so instances can serve as set members or map keys.
 */
public class JMXBean {
    private String beanQueryPattern;
    private String attribute;
    private String monitorMessage;

    public JMXBean(String beanQueryPattern, String attribute, String monitorMessage) {
        this.beanQueryPattern = beanQueryPattern;
        this.attribute = attribute;
        this.monitorMessage = monitorMessage;
    }

    public String getBeanQueryPattern() {
        return beanQueryPattern;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getMonitorMessage() {
        return monitorMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check also accepts subclasses.
        if (!(o instanceof JMXBean)) return false;

        JMXBean jmxBean = (JMXBean) o;

        // Two null fields count as equal.
        if (attribute != null ? !attribute.equals(jmxBean.attribute) : jmxBean.attribute != null) return false;
        if (beanQueryPattern != null ? !beanQueryPattern.equals(jmxBean.beanQueryPattern) : jmxBean.beanQueryPattern != null)
            return false;
        if (monitorMessage != null ? !monitorMessage.equals(jmxBean.monitorMessage) : jmxBean.monitorMessage != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, so an all-null instance hashes to 0. Keep this in step with equals.
        int result = beanQueryPattern != null ? beanQueryPattern.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (monitorMessage != null ? monitorMessage.hashCode() : 0);
        return result;
    }
}
