package com.garletia.agent.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps the response for the logging filter: everything written to it also goes into a copy that
 * the filter can log. The wrapped writer is only fetched when the writer is first written to.
 */
public class AgentResponseWrapper extends HttpServletResponseWrapper {

  private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
  private CopyWriter writer;

  public AgentResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    ServletOutputStream original = super.getOutputStream();
    return new ServletOutputStream() {
      @Override
      public boolean isReady() {
        return original.isReady();
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
        original.setWriteListener(writeListener);
      }

      @Override
      public void write(int b) throws IOException {
        original.write(b);
        copy.write(b);
      }
    };
  }

  @Override
  public CopyWriter getWriter() {
    if (writer == null) {
      writer = new CopyWriter();
    }
    return writer;
  }

  /**
   * A writer that writes through to the wrapped response and keeps a copy of what was written
   * through either the writer or the output stream.
   */
  public class CopyWriter extends PrintWriter {

    CopyWriter() {
      super(new OutputStreamWriter(copy, StandardCharsets.UTF_8));
    }

    @Override
    public void write(char[] buf, int off, int len) {
      super.write(buf, off, len);
      writeThrough(new String(buf, off, len));
    }

    @Override
    public void write(String s, int off, int len) {
      super.write(s, off, len);
      writeThrough(s.substring(off, off + len));
    }

    @Override
    public void write(int c) {
      super.write(c);
      writeThrough(String.valueOf((char) c));
    }

    @Override
    public void println() {
      write(System.lineSeparator());
    }

    @Override
    public void flush() {
      super.flush();
      try {
        getResponse().getWriter().flush();
      } catch (IOException | IllegalStateException e) {
        // the wrapped response is written through its stream
      }
    }

    public String getCopy() {
      super.flush();
      return new String(copy.toByteArray(), StandardCharsets.UTF_8);
    }

    private void writeThrough(String s) {
      try {
        getResponse().getWriter().write(s);
      } catch (IOException e) {
        setError();
      }
    }
  }
}
