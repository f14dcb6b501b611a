/*
 * Holds a buffered handler's buffer settings as a mutable bean. Each numeric and enum setting is a
 * wrapper type, so it stays null until its setter runs and an unset value can be told apart from
 * zero.
 */
package com.garletia.agent.buffer;

/**
 * The "buffer" section of a buffered handler's configuration. The field names are the keys of
 * that section; flushFrequency is in milliseconds.
 */
public class BufferConfiguration {

  private BufferType type;
  /**
   * Null until setFlushFrequency runs.
   */
  private Long flushFrequency;
  private Integer maximumCapacity;
  private Integer retryCount;
  private Integer flushThreadsNumber;
  private String filePath;
  private BufferExhaustedAction whenExhausted;
  /**
   * Primitive, so it reads false when the section never sets it.
   */
  private boolean discardMessagesOnFlushFailure;

  public BufferType getType() {
    return type;
  }

  public void setType(BufferType type) {
    this.type = type;
  }

  /**
   * Returns null when never set, so unboxing the result straight into a long throws
   * NullPointerException.
   */
  public Long getFlushFrequency() {
    return flushFrequency;
  }

  /**
   * Takes a primitive and boxes it, so once a value is stored it cannot be set back to null.
   */
  public void setFlushFrequency(long flushFrequency) {
    this.flushFrequency = flushFrequency;
  }

  /**
   * The same rule holds for each Integer getter below: null until its setter runs.
   */
  public Integer getMaximumCapacity() {
    return maximumCapacity;
  }

  public void setMaximumCapacity(int maximumCapacity) {
    this.maximumCapacity = maximumCapacity;
  }

  public Integer getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public Integer getFlushThreadsNumber() {
    return flushThreadsNumber;
  }

  public void setFlushThreadsNumber(int flushThreadsNumber) {
    this.flushThreadsNumber = flushThreadsNumber;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public BufferExhaustedAction getWhenExhausted() {
    return whenExhausted;
  }

  public void setWhenExhausted(BufferExhaustedAction whenExhausted) {
    this.whenExhausted = whenExhausted;
  }

  public boolean isDiscardMessagesOnFlushFailure() {
    return discardMessagesOnFlushFailure;
  }

  public void setDiscardMessagesOnFlushFailure(boolean discardMessagesOnFlushFailure) {
    this.discardMessagesOnFlushFailure = discardMessagesOnFlushFailure;
  }
}
