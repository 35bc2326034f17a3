/*
 * Starts the full example application on a random port and checks it over HTTP and through direct
 * controller calls. It covers queries on seeded rows, id generation, parameter annotations present
 * at runtime, date binding, body logging, early body reads, and Sex and SmsCode validation.
 * LogReadType is replaced by a Mockito mock, so tests can verify the setIn, setOut, record and log
 * calls made around traced methods.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;

import shz.PRException;
import shz.jdbc.annotation.Param;
import shz.jdbc.annotation.Where;
import shz.jdbc.enums.Condition;
import shz.spring.BeanContainer;
import shz.tuple.Tuple2;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    ApplicationContext context;
    @Autowired
    ExampleController controller;
    /**
     * As a mock, record does nothing unless stubbed, and every call on it can be verified.
     */
    @MockBean
    LogReadType readType;

    private String get(String url) {
        return rest.getForObject(url, String.class);
    }

    private int status(String url) {
        // TestRestTemplate does not throw on 4xx responses, so error statuses can be asserted
        // directly.
        return rest.getForEntity(url, String.class).getStatusCodeValue();
    }

    private String post(String url, Object body) {
        return rest.postForObject(url, body, String.class);
    }

    @Test
    void queries() {
        // BeanContainer's static context must be the context this test runs in.
        assertSame(context, BeanContainer.getContext());
        assertEquals("{\"id\":1,\"userName\":\"ann\",\"age\":20}", get("/persons/name?userName=ann"));
        // No matching row gives an empty body, because a single-result lookup over an empty list
        // returns null.
        assertNull(get("/persons/name?userName=nobody"));
        // Expects exactly two seeded rows with age of at least 25.
        assertEquals("2", get("/persons/count?age=25"));
    }

    @Test
    void derivedSelects() {
        assertEquals("[{\"id\":2,\"userName\":\"bob\",\"age\":30}]", get("/persons?userName=bob"));
        // Conditions combine with and: of ids 1 and 2, only bob (age 30) lies in 25..45, and ann
        // (age 20) does not.
        assertEquals("[{\"id\":2,\"userName\":\"bob\",\"age\":30}]", get("/persons?min=25&max=45&id=1,2"));
        assertEquals("[{\"id\":1,\"userName\":\"ann\",\"age\":20},{\"id\":3,\"userName\":\"cid\",\"age\":40}]", get("/persons/ids?id=1,3"));
    }

    @Test
    void insertTakesSnowflakeId() {
        Person person = rest.postForObject("/persons", Map.of("userName", "eve"), Person.class);
        long id = person.getId();
        // Bits 12–16 hold the workerId and bits 17–21 the dataCenterId, so the configured values
        // are expected to be 3 and 1.
        assertEquals(3, id >> 12 & 31);
        assertEquals(1, id >> 17 & 31);
        // The stored row is expected to have age 18, although the request sent no age.
        assertEquals("{\"id\":" + id + ",\"userName\":\"eve\",\"age\":18}", get("/persons/name?userName=eve"));
    }

    @Test
    void processorAddsParamAndWhere() throws NoSuchMethodException {
        // The source declares no @Param or @Where on these parameters, yet the compiled methods
        // are expected to carry them.
        assertEquals("userName", PersonRepository.class.getMethod("findByName", String.class).getParameters()[0].getAnnotation(Param.class).value());
        List<String> where = Arrays.stream(PersonRepository.class.getMethod("find", String.class, Tuple2.class, List.class).getParameters())
                .map(p -> p.getAnnotation(Where.class)).map(w -> w.column() + " " + w.condition()).toList();
        // Expects one @Where per parameter of find, in parameter order.
        assertEquals(List.of("user_name EQ", "age BETWEEN", "id IN"), where);
        assertEquals(Condition.IN, PersonRepository.class.getMethod("findByIds", Long[].class).getParameters()[0].getAnnotation(Where.class).condition());
    }

    @Test
    void dateParameters() {
        // Dates are expected as yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd for LocalDate.
        assertEquals("{\"date\":\"2024-01-02 03:04:05\",\"localDate\":\"2024-01-02\",\"localDateTime\":\"2024-01-02 03:04:05\"}",
                get("/dates?date=2024-01-02 03:04:05&localDate=2024-01-02&localDateTime=2024-01-02 03:04:05"));
        // A date-only value for date binds to midnight, and a blank localDate binds to null.
        assertEquals("{\"date\":\"2024-01-02 00:00:00\",\"localDate\":null,\"localDateTime\":null}", get("/dates?date=2024-01-02&localDate= "));
        // Any other shape, such as a slash-separated date or a date-only LocalDateTime, is
        // rejected with 400.
        assertEquals(400, status("/dates?localDate=02/01/2024"));
        assertEquals(400, status("/dates?localDateTime=2024-01-02"));
    }

    @Test
    void jsonDatesAreReadWrittenAndLogged(CapturedOutput output) {
        Map<String, String> dates = Map.of("date", "2024-01-02", "localDate", "2024-01-02", "localDateTime", "2024-01-02 03:04:05");
        assertEquals("{\"date\":\"2024-01-02 00:00:00\",\"localDate\":\"2024-01-02\",\"localDateTime\":\"2024-01-02 03:04:05\"}", post("/dates", dates));
        // Request and response bodies are expected in standard output with these prefixes.
        assertTrue(output.getOut().contains("请求体:{"));
        assertTrue(output.getOut().contains("响应体:{\"date\":\"2024-01-02 00:00:00\""));
        // A badly formatted JSON date comes back as the default error body with status 400.
        assertTrue(post("/dates", Map.of("localDate", "2024/01/02")).contains("\"status\":400"));
    }

    @Test
    void bodyIsReadBeforeController() {
        // peek holds the raw JSON text and body the parsed map, so both reads of the same body
        // must succeed.
        assertEquals(Map.of("peek", "{\"a\":1}", "body", Map.of("a", 1)), rest.postForObject("/echo", Map.of("a", 1), Map.class));
    }

    @Test
    void sexAndSmsCodeAreValidated() {
        assertEquals("ok", get("/valid?sex=M&smsCode=a1B2"));
        // Empty values pass both constraints.
        assertEquals("ok", get("/valid?sex=&smsCode="));
        // sex=X and smsCode=12 each fail, whether sent as query parameters or in a form body.
        assertEquals(400, status("/valid?sex=X"));
        assertEquals(400, status("/valid?smsCode=12"));
        assertEquals("ok", post("/valid", Map.of("sex", "F", "smsCode", "")));
        assertTrue(post("/valid", Map.of("sex", "X")).contains("\"status\":400"));
        assertTrue(post("/valid", Map.of("smsCode", "12")).contains("\"status\":400"));
    }

    @Test
    void tracedCallRecordsInAndOut() {
        // Calls the controller bean directly, so tracing happens without HTTP.
        Person person = controller.findByName("ann");
        verify(readType).setIn("ann");
        verify(readType).setOut(person);
        // A successful call records with a null cause.
        verify(readType).record(any(), isNull());
    }

    @Test
    void failingCallRecordsCause() {
        Person person = new Person();
        person.setId(1L);
        // Inserting a person with only id 1 set is expected to throw, and record receives that
        // same exception.
        PRException e = assertThrows(PRException.class, () -> controller.insert(person));
        verify(readType).record(any(), eq(e));
    }

    @Test
    void failingRecordKeepsResult() {
        // A throwing record must leave the controller's result unchanged; the error is expected to
        // go to log instead.
        doThrow(new IllegalStateException()).when(readType).record(any(), any());
        assertEquals(20, controller.findByName("ann").getAge());
        verify(readType).log(isA(IllegalStateException.class));
    }
}
