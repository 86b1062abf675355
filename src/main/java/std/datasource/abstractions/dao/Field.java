package std.datasource.abstractions.dao;

/**
 * A typed field of a DTO; the class of a field is its key in the DTO.
 */
public interface Field<T> {
    T getValue();
}
