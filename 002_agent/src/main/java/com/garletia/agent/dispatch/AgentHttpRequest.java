/*
 * Adapts an Apache HttpCore HttpRequest to the servlet HttpServletRequest interface and can also
 * write it back out as raw HTTP bytes. Header accessors read the wrapped request, mostly through
 * firstHeaderValue, and path and method accessors read its request line. Sessions, authentication,
 * attributes, parameters, async and dispatching return fixed values, empty results or null.
 * asByteArray writes the request line, headers and any entity body into a byte array once and
 * caches it in requestAsByteArray. For entity-enclosing requests it first sets Content-Length and
 * adds Content-Encoding on the wrapped request, so header accessors called afterwards see those
 * headers.
 */
package com.garletia.agent.dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class AgentHttpRequest implements HttpServletRequest, AgentMessage {

    /**
     * The wrapped request that every accessor reads, and that asByteArray changes by setting and
     * adding headers on it.
     */
    private HttpRequest httpRequest;

    /**
     * Cache for the serialised form, null until asByteArray first runs. Because it is public, any
     * code can set it, and asByteArray then returns that array as it is, even if the wrapped
     * request has changed since.
     */
    public byte[] requestAsByteArray = null;

    public AgentHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
     * Returns the scheme token before the first space of the Authorization header, so "Bearer abc"
     * gives "Bearer". A value with no space is returned whole, and a missing header gives null.
     */
    public String getAuthType() {
        String authorization = firstHeaderValue("Authorization");
        if (authorization == null) {
            return null;
        }
        int space = authorization.indexOf(' ');
        return space == -1 ? authorization : authorization.substring(0, space);
    }

    /**
     * Builds one Cookie from each element of every Cookie header. HttpCore splits elements on
     * commas, so "a=1, b=2" gives cookies a and b. Pairs separated by semicolons become parameters
     * of one element and are not turned into cookies. With no headers the result is an empty
     * array.
     */
    public Cookie[] getCookies() {
        Header[] headers = httpRequest.getHeaders("Cookie");
        if (headers == null) {
            return new Cookie[0];
        }
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Header header : headers) {
            HeaderElement[] elements = header.getElements();
            if (elements != null) {
                for (HeaderElement element : elements) {
                    cookies.add(new Cookie(element.getName(), element.getValue()));
                }
            }
        }
        return cookies.toArray(new Cookie[0]);
    }

    /**
     * Parses the RFC 1123 date format; "Sun, 06 Nov 1994 08:49:37 GMT" gives 784111777000. A
     * missing header gives 0, and text that does not match throws IllegalArgumentException. A new
     * formatter is built on each call because SimpleDateFormat is not thread-safe.
     */
    public long getDateHeader(String name) {
        String date = firstHeaderValue(name);
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("The header " + name + " is not a valid HTTP date", e);
        }
    }

    public String getHeader(String name) {
        return firstHeaderValue(name);
    }

    /**
     * Collects every value for the name in header order; with none it returns an empty
     * enumeration. Vector is used because it supplies the Enumeration that the servlet interface
     * requires.
     */
    public Enumeration<String> getHeaders(String name) {
        Vector<String> headerValues = new Vector<String>();
        Header[] headers = httpRequest.getHeaders(name);
        if (headers != null) {
            for (Header header : headers) {
                headerValues.add(header.getValue());
            }
        }
        return headerValues.elements();
    }

    /**
     * Lists the name of each header in order, so a header that appears twice is listed twice.
     */
    public Enumeration<String> getHeaderNames() {
        Vector<String> headerValues = new Vector<String>();
        Header[] headers = httpRequest.getAllHeaders();
        if (headers != null) {
            for (Header header : headers) {
                headerValues.add(header.getName());
            }
        }
        return headerValues.elements();
    }

    public int getIntHeader(String name) {
        String headerValue = firstHeaderValue(name);
        // A missing header gives 0; "12" gives 12; a value that is not a number throws
        // NumberFormatException.
        return headerValue == null ? 0 : Integer.parseInt(headerValue);
    }

    public String getMethod() {
        return httpRequest.getRequestLine().getMethod();
    }

    public String getPathInfo() {
        // Returns the whole request-line URI, query string included, so "/a/b?x=1" gives
        // "/a/b?x=1". getPathTranslated and getRequestURI return the same value.
        return httpRequest.getRequestLine().getUri();
    }

    public String getPathTranslated() {
        return httpRequest.getRequestLine().getUri();
    }

    public String getContextPath() {
        return "/";
    }

    public String getQueryString() {
        String uri = httpRequest.getRequestLine().getUri();
        int question = uri.indexOf('?');
        // Returns the text after the first '?': "/a?x=1&y=2" gives "x=1&y=2", "/a?" gives "", and
        // a URI with no '?' gives null.
        return question == -1 ? null : uri.substring(question + 1);
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        return httpRequest.getRequestLine().getUri();
    }

    public StringBuffer getRequestURL() {
        // The URL holds only the URI, with no scheme, host or port in front of it.
        return new StringBuffer(getRequestURI());
    }

    public String getServletPath() {
        return "/";
    }

    public HttpSession getSession(boolean create) {
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public boolean isRequestedSessionIdValid() {
        return true;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return true;
    }

    public boolean isRequestedSessionIdFromURL() {
        return true;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return true;
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        return false;
    }

    public void login(String username, String password) throws ServletException {
    }

    public void logout() throws ServletException {
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        return Collections.<Part>emptyList();
    }

    public Part getPart(String name) throws IOException, ServletException {
        return null;
    }

    public Object getAttribute(String name) {
        return null;
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.emptyEnumeration();
    }

    public String getCharacterEncoding() {
        // Returns the Content-Encoding header, which asByteArray sets to "UTF-8" on
        // entity-enclosing requests.
        return firstHeaderValue("Content-Encoding");
    }

    public void setCharacterEncoding(String env) throws UnsupportedEncodingException {

    }

    public int getContentLength() {
        // Reads through getIntHeader, so a missing Content-Length gives 0 and a value that is not
        // a number throws NumberFormatException.
        return getIntHeader("Content-Length");
    }

    public String getContentType() {
        return firstHeaderValue("Content-Type");
    }

    public ServletInputStream getInputStream() throws IOException {
        // Each call returns a new stream that reads the entity content one byte at a time. A
        // request without an entity reports end of stream on its first read.
        return new ServletInputStream() {
            private boolean finished;

            @Override
            public int read() throws IOException {
                if (httpRequest instanceof BasicHttpEntityEnclosingRequest) {
                    int read = ((BasicHttpEntityEnclosingRequest) httpRequest).getEntity().getContent().read();
                    // The stream counts as finished only once a read has returned -1.
                    finished = read == -1;
                    return read;
                } else {
                    finished = true;
                    return -1;
                }
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public boolean isReady() {
                // Reads block until data is available, so the stream always reports itself ready.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are supported, so registering a listener for non-blocking
                // reads is refused.
                throw new UnsupportedOperationException("The request body is read synchronously");
            }
        };
    }

    public long getContentLengthLong() {
        // Widens the int result, so a length above Integer.MAX_VALUE fails when getIntHeader
        // parses it.
        return getContentLength();
    }

    public String changeSessionId() {
        return null;
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        throw new UnsupportedOperationException("A WebSocket request cannot be upgraded");
    }

    public String getParameter(String name) {
        return null;
    }

    public Enumeration<String> getParameterNames() {
        return null;
    }

    public String[] getParameterValues(String name) {
        // Returns an empty array rather than null for every name.
        return new String[]{};
    }

    public Map<String, String[]> getParameterMap() {
        return null;
    }

    public String getProtocol() {
        // Returns the protocol name without its version, so "HTTP/1.1" gives "HTTP".
        return httpRequest.getProtocolVersion().getProtocol();
    }

    public String getScheme() {
        return null;
    }

    public String getServerName() {
        return "localhost";
    }

    public int getServerPort() {
        return 8080;
    }

    public BufferedReader getReader() throws IOException {
        return null;
    }

    public String getRemoteAddr() {
        return "localhost";
    }

    public String getRemoteHost() {
        return "localhost";
    }

    public void setAttribute(String name, Object o) {

    }

    public void removeAttribute(String name) {

    }

    public Locale getLocale() {
        return Locale.US;
    }

    public Enumeration<Locale> getLocales() {
        return null;
    }

    public boolean isSecure() {
        return true;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }

    public int getRemotePort() {
        return 0;
    }

    public String getLocalName() {
        return null;
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return 8080;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public AsyncContext startAsync() throws IllegalStateException {
        return null;
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
            throws IllegalStateException {
        return null;
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        return null;
    }

    public DispatcherType getDispatcherType() {
        return null;
    }

    /**
     * Shared lookup for single-valued headers. It returns the value of the first header whose name
     * matches ignoring case, as HttpCore compares names, or null when there is none.
     */
    private String firstHeaderValue(String name) {
        Header header = httpRequest.getFirstHeader(name);
        if (header != null) {
            return header.getValue();
        }
        return null;
    }

    @Override
    public String asString() {
        // Decodes the serialised bytes with the platform default charset.
        return new String(asByteArray());
    }

    @Override
    public byte[] asByteArray() {
        // Serialises only on the first call; later calls return the cached array.
        if (requestAsByteArray == null) {
            try {
                // See SessionInputBufferImpl & SessionOutputBufferImpl
                // for how to read & write chunked data
                SessionOutputBufferImpl sessionOutputBuffer = new SessionOutputBufferImpl(
                        new HttpTransportMetricsImpl(), 100);
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                sessionOutputBuffer.bind(outstream);
                // The writer emits the request line, the headers and the blank line that ends
                // them, but not the body.
                DefaultHttpRequestWriter writer = new DefaultHttpRequestWriter(sessionOutputBuffer);

                if (httpRequest instanceof BasicHttpEntityEnclosingRequest) {
                    // The body is read fully into memory first, so its exact length is known
                    // before the headers are written.
                    ByteArrayOutputStream bodyOutStream = new ByteArrayOutputStream();
                    ((BasicHttpEntityEnclosingRequest) httpRequest).getEntity().writeTo(bodyOutStream);
                    byte[] bytes = bodyOutStream.toByteArray();
                    // setHeader replaces any existing Content-Length, so an 11-byte body always
                    // yields "Content-Length: 11" whatever the header said before.
                    httpRequest.setHeader(new BasicHeader("Content-Length", String.valueOf(bytes.length)));
                    // addHeader appends, so an existing Content-Encoding header stays alongside
                    // this one.
                    httpRequest.addHeader(new BasicHeader("Content-Encoding", "UTF-8"));
                    writer.write(httpRequest);
                    // The body goes through the same buffer after the headers, so it follows the
                    // blank line in the output.
                    sessionOutputBuffer.write(bytes, 0, bytes.length);
                } else {
                    writer.write(httpRequest);
                }

                // Without this flush, up to 100 bytes still held in the session buffer would be
                // missing from the result.
                sessionOutputBuffer.flush();
                outstream.flush();
                requestAsByteArray = outstream.toByteArray();
                return requestAsByteArray;
            } catch (HttpException e) {
                // Serialisation failures are wrapped unchecked, so asByteArray declares no checked
                // exceptions.
                throw new RuntimeException("The Agent response could not be serialised to an HTTP response", e);
            } catch (IOException e) {
                throw new RuntimeException("The Agent response could not be serialised to an HTTP response", e);
            }
        } else {
            return requestAsByteArray;
        }
    }

}
