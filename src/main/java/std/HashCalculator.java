package std;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Feeds values into a message digest. Numbers go in big endian, strings as their UTF-8 bytes
 * after their length, so that two different sequences of values do not feed the same bytes.
 */
public class HashCalculator {

    /**
     * A hash algorithm that names its MessageDigest.
     */
    public interface Algorithm {
        String getDigestName();
    }

    private final MessageDigest mDigest;

    public HashCalculator(String digestAlgorithm) {
        try {
            mDigest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new Panic(e);
        }
    }

    public void update(byte[] data) {
        mDigest.update(data);
    }

    public void update(byte[] data, int offset, int len) {
        mDigest.update(data, offset, len);
    }

    public void update(byte b) {
        mDigest.update(b);
    }

    public void update(boolean b) {
        mDigest.update((byte) (b ? 1 : 0));
    }

    public void update(int v) {
        for (int i = 24; i >= 0; i -= 8) {
            mDigest.update((byte) (v >>> i));
        }
    }

    public void update(long v) {
        for (int i = 56; i >= 0; i -= 8) {
            mDigest.update((byte) (v >>> i));
        }
    }

    public void update(float v) {
        update(Float.floatToIntBits(v));
    }

    public void update(double v) {
        update(Double.doubleToLongBits(v));
    }

    /**
     * null hashes differently from the empty string.
     */
    public void update(String s) {
        if (s == null) {
            update(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        update(b.length);
        mDigest.update(b);
    }

    public void update(Enum<?> e) {
        update(e == null ? -1 : e.ordinal());
    }

    public void update(Hashable h) {
        if (h == null) {
            update(-1);
        } else {
            h.hash(this);
        }
    }

    public void update(Iterable<? extends Hashable> list) {
        if (list == null) {
            update(-1);
            return;
        }
        for (Hashable h : list) {
            update((byte) 1);
            update(h);
        }
        update((byte) 0);
    }

    /**
     * The digest of everything fed so far; the calculator starts anew afterwards.
     */
    public byte[] getHashBytes() {
        return mDigest.digest();
    }
}
