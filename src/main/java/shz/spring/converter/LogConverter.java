/*
 * Logs each JSON request and response body as UTF-8 text, while Spring's Jackson converter does
 * the actual reading and writing. On read, the incoming stream is drained into a byte array once,
 * logged, then replayed to the parent through a wrapper message that keeps the original headers.
 * On write, the object is serialized one extra time with the same mapper for the log line, then
 * the parent writes it.
 */
package shz.spring.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.StreamUtils;

/**
 * 日志转换器
 */
public class LogConverter extends MappingJackson2HttpMessageConverter {
    private static final Logger log = LoggerFactory.getLogger(LogConverter.class);

    /**
     * Autowired so the mapper used for logging and for conversion is the injected ObjectMapper
     * bean.
     */
    @Override
    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        super.setObjectMapper(objectMapper);
    }

    @Override
    public Object read(Type type, Class<?> contextClass, HttpInputMessage inputMessage) throws IOException {
        byte[] body = StreamUtils.copyToByteArray(inputMessage.getBody());
        log.info("请求体:{}", new String(body, StandardCharsets.UTF_8));
        // The original stream is already consumed, so the parent must read a fresh stream over the
        // copied bytes; each getBody call starts again at byte zero.
        return super.read(type, contextClass, new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public HttpHeaders getHeaders() {
                return inputMessage.getHeaders();
            }
        });
    }

    @Override
    protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
        // Serializes twice: once here for the log, once in the parent for output.
        log.info("响应体:{}", getObjectMapper().writeValueAsString(object));
        super.writeInternal(object, type, outputMessage);
    }
}
