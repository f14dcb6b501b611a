package com.garletia.agent.dispatch;

import com.garletia.agent.jackson.AllowUnknownPropertiesContextResolver;

import java.net.URI;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.internal.util.collection.Value;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.internal.MessageBodyFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * REST dispatcher that creates & initializes the container and that handles requests.
 */
public class RestDispatcher {

	/**
	 * Base URI for Jersey's in-process service calls. Request URIs are built by appending the
	 * request path info to it, and routing is resolved relative to it.
	 */
	public static final String SERVLET_PATH = "http://localhost:8080/";

	private ServletContainer servletContainer;

	private Collection<?> restCallHandlers;

	/**
	 * Creates and initialises the dispatcher.
	 *
	 * @throws DispatcherInitialisationException In case the dispatcher could not be initialised.
	 */
	public void init() throws DispatcherInitialisationException {
		ResourceConfig resourceConfig = ResourceConfig.forApplication(
				new Application() {
					@Override
					public Set<Class<?>> getClasses() {
						return new HashSet<Class<?>>();
					}

					@Override
					public Set<Object> getSingletons() {
						// Copies restCallHandlers when Jersey asks for singletons, so
						// addRestListeners must be called before init. A null collection makes
						// this copy throw.
						return new HashSet<Object>(restCallHandlers);
					}
				});
		resourceConfig.packages("org.glassfish.jersey.examples.multipart");
		resourceConfig.register(AllowUnknownPropertiesContextResolver.class);
		resourceConfig.register(MultiPartFeature.class);

		servletContainer = new ServletContainer(resourceConfig);

		try {
			// Jersey is initialised with the config below, and any ServletException is rethrown as
			// DispatcherInitialisationException.
			servletContainer.init(new RestDispatcherServletConfig());
		} catch (ServletException e) {
			throw new DispatcherInitialisationException(e);
		}
	}

	/**
	 * Perform all required operations for the dispatcher to be ready.
	 */
	public void start() throws ServletException {
	}

	/**
	 * Dispatches the call to the endpoint that is specified in the parameters.
	 *
	 * @param request The request to be routed.
	 * @return The response to the request.
	 */
	public AgentHttpResponse dispatch(HttpServletRequest request) throws Exception {
		// Execution to the REST
		AgentHttpResponse response = new AgentHttpResponse();

		// All the request is sent to the dispatcher that will route to the correct handler
		Value<Integer> statusCode = servletContainer.service(URI.create(SERVLET_PATH), URI.create(SERVLET_PATH + request.getPathInfo()), request, response);

		// The status comes from Jersey's returned Value rather than from the response object
		// Jersey wrote to.
		response.setStatus(statusCode.get());

		return response;
	}

	/**
	 * Dispatches the call to the endpoint that is specified in the parameters.
	 *
	 * @param message The message to be routed.
	 * @return The response to the request.
	 */
	public String dispatch(String message) throws Exception {
		// Request parsing
		WSRequestParser wsRequestParser = new WSRequestParser(message);

		// Turns the raw message into a servlet request, so both dispatch paths route the same way.
		HttpServletRequest httpServletRequest = wsRequestParser.parse();

		AgentHttpResponse response = new AgentHttpResponse();

		// All the request is sent to the dispatcher that will route to the correct handler
		servletContainer.service(URI.create(SERVLET_PATH), URI.create(SERVLET_PATH + httpServletRequest.getPathInfo()), httpServletRequest, response);

		return response.asString();
	}

    public Object getMessageBodyFactory() {
        // Needs init to have run, because the injection manager comes from the initialised
        // container.
        InjectionManager im = servletContainer.getApplicationHandler().getInjectionManager();
        MessageBodyFactory bodyFactory = new MessageBodyFactory(null);
        bodyFactory.initialize(im);
        // Returned as Object. HttpBodyParser casts it back to MessageBodyFactory.
        return bodyFactory;
    }

    /**
     * Keeps the caller's collection itself. Changes made before init are seen when the singletons
     * are read.
     */
    public void addRestListeners(Collection<?> restCallHandles) {
        this.restCallHandlers = restCallHandles;
    }

    /**
	 * Servlet configuration for the RestDispatcher.
	 */
	private class RestDispatcherServletConfig implements ServletConfig {
		/**
		 * Provider class names are separated by ';' in this single init parameter.
		 */
		private final Map<String, String> initParameters = new HashMap<String, String>() {
			{
				put("jersey.config.server.provider.classnames", "org.glassfish.jersey.filter.LoggingFilter;org.glassfish.jersey.media.multipart.MultiPartFeature");
			}
		};

		@Override
		public String getServletName() {
			return "servlet-dispatcher";
		}

		@Override
		public ServletContext getServletContext() {
			// Each call builds a new context handler, so callers get a fresh context every time.
			ServletContextHandler servletContextHandler = new ServletContextHandler();
			return servletContextHandler.getServletContext();
		}

		@Override
		public String getInitParameter(String name) {
			return initParameters.get(name);
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			// ServletConfig requires an Enumeration, hence the Vector wrapper.
			return new Vector<String>(initParameters.keySet()).elements();
		}
	}
}
