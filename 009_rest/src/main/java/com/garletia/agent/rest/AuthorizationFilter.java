package com.garletia.agent.rest;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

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
import org.eclipse.jetty.http.HttpHeader;

/**
 * Implementation of Java Servlet's Filter to intercept requests to Agent API
 * in order to perform authorization checking
 *
 */
public class AuthorizationFilter implements Filter {

  private static final Logger LOGGER = LogManager.getLogger(AuthorizationFilter.class);
  /**
   * The enum constant name, "AUTHORIZATION"; servlet header lookup ignores case.
   */
  private static final String HEADER_AUTHORIZATION_KEY = HttpHeader.AUTHORIZATION.name();
  /**
   * Read on every request, so setting or clearing the property takes effect without a restart.
   */
  private static final String PROPERTY_AUTHORIZATION_TOKEN = "agent-token-authorization";
  
  @Override
  public void init(FilterConfig filterConfig) {
    // NOOP
  }

  @Override
  public void destroy() {
    // NOOP
  }

  /**
   * With no token property every request passes. Otherwise a missing header gives 400, a non-UUID
   * header gives 401 with an error logged, and a well-formed but different token gives 401. Other
   * exceptions from the chain propagate.
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest properRequest = (HttpServletRequest) request;
    HttpServletResponse properResponse = (HttpServletResponse) response;
    LOGGER.debug("Received request : " + properRequest.getMethod() + " " + properRequest.getRequestURI() + " "
        + properRequest.getProtocol());

    try {
      authenticateIfNeeded(properRequest);
      filterChain.doFilter(request, response);
    } catch (MissingAuthorizationException e) {
      properResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
    } catch (AuthorizationFailedException e) {
      properResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    } catch (TokenInvalidFormatException e) {
      LOGGER.error("Authotization token has an invalid format: must be an UUID string.");
      properResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

  }

  /*
   * Returns the token set into System Properties
   *
   * @return The authorization token
   */
  private Optional<String> getAuthorizationToken() {
    return Optional.ofNullable(System.getProperty(PROPERTY_AUTHORIZATION_TOKEN));
  }
  
  /*
   * Returns true if the property token exists - in such case, the API must only
   * accept incoming requests accompanied with the Authorization header
   *
   * @return True if API must only accept authorized requests, false otherwise
   */
  private boolean doesRequestMustBeAuthorized() {
    return getAuthorizationToken().isPresent();
  }
  
  /*
   * Retrieve the "Authorization" header's value
   *
   * @param properRequest The incoming request to be parsed
   * @return A String with the Authorization header's value, empty if not present
   */
  private Optional<String> getAuthenticationValue(HttpServletRequest properRequest) {
    return Optional.ofNullable(properRequest.getHeader(HEADER_AUTHORIZATION_KEY));
  }

  /*
   * Checks whether the incoming request must be authenticated and, in such case,
   * validate it
   *
   * @param request The incoming request
   *
   * @throws MissingAuthorizationException if there is no authorization header and
   * it is needed
   * 
   * @throws AuthorizationFailedException if the authorization header is present
   * but it is invalid
   * 
   * @throws TokenInvalidFormatException if token format is invalid
   */
  private void authenticateIfNeeded(HttpServletRequest request) throws MissingAuthorizationException,
      AuthorizationFailedException, TokenInvalidFormatException {
    if (doesRequestMustBeAuthorized()) {
      authenticate(request);
    }
  }

  /*
   * Verify that the Authorization header's value it is a well-formed token
   *
   * @param token A String containing the Authorization header's value
   */
  private void validateAuthorizationToken(String token) throws TokenInvalidFormatException {
    try {
      // Only the UUID format is checked here; the value itself is compared in authenticate.
      UUID.fromString(token);
    }catch (Exception e) {
      throw new TokenInvalidFormatException();
    }
    
  }
  
  
  /*
   * Performs authentication for the incoming request
   *
   * @param request The incoming request
   *
   * @throws MissingAuthorizationException if there is no authorization header and
   * it is needed
   * 
   * @throws AuthorizationFailedException if the authorization header is present
   * but it is invalid
   * 
   * @throws TokenInvalidFormatException if token format is invalid
   */
  private void authenticate(HttpServletRequest request) throws MissingAuthorizationException,
      AuthorizationFailedException, TokenInvalidFormatException {
    String token = getAuthenticationValue(request)
        .orElseThrow(() -> new MissingAuthorizationException());
    // A well-formed header is still rejected unless it matches the configured token.
    validateAuthorizationToken(token);
    
    // Exact, case-sensitive comparison, so an uppercase UUID does not match its lowercase form.
    // get() relies on authenticateIfNeeded having found the property set.
    if(!getAuthorizationToken().get().equals(token)) {
      throw new AuthorizationFailedException();
    }
  }
  
  /*
   * Exception for BAD_REQUEST due to missing authorization header
   */
  private static class MissingAuthorizationException extends Exception {}
  
  /*
   * Exception for UNAUTHORIZED request due to authorization failure
   */
  private static class AuthorizationFailedException extends Exception {}
  
  /*
   * Exception for UNAUTHORIZED request due to token format failure
   */
  private static class TokenInvalidFormatException extends Exception {}

}
