package beldetia.license.audit.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends each fluent call to the SQL in call order, so the calls must come in SQL order. Column
 * names are written into the SQL as given; values become parameters.
 */
class SqlQueryBuilder implements QueryBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> parameters = new ArrayList<>();

    SqlQueryBuilder where(String column) {
        return append(" WHERE " + column);
    }

    SqlQueryBuilder is() {
        return append(" IS");
    }

    SqlQueryBuilder not() {
        return append(" NOT");
    }

    SqlQueryBuilder _null() {
        return append(" NULL");
    }

    SqlQueryBuilder orderBy(String column) {
        return append(" ORDER BY " + column);
    }

    SqlQueryBuilder ascending() {
        return append(" ASC");
    }

    SqlQueryBuilder limit(int count) {
        parameters.add(count);
        return append(" LIMIT ?");
    }

    private SqlQueryBuilder append(String part) {
        sql.append(part);
        return this;
    }

    @Override
    public String getSql() {
        return sql.toString();
    }

    @Override
    public List<Object> getParameters() {
        return parameters;
    }
}
