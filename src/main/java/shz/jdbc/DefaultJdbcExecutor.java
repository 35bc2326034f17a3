/*
 * Runs repository interface methods through NamedParameterJdbcTemplate and picks the SQL from the
 * method's shape. A @Query method runs its text with @Param arguments bound by name. A single
 * parameter without @Where is inserted as an entity. Any other method selects from the table named
 * after its result type, with one condition per non-null @Where argument. The declared return type
 * decides between a list and a single value.
 */
package shz.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.springframework.core.ResolvableType;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

import shz.AccessibleHelp;
import shz.id.IdProducer;
import shz.jdbc.annotation.Param;
import shz.jdbc.annotation.Query;
import shz.jdbc.annotation.Where;
import shz.jdbc.db.DBHelp;
import shz.tuple.Tuple2;

/**
 * 默认jdbc执行器
 */
public class DefaultJdbcExecutor implements JdbcExecutor {
    private final NamedParameterJdbcTemplate template;
    /**
     * May stay null, and then insert leaves a null id out of the statement.
     */
    private IdProducer<?, ?> idProducer;

    public DefaultJdbcExecutor(DataSource dataSource) {
        this.template = new NamedParameterJdbcTemplate(dataSource);
    }

    public void setIdProducer(IdProducer<?, ?> idProducer) {
        this.idProducer = idProducer;
    }

    @Override
    public Object proxyExecute(Method method, Object[] args) {
        Parameter[] parameters = method.getParameters();
        MapSqlParameterSource source = new MapSqlParameterSource();
        Query query = method.getAnnotation(Query.class);
        if (query != null) {
            for (int i = 0; i < parameters.length; ++i) {
                // Only @Param arguments are bound; object arrays become lists so they can fill IN
                // lists.
                Param param = parameters[i].getAnnotation(Param.class);
                if (param != null) source.addValue(param.value(), value(args[i]));
            }
            return select(method, elementType(method), query.value(), source);
        }
        // For example, insert(Person) takes this path, while findByIds(Long[]) does not, because
        // its parameter is expected to carry @Where.
        if (parameters.length == 1 && parameters[0].getAnnotation(Where.class) == null) return insert(method, args[0]);

        Class<?> type = elementType(method);
        // The table comes from the element type: a List<Person> return gives Person, which gives
        // person.
        StringBuilder sql = new StringBuilder("select * from ").append(DBHelp.humpToUnderlineLowerCase(type.getSimpleName()));
        String join = " where ";
        for (int i = 0; i < parameters.length; ++i) {
            Where where = parameters[i].getAnnotation(Where.class);
            // A null argument drops its condition, so find(null, null, null) selects every row.
            if (where == null || args[i] == null) continue;
            // Placeholders are named by position, so the third parameter binds as :p2 and no two
            // names clash.
            String name = "p" + i;
            sql.append(join).append(where.column());
            switch (where.condition()) {
                case IN:
                    // The template expands a bound list into one placeholder per element.
                    sql.append(" in (:").append(name).append(')');
                    source.addValue(name, value(args[i]));
                    break;
                case BETWEEN:
                    // BETWEEN expects a Tuple2; for example, (25, 45) at position 1 gives "age
                    // between :p1_1 and :p1_2".
                    Tuple2<?, ?> tuple = (Tuple2<?, ?>) args[i];
                    sql.append(" between :").append(name).append("_1 and :").append(name).append("_2");
                    source.addValue(name + "_1", tuple._1).addValue(name + "_2", tuple._2);
                    break;
                default:
                    sql.append(" = :").append(name);
                    source.addValue(name, args[i]);
            }
            // The first condition follows where, and later ones follow and; for example,
            // find("bob", null, null) gives "select * from person where user_name = :p0".
            join = " and ";
        }
        return select(method, type, sql.toString(), source);
    }

    private Object select(Method method, Class<?> type, String sql, MapSqlParameterSource source) {
        // A primitive return such as int becomes its wrapper so the isCommon check matches.
        Class<?> rowType = ClassUtils.resolvePrimitiveIfNecessary(type);
        // Simple types read one column per row; other types map columns to properties by matching
        // names.
        List<?> rows = AccessibleHelp.isCommon(rowType) ? template.queryForList(sql, source, rowType)
                : template.query(sql, source, BeanPropertyRowMapper.newInstance(rowType));
        // For a non-list return, singleResult gives null for no rows and throws when more than one
        // row comes back.
        return List.class.isAssignableFrom(method.getReturnType()) ? rows : DataAccessUtils.singleResult(rows);
    }

    private Object insert(Method method, Object entity) {
        StringJoiner columns = new StringJoiner(", ", " (", ")");
        StringJoiner values = new StringJoiner(", ", " values (", ")");
        MapSqlParameterSource source = new MapSqlParameterSource();
        // Walks every non-static field, including inherited ones; null fields are left out of the
        // statement.
        ReflectionUtils.doWithFields(entity.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            Object value = field.get(entity);
            // Only a null field named exactly id gets a generated value, and it is written back
            // into the entity.
            if (value == null && idProducer != null && "id".equals(field.getName())) field.set(entity, value = idProducer.next());
            if (value == null) return;
            columns.add(DBHelp.humpToUnderlineLowerCase(field.getName()));
            values.add(":" + field.getName());
            source.addValue(field.getName(), value);
        }, field -> !Modifier.isStatic(field.getModifiers()));
        // Columns and values come from the same pass, so they line up. For example, eve with a
        // generated id yields columns id and user_name with values :id and :userName.
        int count = template.update("insert into " + DBHelp.humpToUnderlineLowerCase(entity.getClass().getSimpleName()) + columns + values, source);
        // A void method gets null; any other gets the affected row count.
        return method.getReturnType() == void.class ? null : count;
    }

    private static Class<?> elementType(Method method) {
        Class<?> type = method.getReturnType();
        // For a List return the generic argument is used, so List<Person> gives Person.
        return List.class.isAssignableFrom(type) ? ResolvableType.forMethodReturnType(method).asCollection().resolveGeneric() : type;
    }

    private static Object value(Object arg) {
        // Only object arrays become lists; primitive arrays pass through unchanged.
        return arg instanceof Object[] ? Arrays.asList((Object[]) arg) : arg;
    }
}
