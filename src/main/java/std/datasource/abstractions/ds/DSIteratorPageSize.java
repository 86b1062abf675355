package std.datasource.abstractions.ds;

public interface DSIteratorPageSize {
    /**
     * Usually a hint how many entries need to be contained in resulting parts.
     */
    int getPageSize();

    /**
     * Sets the hint that getPageSize returns.
     */
    void setPageSize(int num);

}
