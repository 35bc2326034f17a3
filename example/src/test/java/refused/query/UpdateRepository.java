/*
 * A @Repository whose @Query is an update statement, so the repository check refuses startup.
 */
package refused.query;

import shz.jdbc.annotation.Query;
import shz.jdbc.annotation.Repository;

@Repository
public interface UpdateRepository {
    @Query("update person set age = 1")
    int update();
}
