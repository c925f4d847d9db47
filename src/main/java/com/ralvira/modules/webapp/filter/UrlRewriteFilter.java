/*
 * Servlet filter base whose doFilter hands the chain a wrapper, BufferedResponse, that collects
 * every byte and character the page writes into one shared in-memory buffer. Nothing reaches the
 * real response until the chain has returned. Only then are the bytes read back, rewritten by the
 * subclass where the type calls for it, and written out once. The wrapper holds back
 * content-length calls so that only the final length is sent.
 */
package com.ralvira.modules.webapp.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Buffers what the page writes and hands an HTML or WML body to doReplace; what that returns is
 * written with its own content length. Other bodies pass unchanged.
 */
public abstract class UrlRewriteFilter implements Filter {

    /**
     * Kept from init so that subclasses can read their init parameters through getFilterConfig.
     */
    private FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        BufferedResponse buffered = new BufferedResponse((HttpServletResponse) response);
        // Everything downstream writes goes into the buffer, not to the client.
        chain.doFilter(request, buffered);
        // This has to come after the chain, so that text still held in the PrintWriter is flushed
        // into the buffer first.
        byte[] body = buffered.getBody();
        // The wrapper passes setContentType through to the real response, so this is the type the
        // page set.
        String type = response.getContentType();
        if (type != null && (type.contains("html") || type.contains("wml"))) {
            String charset = response.getCharacterEncoding();
            // Example: a text/html;charset=UTF-8 page is decoded as UTF-8, rewritten and encoded
            // back as UTF-8, so its byte count can differ from what the page wrote.
            body = doReplace(new String(body, charset), request, response).getBytes(charset);
        }
        // The length comes from the final bytes, so a body that grew when rewritten is still
        // reported correctly.
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    protected abstract String doReplace(String content, ServletRequest request, ServletResponse response);

    private static class BufferedResponse extends HttpServletResponseWrapper {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private PrintWriter writer;

        BufferedResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * Flushing first pushes any characters still held by the writer's encoder into the buffer.
         */
        byte[] getBody() {
            if (writer != null) {
                writer.flush();
            }
            return buffer.toByteArray();
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // Each call makes a new stream object, but all of them write into the same buffer.
            return new ServletOutputStream() {
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }

                // Writes go to memory and never block, so this returns true, and the write
                // listener is never called.
                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener listener) {
                }
            };
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // The writer is made once so that later calls share its pending text, and it takes the
            // encoding that is set at the time of the first call.
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
            }
            return writer;
        }

        /**
         * Ignored so that the length the page declares is not sent before the body has been
         * rewritten.
         */
        @Override
        public void setContentLength(int len) {
        }

        @Override
        public void setContentLengthLong(long len) {
        }

        @Override
        public void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
        }
    }
}
