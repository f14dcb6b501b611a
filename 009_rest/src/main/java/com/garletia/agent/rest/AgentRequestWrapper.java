package com.garletia.agent.rest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class wraps the HttpServletRequest for the logging filter to be able to log the body of the request
 */
public class AgentRequestWrapper extends HttpServletRequestWrapper {
  
  private String body;
  private HttpServletRequest originalRequest;
  
  /**
   * Only a content type of exactly "application/json" is buffered here, so one carrying a charset
   * parameter passes through unbuffered. Buffering lets the logging filter and the resource both
   * read the body. Line breaks are dropped as lines are joined.
   */
  public AgentRequestWrapper(HttpServletRequest request) throws IOException {
    super(request);
    originalRequest = request;
    if("application/json".equals(originalRequest.getContentType())){
      body = "";
      try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while((line = bufferedReader.readLine()) != null){
          body += line;
        }
      }
    }
  }
  
  @Override
  public ServletInputStream getInputStream() throws IOException {
    if("application/json".equals(originalRequest.getContentType())){
      // Each call builds a fresh stream over the buffered body, so it can be read again; getBytes
      // uses UTF-8.
      final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
      
      return new ServletInputStream() {
        
        @Override
        public int read () throws IOException {
          return byteArrayInputStream.read();
        }

        public boolean isReady() {
          return false;
        }

        public void setReadListener(ReadListener readListener) {
        }

        public boolean isFinished() {
          return true;
        }
      };
    }else{
      return originalRequest.getInputStream();
    }
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // The original stream was used up in the constructor, so JSON requests read the buffered copy.
    if("application/json".equals(originalRequest.getContentType())){
      return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
    }else{
      return originalRequest.getReader();
    }
  }

}
