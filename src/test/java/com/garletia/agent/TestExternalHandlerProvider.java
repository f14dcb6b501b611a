/*
 * Registers one external handler, as a module jar would: EchoHandler, a singleton JAX-RS resource
 * at path echo. Its GET answers plain text, its role method reports the caller's admin role and
 * the servlet authentication result, and its POST returns the JSON body it was given with an
 * echoed flag added. The REST transport tests reach it under /mule/echo.
 */
package com.garletia.agent;

import com.google.inject.Binder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.handlers.ExternalMessageHandler;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

/**
 * Binds an external handler of the tests' own, as a module jar would: no handler is part of the
 * build.
 */
public class TestExternalHandlerProvider extends BaseModuleProvider {

  @Override
  protected void configureModule(Binder binder) {
    bindExternalHandler(binder, EchoHandler.class);
  }

  @Named("test.echo.handler")
  @Singleton
  @Path("echo")
  public static class EchoHandler implements ExternalMessageHandler {

    /**
     * Starts true; enable only sets this flag, and none of the resource methods read it.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
      return enabled;
    }

    public void enable(boolean state) {
      enabled = state;
    }

    @GET
    @Produces("text/plain")
    public String get() {
      return "echo";
    }

    @GET
    @Path("role")
    @Produces("text/plain")
    public String role(@Context SecurityContext securityContext, @Context HttpServletRequest request,
        @Context HttpServletResponse response) throws Exception {
      // Two booleans joined by a comma, such as "true,false": first the admin role check, then the
      // result of asking the servlet request to authenticate through the response.
      return securityContext.isUserInRole("admin") + "," + request.authenticate(response);
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Map<String, Object> post(Map<String, Object> body) {
      // Changes and returns the same map, so the reply keeps the client's fields and gains
      // echoed=true.
      body.put("echoed", true);
      return body;
    }
  }
}
