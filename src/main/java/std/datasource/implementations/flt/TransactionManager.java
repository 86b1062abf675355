package std.datasource.implementations.flt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * TransactionLog
 */
public class TransactionManager extends FLTManager {

	protected final static String WDY_LOG_FILE = ".wdylog";

    private static final int PACKET_VAR_TYPE_LENGTH = 4; // no. of Bytes for the End Sqeunce Length
    /**
     * Encoded with the platform charset; PACKET_LENGTH_FIX counts it as one byte.
     */
    private final static byte[] NEW_LINE_BYTES = "\n".getBytes();

    RandomAccessFile fileHandler = null;


    /**
	 * ctor
	 *
	 * @throws RootNotUniqueException thrown whenever two TransactionRoots are nested
	 * @throws IOException            if the log cannot be opened, e.g. when its tmp folder is missing
	 */
	public TransactionManager(Path rootPath, List<Path> mTransactionsRoots) throws RootNotUniqueException, IOException {
		wdyFileStr = WDY_LOG_FILE;
		/*
			init root paths
		 */
		this.rootPath = rootPath;
		this.mTransactionsRoots = mTransactionsRoots;
        /*
            set up file handler and seek to content
         */
        try {
            // The log lives under the transaction root that contains rootPath, not under rootPath
            // itself.
            File lf = getWdyFile(getNextTransactionRoot(this.rootPath, this.mTransactionsRoots));
            long seek = lf.length();
            fileHandler = new RandomAccessFile(lf, "rw");
            // The length is read before opening, and seeking to it makes pushes append after the
            // existing packets. Opening "rw" creates the file when tmp exists.
            fileHandler.seek(seek);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (RootNotUniqueException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }



    //
    // --- ACTIONS ON WDYLOG FILE ---
    //


	/**
	 * Pushes a transaction onto the log.
	 *
	 * @param trans  Transaction object to add
	 */
	public synchronized void pushTransaction(Transaction trans) {
		try {
			// RandomAccessFile writes multi-byte values big-endian, and the readers below rely on
			// that. Each field is written at the current file pointer.
			fileHandler.writeByte(trans.getFileOperation().getId()); // trans id
			fileHandler.writeLong(trans.getDate().getTime()); // trans timestamp

			// pathFrom must be non-null.
			byte[] pathFrom = trans.getPathFrom().toString().getBytes(Transaction.CHARSET); // trans path from
            /* avoiding nullpointer */
			byte[] pathTo = "".getBytes(); // trans path to
			if(trans.getPathTo() != null){
				pathTo = trans.getPathTo().toString().getBytes(Transaction.CHARSET); // trans path to
			}

            // writeChar keeps only the low 16 bits, so each path must be at most 65535 bytes for
            // the packet to read back.
            fileHandler.writeChar(pathFrom.length); // path from byte-length

            fileHandler.write(pathFrom); // path from bytes

			fileHandler.writeChar(pathTo.length); // path to byte-length
			fileHandler.write(pathTo); // path to bytes

            fileHandler.write(NEW_LINE_BYTES); // just clean structure

            // E.g. pathFrom of 10 bytes and no target give 24; with the 4-byte trailer the packet
            // takes 28 bytes.
            int length = pathFrom.length + Transaction.PACKET_LENGTH_FIX + pathTo.length;
			fileHandler.writeInt(length); // length of packet itself (including the newline byte, not the appended number)

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get transaction from the end of the file without removing it
	 * from the file
	 */
	public synchronized Transaction peekTransaction() {

		Transaction transaction = Transaction.NONE;

        try {
            long len = fileHandler.length();
            // Start of the newest packet, or -1 for a log shorter than one trailer.
            long offset = getNextOffset(len);

            if (0 <= offset && offset <= len) {
                transaction = getTransactionFromFile(offset);
            }
            fileHandler.seek(len);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return transaction;
    }

	public synchronized Transaction[] peekAllTransactions() {
		List<Transaction> transactions = new ArrayList<Transaction>();

		try {
			long len = fileHandler.length();
			long offset = getNextOffset(len);

			// Walks from newest to oldest, because each packet's start is the end of the one
			// before it. Stops at -1 once offset 0 is reached.
			while (0 <= offset && offset <= len) {
				transactions.add(getTransactionFromFile(offset));
				offset = getNextOffset(offset);
			}
			fileHandler.seek(len);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return transactions.toArray(new Transaction[transactions.size()]);

    }


    /**
     * method retrieves the last transaction packet and also removes the links
     *
     * @return transaction Transaction in the log or Transaction.NONE on error or end of log (opposite of push)
     */
	public synchronized Transaction popTransaction() {

		Transaction transaction = Transaction.NONE;

		try {

            long len = fileHandler.length();
            long offset = getNextOffset(len);

            if (0 <= offset && offset <= len) {
				// Truncates the file at the packet start. This also moves the file pointer there,
				// so the next push overwrites the removed packet.
				transaction = getTransactionFromFile(offset, true);
			}

        } catch (IOException e) {
            e.printStackTrace();
        }

        return transaction;
    }

	/**
	 * Just deletes the last entry
	 */
	public synchronized boolean deleteLastTransaction() {
		boolean success = false;

		try {
			long end = fileHandler.length();
			if (end > PACKET_VAR_TYPE_LENGTH) {
				/*
					get the start of our length of the packet
				 */
				fileHandler.seek(fileHandler.length() - PACKET_VAR_TYPE_LENGTH);
				byte[] bytes = new byte[PACKET_VAR_TYPE_LENGTH];
				fileHandler.read(bytes, 0, PACKET_VAR_TYPE_LENGTH);
                /*
                    big endian!!
                 */
				long newEnd = end - (ByteBuffer.wrap(bytes).getInt() + PACKET_VAR_TYPE_LENGTH);
				/*
					check if the new end is in a feasible range
				 */
				if (newEnd < end && newEnd >= 0) {
					// An out-of-range trailer leaves the file unchanged, yet success is still
					// true. It only means a trailer was read.
					fileHandler.setLength(newEnd);
				}
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return success;
	}

    //
    // --- PRIVATE STUFF ---
    //

    /**
     * @param offset absolute offset of the transaction <br>
     *               so this value defines the start of the actual packet and not the end of it which is the packet length
     *               written at the end of the packet
     * @return the transaction read at the given offset
     * @throws IOException
     */
	private Transaction getTransactionFromFile(long offset) throws IOException {
        return getTransactionFromFile(offset, false);
    }

    /**
     * @param offset                 absolute offset of the transaction <br>
     *                               so this value defines the start of the actual packet and not the end of it which is the packet length
     *                               written at the end of the packet
     * @param removeTransactionBytes determines if the packet should be removed from the file after reading the content
     * @return the transaction read at the given offset
     * @throws IOException
     */
	private Transaction getTransactionFromFile(long offset, boolean removeTransactionBytes) throws IOException {
		// Only the type, time and paths are read; the newline and trailer are skipped.
		fileHandler.seek(offset);
		
		// Get Header items
		byte fileOp = fileHandler.readByte();
		long timestamp = fileHandler.readLong();
		
		// Get Path From char
		char pathFromLength = fileHandler.readChar();
		byte[] pathFromBuffer = new byte[pathFromLength];
		fileHandler.read(pathFromBuffer);
		// Get Path To char
		char pathToLength = fileHandler.readChar();
		byte[] pathToBuffer = new byte[pathToLength];
		fileHandler.read(pathToBuffer);

		// Remove packet if wished.
        if (removeTransactionBytes) {
            // Drops this packet and everything after it. setLength also pulls the file pointer
            // back to offset.
            fileHandler.setLength(offset);
        }

		// Create packet item
		return Transaction.deserialize(fileOp, pathFromBuffer, pathToBuffer, timestamp);
	}

    /**
     * retrieves the last packet offset
     *
     * @param currentOffset absolute start of the packet
     * @return the absolute start of the last handled packet<br>
     * -1 on last packet or error
     * @throws IOException
     */
	private long getNextOffset(long currentOffset) throws IOException {

        /*
            have to consider the number at the end of each packet
         */
        long fileLength = fileHandler.length();
		// Stays -1 when fewer than 4 bytes precede currentOffset, which ends the walk at the start
		// of the file.
		long result = -1;

        /*
			length written at the end of every packet itself + packet min length should be existing
         */
        if (PACKET_VAR_TYPE_LENGTH <= currentOffset && currentOffset <= fileLength) {
            /*
                start offset of the "length"
             */
            long lengthOffset = currentOffset - PACKET_VAR_TYPE_LENGTH;
            fileHandler.seek(lengthOffset);
            // E.g. currentOffset 28 and trailer 24 give lengthOffset 24 and result 0.
            result = lengthOffset - fileHandler.readInt();

        }

        return result;
    }


	//
	// --- ACTIONS ON TRANSACTION ---
	//

	/*
		syncs the log to disk and closes it
	 */
	public boolean commit() {
		try {
			// Forces the log to the storage device before closing. The manager cannot write after
			// commit.
			fileHandler.getFD().sync();
			destroy();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * closes the RAF
     */
	public void destroy() {
		if (fileHandler != null) {
			try {
				// Close errors are ignored because nothing can be recovered from them.
				fileHandler.close();
			} catch (IOException e) {
                /*
                    if the channel could not be closed there's nothing to do
				 */
			}
		}
	}

	@Override
	protected void finalize () throws Throwable {
		destroy();
	}
}
