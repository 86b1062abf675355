/*
 * Describes one file operation (its type, one or two paths and a timestamp) and converts it to and
 * from the fields of a log packet. Static factories build new transactions stamped with the
 * current time. deserialize rebuilds a transaction from the raw packet fields, using a
 * byte-to-operation map that the static block fills once from the enum ids. getReverseTransaction
 * derives the undo step for a transaction.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import std.datasource.implementations.flt.exception.TransactionNotSupported;

/**
 * Packet Architecture:
 *
 * Packet Types: see FileOperation ids
 *
 *  Paket Layout:
 *  14 Bytes Base:
 *  Index       Size    Description
 *  0           1       type (s.o.)
 *  1           8       time in ms
 *  9           2       length x of Path 1
 *  11          x       Path 1
 *  11+x        2       length z of Path 2
 *  13+x        z       Path 2
 *  13+x+z      1       0x0A (newline)
 *
 *  14+x+z      4       length of the packet without these 4 Bytes (14 + x + z)
 */
public class Transaction {

    /**
     * Counts 1 type byte, 8 time bytes, two 2-byte length fields and the newline byte, but not the
     * trailing 4-byte length; for example, paths of 5 and 0 bytes give a stored length of 19.
     */
    public static final int PACKET_LENGTH_FIX = 14;

    private static final Map<Byte, FileOperation> byteToTypeMap = new HashMap<>();

    private FileOperation fileOperation;
    private File          pathFrom;
    private File          pathTo;
    private Date          date;

    static {
        // The ids 0, 1, 2, 4, 8 and 16 are distinct, so each byte maps to exactly one operation.
        for (FileOperation fileOperation : FileOperation.values()) {
            byteToTypeMap.put(fileOperation.getId(), fileOperation);
        }
    }

    /**
     * An unknown type byte decodes as NONE rather than null, so a damaged packet still yields a
     * usable no-op transaction.
     */
    public static FileOperation fileOperationFromByte(byte opByte) {
        FileOperation op = byteToTypeMap.get(opByte);
		if(op == null){
			return FileOperation.NONE;
		}
		return op;
    }



    public enum FileOperation {
        NONE((byte) 0), DELETE((byte) 1), CREATE((byte) 2), MOVE((byte) 4), READ((byte) 8), WRITE((byte) 16);


        /**
         * Built from the constant's name, for example "[MOVE]", and returned by toString.
         */
        private String operationName = "[" + name() + "]";
        private byte id;


        public String getOperationName() {
            return operationName;
        }


        public byte getId() {
            return id;
        }

        FileOperation(byte id) {
            this.id = id;
        }


        @Override
        public String toString() {
            return this.operationName;
        }
    }


    /**
     * Shared result that the log readers return when no packet can be read; its date is the
     * class-load time.
     */
    public static final Transaction NONE = none();


    /**
	 * Creates a packet with just one path to be specified like delete or create
     */
	private Transaction(FileOperation fop, File pathFrom) throws TransactionNotSupported {
        // A MOVE needs a target path, so the single-path form refuses it.
        if (FileOperation.MOVE.equals(fop)) {
            throw new TransactionNotSupported("Cannot create a " + fop.getOperationName() + " Transaction with just one path!");
        }
		// Single-path operations keep pathTo as null, which the log writer stores as a zero-length
		// path.
		initTransaction(fop, pathFrom, null);
    }

    /**
	 * Creates a packet containing two paths like move
     */
	private Transaction(FileOperation fop, File pathFrom, File pathTo) {
		initTransaction(fop, pathFrom, pathTo);
    }

	private void initTransaction(FileOperation fop, File pathFrom, File pathTo) {
		this.fileOperation = fop;
		this.pathFrom = pathFrom;
		this.pathTo = pathTo;
		// The timestamp is taken at construction, so two otherwise identical transactions built in
		// different milliseconds are not equal.
		this.date = new Date();
    }

	/**
	 * d is milliseconds since the epoch, as written with writeLong when the packet was pushed.
	 */
	private Transaction(byte idx, byte[] pathFrom, byte[] pathTo, long d) {
		fileOperation = fileOperationFromByte(idx);
		this.pathFrom = new File(new String(pathFrom, CHARSET));
		String sPathTo = new String(pathTo, CHARSET);
		// A zero-length stored path leaves pathTo null, so a single-path transaction keeps a null
		// pathTo after a round trip through the log.
		if (!sPathTo.isEmpty() && sPathTo != "" && !"".equals(sPathTo)) {
			this.pathTo = new File(sPathTo);
		}
		date = new Date(d);
    }

    // --- static fabric methods ---

    public static Transaction none() {
        return new Transaction(FileOperation.NONE, null);
    }

    public static Transaction delete(File path) {
        return new Transaction(FileOperation.DELETE, path);
    }

    public static Transaction create(File path) {
        return new Transaction(FileOperation.CREATE, path);
    }

    public static Transaction move(File from, File to) {
        return new Transaction(FileOperation.MOVE, from, to);
    }

    public static Transaction read(File path) {
        return new Transaction(FileOperation.READ, path);
    }

    public static Transaction write(File path) {
        return new Transaction(FileOperation.WRITE, path);
    }

    public static Transaction deserialize(byte idx, byte[] pathFrom, byte[] pathTo, long d) {
        return new Transaction(idx, pathFrom, pathTo, d);
    }

    // --- end fabric methods ---

    /**
     * creates a new Transaction from the current one in the opposite direction
     *
     * @return new Transaction
     */
    public Transaction getReverseTransaction() {
        // The copy keeps the operation and paths but gets a fresh timestamp.
        Transaction clone = clone();
        // MOVE swaps its paths, CREATE and DELETE turn into each other, READ becomes NONE, and
        // WRITE and NONE stay unchanged.
        switch (getFileOperation()) {
            case MOVE:
                clone.pathFrom = getPathTo();
                clone.pathTo = getPathFrom();
                break;
			case CREATE:
				clone.fileOperation = FileOperation.DELETE;
				break;
			case DELETE:
				clone.fileOperation = FileOperation.CREATE;
				break;
			case READ:
				clone.fileOperation = FileOperation.NONE;
				break;
            default:
                break;
        }
        return clone;
    }

    public FileOperation getFileOperation() {
        return fileOperation;
    }

    public Date getDate() {
        return date;
    }

    public File getPathFrom() {
        return pathFrom;
    }

    public File getPathTo() {
        return pathTo;
    }

    @Override
    public String toString() {
        return "Transaction{" +
				"fileOperation=" + fileOperation +
				", pathFrom=" + pathFrom +
				", pathTo=" + pathTo +
                ", date=" + date +
                '}';
    }

    @Override
    protected Transaction clone() {
		// Going through the two-path constructor accepts MOVE, and because it sets a new date, a
		// clone is usually not equal to its source.
		return new Transaction(getFileOperation(), getPathFrom(), getPathTo());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

		Transaction that = (Transaction) o;

		if (fileOperation != that.fileOperation) return false;
		if (pathFrom != null ? !pathFrom.equals(that.pathFrom) : that.pathFrom != null) return false;
		if (pathTo != null ? !pathTo.equals(that.pathTo) : that.pathTo != null) return false;
        // Every constructor sets date, so it is never null here.
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
		// Uses the same four fields as equals, so equal transactions share a hash.
		int result = fileOperation.hashCode();
		result = 31 * result + (pathFrom != null ? pathFrom.hashCode() : 0);
		result = 31 * result + (pathTo != null ? pathTo.hashCode() : 0);
        result = 31 * result + date.hashCode();
        return result;
    }

    /**
     * Used on both sides of the log, to encode paths when writing and to decode them in
     * deserialize, so stored bytes read back as the same path strings.
     */
    public static final Charset CHARSET = Charset.forName("UTF-8");
}
