package de.brilaro.cewe.applib.print.ui.task.dfm_order.model;

/**
 * An order for pick-up at a photo machine in a store: the code that the user enters there, and
 * until when the machine accepts it.
 */
public class DfmOrder {
    private final String mCode;
    private final long   mCreatedAt;
    private final long   mValidUntil;

    public DfmOrder(String code, long createdAt, long validUntil) {
        mCode = code;
        mCreatedAt = createdAt;
        mValidUntil = validUntil;
    }

    public String getCode() {
        return mCode;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getValidUntil() {
        return mValidUntil;
    }

    /**
     * @return true while the machine still accepts the code, so the app keeps showing it
     */
    public boolean isSticky(long now) {
        return now < mValidUntil;
    }
}
