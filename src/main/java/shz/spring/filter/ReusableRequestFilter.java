/*
 * Wraps each HTTP request so its body can be read more than once along the filter chain. The
 * wrapper copies the underlying stream into memory on the first getInputStream call. Every later
 * call, including those made through getReader, gets a new stream over the same bytes from the
 * start. Requests that are not HTTP pass through unwrapped.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 可复用请求流过滤器
 */
public class ReusableRequestFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request instanceof HttpServletRequest ? new ReusableRequest((HttpServletRequest) request) : request, response);
    }

    /**
     * 可复用请求
     */
    static final class ReusableRequest extends HttpServletRequestWrapper {
        /**
         * Null until the first read; afterwards it holds the whole body in memory for the rest of
         * the request.
         */
        private byte[] body;

        ReusableRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // 首次读取时缓存请求体,之后每次都从头读取
            if (body == null) body = StreamUtils.copyToByteArray(super.getInputStream());
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // Finished once the byte stream has nothing left; the in-memory stream never
                    // blocks, so isReady is always true.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Asynchronous reading is not supported on the cached body.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // Falls back to UTF-8 when the request declares no encoding; reading through
            // getInputStream means the reader also sees the cached body.
            String encoding = getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
        }
    }
}
