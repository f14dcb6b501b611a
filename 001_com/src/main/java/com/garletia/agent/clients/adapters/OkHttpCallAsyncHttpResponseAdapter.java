/*
 * Wraps a blocking OkHttp call behind the async-http-client Response interface, so code written
 * against that interface can use OkHttp. performRequest executes the call and stores both the call
 * and its response. Every getter then reads from that stored pair, so performRequest must run
 * first. The body getters consume the one-shot OkHttp body, while hasResponseBody only peeks at
 * it.
 */
package com.garletia.agent.clients.adapters;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asynchttpclient.Response;
import org.asynchttpclient.uri.Uri;

public class OkHttpCallAsyncHttpResponseAdapter implements Response {

  /**
   * Set by performRequest; getUri reads the request back from it.
   */
  private Call syncCall;
  private okhttp3.Response syncResponse;

  private static final Logger LOGGER = LogManager.getLogger(OkHttpCallAsyncHttpResponseAdapter.class);

  /**
   * Executes synchronously and returns this adapter for chaining. An I/O failure in execute
   * propagates, with syncCall already replaced but syncResponse left unchanged.
   */
  public OkHttpCallAsyncHttpResponseAdapter performRequest(final OkHttpClient okHttpClient, final Request request) throws IOException {
    // Hack to adapt OkHttp responses
    // to the asynchronous interface
    syncCall = okHttpClient.newCall(request);
    syncResponse = syncCall.execute();
    return this;
  }

  @Override
  public int getStatusCode() {
    return syncResponse.code();
  }

  @Override
  public String getStatusText() {
    return syncResponse.message();
  }

  @Override
  public byte[] getResponseBodyAsBytes() {
    try {
      // OkHttp bodies are one-shot, so a second body read through any of these getters does not
      // return the content again. I/O errors are logged and rethrown unchecked.
      return syncResponse.body().bytes();
    } catch (IOException ex) {
      LOGGER.error("Could not extract response body", ex);
      throw new RuntimeException("Could not extract response body", ex);
    }
  }

  @Override
  public ByteBuffer getResponseBodyAsByteBuffer() {
    try {
      byte[] respBody = syncResponse.body().bytes();
      // Wraps the whole array without copying, so the buffer's position is 0 and its limit is the
      // body length.
      return ByteBuffer.wrap(respBody, 0, respBody.length);
    } catch (IOException ex) {
      LOGGER.error("Could not extract response body", ex);
      throw new RuntimeException("Could not extract response body", ex);
    }
  }

  @Override
  public InputStream getResponseBodyAsStream() {
    return syncResponse.body().byteStream();
  }

  @Override
  public String getResponseBody(Charset charset) {
    try {
      byte[] newBody = syncResponse.body().bytes();
      // Decodes with the caller's charset, ignoring any charset given in Content-Type.
      return new String(newBody, charset);
    } catch (IOException ex) {
      LOGGER.error("Could not extract response body", ex);
      throw new RuntimeException("Could not extract response body", ex);
    }
  }

  @Override
  public String getResponseBody() {
    try {
      // OkHttp's string() takes the charset from Content-Type and defaults to UTF-8.
      return syncResponse.body().string();
    } catch (IOException ex) {
      LOGGER.error("Could not extract response body", ex);
      throw new RuntimeException("Could not extract response body", ex);
    }
  }

  @Override
  public Uri getUri() {
    // Uses the URL of the request the call was created with, not the one on the response, and
    // copies each URI component into the async-http-client Uri.
    URI nativeURI = syncCall.request().url().uri();
    return new Uri(
      nativeURI.getScheme(),
      nativeURI.getUserInfo(),
      nativeURI.getHost(),
      nativeURI.getPort(),
      nativeURI.getPath(),
      nativeURI.getQuery(),
      nativeURI.getFragment()
    );
  }

  @Override
  public String getContentType() {
    return syncResponse.header("Content-Type");
  }

  @Override
  public String getHeader(CharSequence name) {
    return syncResponse.header(name.toString());
  }

  @Override
  public List<String> getHeaders(CharSequence name) {
    return syncResponse.headers(name.toString());
  }

  @Override
  public HttpHeaders getHeaders() {
    HttpHeaders nettyHeaders = new DefaultHttpHeaders();
    // Each OkHttp header entry is a Kotlin Pair of name and value; add keeps repeated names as
    // separate values.
    syncResponse.headers().forEach((kPair) -> nettyHeaders.add(kPair.component1(), kPair.component2()));
    return nettyHeaders;
  }

  @Override
  public boolean isRedirected() {
    return syncResponse.isRedirect();
  }

  @Override
  public List<Cookie> getCookies() {
    // Cookies are not parsed, so this is always an empty list.
    return new ArrayList<>();
  }

  @Override
  public boolean hasResponseStatus() {
    return syncResponse.code() != 0;
  }

  @Override
  public boolean hasResponseHeaders() {
    return syncResponse.headers() != null && syncResponse.headers().size() > 0;
  }

  @Override
  public boolean hasResponseBody() {
    try {
      // peekBody buffers at most 64 bytes without consuming the body, so the body getters still
      // work afterwards; a read failure counts as no body.
      return syncResponse.peekBody(64).bytes().length > 0;
    } catch (IOException ex) {
      LOGGER.error("Could not extract response body", ex);
      return false;
    }
  }

  @Override
  public SocketAddress getRemoteAddress() {
    // No socket addresses are exposed; both address getters return null.
    return null;
  }

  @Override
  public SocketAddress getLocalAddress() {
    return null;
  }
}
