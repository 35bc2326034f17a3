/*
 * Holds one person row. id, userName and age match the columns id, user_name and age through the
 * camel-to-underscore naming used when rows are mapped and inserted.
 */
package example;

/**
 * 人员
 */
public class Person {
    private Long id;
    private String userName;
    private Integer age;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }
}
