/*
 * Builds a servlet response in memory: a status, a header map matched case-insensitively in
 * insertion order, and a body buffer that both the output stream and the writer fill. Nothing is
 * ever committed, so the status and headers may change until asByteArray flushes the writer and
 * assembles the status line, the headers, a freshly computed Content-Length and the body. Servlet
 * features that mean nothing here, such as buffer size, locale and URL encoding, are no-ops or
 * pass values through.
 */
package com.garletia.agent.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP response carried over the WebSocket: Jersey writes a dispatched request's answer into
 * it, and the handshake replies of the platform are read into it. It serialises as a raw
 * HTTP/1.1 message.
 */
public class AgentHttpResponse implements HttpServletResponse, AgentMessage {

  private static final String PROTOCOL = "HTTP/1.1";

  /**
   * Zero until set; asByteArray then writes a status line without a reason phrase.
   */
  private int status;
  /**
   * Keys keep the spelling of the first add; headerKey matches names case-insensitively, so
   * Content-Type and content-type share one entry.
   */
  private final Map<String, List<String>> headers = new LinkedHashMap<>();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  /**
   * Created on the first getWriter and reused; its text reaches body only when it is flushed.
   */
  private PrintWriter writer;
  /**
   * Read when the writer is first created, so a later change does not re-encode an existing
   * writer.
   */
  private String characterEncoding = StandardCharsets.UTF_8.name();

  public AgentHttpResponse() {}

  /**
   * Copies the status, the headers and the entity of a parsed response.
   */
  public AgentHttpResponse(HttpResponse httpResponse) throws IOException {
    // Going through addHeader merges repeated names into one list, case-insensitively.
    status = httpResponse.getStatusLine().getStatusCode();
    for (Header header : httpResponse.getAllHeaders()) {
      addHeader(header.getName(), header.getValue());
    }
    if (httpResponse.getEntity() != null) {
      body.write(EntityUtils.toByteArray(httpResponse.getEntity()));
    }
  }

  public String getProtocol() {
    return PROTOCOL;
  }

  @Override
  public String asString() {
    // The body bytes are decoded as UTF-8 whatever characterEncoding holds.
    return new String(asByteArray(), StandardCharsets.UTF_8);
  }

  @Override
  public byte[] asByteArray() {
    // Flushed first so that text still held by the writer is in body before its length is taken.
    flushBuffer();
    byte[] content = body.toByteArray();
    StringBuilder head = new StringBuilder(PROTOCOL).append(' ').append(status);
    // The catalogue knows codes 100 to 599 only; status 0 means that none was set yet.
    String reason = status < 100 || status >= 600 ? null
        : EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH);
    if (reason != null) {
      head.append(' ').append(reason);
    }
    head.append("\r\n");
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      // Any caller-set Content-Length is dropped for the real one: a 12-byte body writes
      // Content-Length: 12 even after setContentLength(50).
      if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
        for (String value : header.getValue()) {
          head.append(header.getKey()).append(": ").append(value).append("\r\n");
        }
      }
    }
    // The blank line ends the head; the body bytes follow exactly as written.
    head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
    message.write(headBytes, 0, headBytes.length);
    message.write(content, 0, content.length);
    return message.toByteArray();
  }

  @Override
  public void addCookie(Cookie cookie) {
    // Attributes missing on the cookie are left out; a negative max age, such as the servlet
    // default of -1, writes no Max-Age.
    StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
    if (cookie.getPath() != null) {
      value.append("; Path=").append(cookie.getPath());
    }
    if (cookie.getDomain() != null) {
      value.append("; Domain=").append(cookie.getDomain());
    }
    if (cookie.getMaxAge() >= 0) {
      value.append("; Max-Age=").append(cookie.getMaxAge());
    }
    if (cookie.getSecure()) {
      value.append("; Secure");
    }
    if (cookie.isHttpOnly()) {
      value.append("; HttpOnly");
    }
    // addHeader rather than setHeader, so several cookies give several Set-Cookie lines.
    addHeader("Set-Cookie", value.toString());
  }

  @Override
  public boolean containsHeader(String name) {
    return getHeader(name) != null;
  }

  @Override
  public String encodeURL(String url) {
    return url;
  }

  @Override
  public String encodeRedirectURL(String url) {
    return url;
  }

  @Override
  public String encodeUrl(String url) {
    return url;
  }

  @Override
  public String encodeRedirectUrl(String url) {
    return url;
  }

  @Override
  public void sendError(int sc, String msg) {
    setStatus(sc);
  }

  @Override
  public void sendError(int sc) {
    setStatus(sc);
  }

  @Override
  public void sendRedirect(String location) {
    setStatus(SC_FOUND);
    setHeader("Location", location);
  }

  @Override
  public void setDateHeader(String name, long date) {
    // For example, 0 is written as Thu, 01 Jan 1970 00:00:00 GMT.
    setHeader(name, formatDate(date));
  }

  @Override
  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(date));
  }

  @Override
  public void setHeader(String name, String value) {
    // Removing then adding replaces every value of the name, so a null value deletes the header.
    removeHeader(name);
    addHeader(name, value);
  }

  /**
   * A null value is not kept: the header is then left out.
   */
  @Override
  public void addHeader(String name, String value) {
    if (value == null) {
      return;
    }
    String key = headerKey(name);
    // A name already stored in another case takes the new value under the stored spelling.
    headers.computeIfAbsent(key == null ? name : key, k -> new ArrayList<>()).add(value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  @Override
  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  @Override
  public void setStatus(int sc) {
    status = sc;
  }

  @Override
  public void setStatus(int sc, String sm) {
    status = sc;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public String getHeader(String name) {
    String key = headerKey(name);
    // Lists are only created by an add, so a found key always has a first value for get(0).
    return key == null ? null : headers.get(key).get(0);
  }

  @Override
  public Collection<String> getHeaders(String name) {
    String key = headerKey(name);
    // A copy, so changes to the result leave the response untouched.
    return key == null ? new ArrayList<>() : new ArrayList<>(headers.get(key));
  }

  @Override
  public Collection<String> getHeaderNames() {
    return new ArrayList<>(headers.keySet());
  }

  @Override
  public String getCharacterEncoding() {
    return characterEncoding;
  }

  @Override
  public String getContentType() {
    return getHeader("Content-Type");
  }

  @Override
  public ServletOutputStream getOutputStream() {
    // Each call wraps the same body, so stream bytes and writer text mix, with the writer's text
    // arriving at its next flush.
    return new ServletOutputStream() {
      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {}

      @Override
      public void write(int b) {
        body.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) {
        body.write(b, off, len);
      }
    };
  }

  @Override
  public PrintWriter getWriter() {
    if (writer == null) {
      writer = new PrintWriter(new OutputStreamWriter(body,
          characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding)));
    }
    return writer;
  }

  @Override
  public void setCharacterEncoding(String charset) {
    characterEncoding = charset;
  }

  @Override
  public void setContentLength(int len) {
    // Kept only for getHeader; asByteArray writes the actual length instead.
    setIntHeader("Content-Length", len);
  }

  @Override
  public void setContentLengthLong(long len) {
    setHeader("Content-Length", String.valueOf(len));
  }

  @Override
  public void setContentType(String type) {
    setHeader("Content-Type", type);
    // The search is on lowercase text: for text/html; charset="ISO-8859-1"; q=1, the text after
    // charset= is cut at ';', trimmed and unquoted to ISO-8859-1.
    int charsetIndex = type == null ? -1 : type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
    if (charsetIndex >= 0) {
      characterEncoding = type.substring(charsetIndex + 8).split(";")[0].trim().replace("\"", "");
    }
  }

  @Override
  public void setBufferSize(int size) {}

  @Override
  public int getBufferSize() {
    // Reports the bytes written so far, not a capacity.
    return body.size();
  }

  @Override
  public void flushBuffer() {
    if (writer != null) {
      writer.flush();
    }
  }

  @Override
  public void resetBuffer() {
    flushBuffer();
    // Only the body is cleared; the status and headers stay.
    body.reset();
  }

  @Override
  public boolean isCommitted() {
    return false;
  }

  @Override
  public void reset() {
    // Clears the status, headers and body, but keeps the writer and the character encoding.
    status = 0;
    headers.clear();
    resetBuffer();
  }

  @Override
  public void setLocale(Locale loc) {}

  @Override
  public Locale getLocale() {
    return Locale.getDefault();
  }

  private void removeHeader(String name) {
    String key = headerKey(name);
    if (key != null) {
      headers.remove(key);
    }
  }

  private static String formatDate(long date) {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(date));
  }

  private String headerKey(String name) {
    // Linear search; returns the stored spelling of the name, or null.
    for (String key : headers.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        return key;
      }
    }
    return null;
  }
}
