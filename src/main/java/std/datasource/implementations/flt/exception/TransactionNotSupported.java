package std.datasource.implementations.flt.exception;

/**
 * Thrown when a transaction is built with paths its operation does not take (e.g. a move with
 * one path).
 */
public class TransactionNotSupported extends RuntimeException {
    public TransactionNotSupported(String message) {
        super(message);
    }
}
