/*
 * Logs each HTTP exchange that passes through the Agent API. At debug level it logs the request
 * line and the response status. At trace level it also logs headers and captured content. The
 * request and response are wrapped before the chain runs, and downstream filters and resources
 * receive the wrapped pair.
 */
package com.garletia.agent.rest;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class makes a filter for logging all HTTP traffic in Agent
 */
public class RequestLoggingFilter implements Filter {

  private static final Logger LOGGER = LogManager.getLogger(AgentRestLayer.class);

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  @Override
  public void destroy() {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
      ServletException {

    HttpServletRequest properRequest = (HttpServletRequest) request;
    HttpServletResponse properResponse = (HttpServletResponse) response;
    // Building this wrapper already reads a JSON request body to its end. From here on only the
    // wrapper can supply that body, so handing properRequest down the chain would give resources
    // an exhausted stream.
    AgentRequestWrapper wrappedRequest = new AgentRequestWrapper(properRequest);
    AgentResponseWrapper wrappedResponse = new AgentResponseWrapper(properResponse);
    LOGGER.debug("Received request : " + properRequest.getMethod() + " " + properRequest.getRequestURI() + " "
        + properRequest.getProtocol());
    // Unless trace is enabled, this whole block is skipped, so the header walk and string building
    // cost nothing in normal operation.
    if (LOGGER.isTraceEnabled()) {
      StringBuilder requestString = new StringBuilder();
      requestString.append("Full Request:\n");
      requestString.append(properRequest.getMethod());
      requestString.append(" ");
      requestString.append(properRequest.getRequestURI());
      requestString.append(" ");
      requestString.append(properRequest.getProtocol());
      requestString.append("\n");
      // Names come from the wrapper, which passes the call through to the original request, while
      // values are read from properRequest; both see the same headers.
      Enumeration<String> iterator = wrappedRequest.getHeaderNames();
      while (iterator.hasMoreElements()) {
        String header = iterator.nextElement();
        requestString.append(header);
        requestString.append(": ");
        // the authorization token must not end up in the logs
        if ("Authorization".equalsIgnoreCase(header)) {
          requestString.append("*****");
        } else {
          requestString.append(properRequest.getHeader(header));
        }
        requestString.append("\n");
      }
      requestString.append("\n");
      LOGGER.trace(requestString.toString());
      // A null content type takes the else branch. Only an exact match with
      // application/octet-stream, with no parameters, gets the placeholder text.
      if (properRequest.getContentType() != null && (properRequest.getContentType().equals("application/octet-stream"))) {
        requestString.append("Request body is a binary string");
      } else {
        requestString.append(wrappedResponse.getWriter().getCopy());
      }
      LOGGER.trace(requestString.toString());
    }
    filterChain.doFilter(wrappedRequest, wrappedResponse);
    // The status is read after the chain returns, so it shows whatever the resource set.
    LOGGER.debug("Responding to request: " + properRequest.getProtocol() + " " + properResponse.getStatus());
    if (LOGGER.isTraceEnabled()) {
      StringBuilder responseString = new StringBuilder();
      responseString.append("Full Response:\n");
      responseString.append(properRequest.getProtocol());
      responseString.append(" ");
      responseString.append(properResponse.getStatus());
      responseString.append("\n");

      // Each name appears once and getHeader returns only its first value, so a header sent
      // several times shows a single value here.
      for (String header : properResponse.getHeaderNames()) {
        responseString.append(header);
        responseString.append(": ");
        responseString.append(properResponse.getHeader(header));
        responseString.append("\n");
      }
      responseString.append("\n");
      responseString.append(wrappedResponse.getWriter().getCopy());
      LOGGER.trace(responseString.toString());

    }
  }



}
