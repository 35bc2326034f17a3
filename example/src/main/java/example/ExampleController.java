/*
 * Exposes HTTP endpoints over PersonRepository for single lookups, counts, filtered and id-list
 * queries, and inserts. It also has endpoints that echo date parameters, echo a body next to the
 * interceptor's "peek" copy, and check Sex and SmsCode constraints. findByName and insert are
 * marked @Traced under those names. Constraint violations on request parameters become 400
 * responses through refused.
 */
package example;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import shz.spring.valid.Sex;
import shz.spring.valid.SmsCode;
import shz.tuple.Tuple2;

/**
 * 示例控制器
 */
@RestController
@Validated
public class ExampleController {
    private final PersonRepository repository;

    public ExampleController(PersonRepository repository) {
        this.repository = repository;
    }

    /**
     * "findByName" is the value TracedHandler receives when it builds the Trace for this method.
     */
    @Traced("findByName")
    @GetMapping("/persons/name")
    public Person findByName(@RequestParam String userName) {
        return repository.findByName(userName);
    }

    @GetMapping("/persons/count")
    public Long countFrom(@RequestParam Integer age) {
        return repository.countFrom(age);
    }

    @GetMapping("/persons")
    public List<Person> find(@RequestParam(required = false) String userName, @RequestParam(required = false) Integer min,
                             @RequestParam(required = false) Integer max, @RequestParam(required = false) List<Long> id) {
        // The age range applies only when min is given. For example, min=25&max=45 passes the pair
        // (25, 45) for BETWEEN, while a missing min passes null, so no age condition is added.
        return repository.find(userName, min == null ? null : Tuple2.apply(min, max), id);
    }

    @GetMapping("/persons/ids")
    public List<Person> findByIds(@RequestParam Long[] id) {
        // Comma-separated values bind as an array, so id=1,3 gives {1, 3}.
        return repository.findByIds(id);
    }

    @Traced("insert")
    @PostMapping("/persons")
    public Person insert(@RequestBody Person person) {
        repository.insert(person);
        // Returns the same instance given to insert, so an id set on it during insert appears in
        // the response.
        return person;
    }

    @GetMapping("/dates")
    public Dates dates(@RequestParam(required = false) Date date, @RequestParam(required = false) LocalDate localDate,
                       @RequestParam(required = false) LocalDateTime localDateTime) {
        // Any parameter left out of the query stays null in the returned object.
        Dates dates = new Dates();
        dates.date = date;
        dates.localDate = localDate;
        dates.localDateTime = localDateTime;
        return dates;
    }

    @PostMapping("/dates")
    public Dates dates(@RequestBody Dates dates) {
        return dates;
    }

    @PostMapping("/echo")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        // Map.of rejects null values, so this needs the interceptor to have stored "peek" first.
        return Map.of("peek", request.getAttribute("peek"), "body", body);
    }

    @GetMapping("/valid")
    public String valid(@RequestParam(required = false) @Sex String sex, @RequestParam(required = false) @SmsCode String smsCode) {
        return "ok";
    }

    @PostMapping("/valid")
    public String valid(@RequestBody @Valid Form form) {
        return "ok";
    }

    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public String refused(ConstraintViolationException e) {
        // The violation text becomes the response body, sent with status 400.
        return e.getMessage();
    }

    /**
     * 时间
     */
    public static class Dates {
        /**
         * The public fields are bound from and written to JSON directly, with no accessors.
         */
        public Date date;
        public LocalDate localDate;
        public LocalDateTime localDateTime;
    }

    /**
     * 表单
     */
    public static class Form {
        @Sex
        public String sex;
        @SmsCode
        public String smsCode;
    }
}
