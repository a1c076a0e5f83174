package beldetia.license.audit.db;

import java.util.List;

/**
 * The part of a SELECT that follows its FROM clause, with its values as JDBC parameters.
 */
interface QueryBuilder {

    String getSql();

    /**
     * The values of the ? placeholders of getSql(), in order.
     */
    List<Object> getParameters();
}
