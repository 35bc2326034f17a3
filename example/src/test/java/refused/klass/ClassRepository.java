/*
 * A @Repository declared as a class rather than an interface, so the repository check refuses
 * startup.
 */
package refused.klass;

import shz.jdbc.annotation.Repository;

@Repository
public class ClassRepository {
}
