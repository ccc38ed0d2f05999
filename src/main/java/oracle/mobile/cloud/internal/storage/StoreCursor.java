package oracle.mobile.cloud.internal.storage;

/**
 * The rows of a store query.
 */
@SuppressWarnings("rawtypes")
public interface StoreCursor {

    boolean moveNext();

    String[] getColumnNames();

    Object getValue(String columnName, Class javaType) throws Exception;

    /** Releases the rows; each executeRead caller closes its cursor once it has read them. */
    void close();
}
