/*
 * Declares person data access as an interface with no implementation. @Query methods run their SQL
 * with named parameters, while find, findByIds and insert get SQL built from parameter conditions
 * or from entity fields.
 */
package example;

import java.util.List;

import shz.jdbc.annotation.Query;
import shz.jdbc.annotation.Repository;
import shz.tuple.Tuple2;

/**
 * 人员仓储
 */
@Repository
public interface PersonRepository {
    @Query("select * from person where user_name = :userName")
    Person findByName(String userName);

    @Query("select count(*) from person where age >= :age")
    Long countFrom(Integer age);

    List<Person> find(String userName, Tuple2<Integer, Integer> age, List<Long> id);

    List<Person> findByIds(Long[] id);

    int insert(Person person);
}
