/*
 * A latitude and longitude pair kept as an immutable data field of a picture. setValue returns a
 * new field rather than changing this one. The "latitude,longitude" text from toString is the form
 * that parse reads back.
 */
package de.brilaro.ds.mediastore;

import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Where a picture was taken.
 */
public class DTLocation extends ImmutableDataTransfer<DTLocation.CLocation> {
    public DTLocation(CLocation value) {
        super(value);
    }

    @Override
    public DTLocation setValue(CLocation value) {
        return new DTLocation(value);
    }

    public static final class CLocation {
        private final double mLatitude;
        private final double mLongitude;

        public CLocation(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        /**
         * @return "latitude,longitude"
         */
        @Override
        public String toString() {
            return mLatitude + "," + mLongitude;
        }

        public static CLocation parse(String text) {
            String[] parts = text.split(",");
            // At least two comma-separated numbers are needed, and any further parts are ignored.
            // For example, "52.5,13.4" gives latitude 52.5 and longitude 13.4. A single part
            // throws ArrayIndexOutOfBoundsException, and a part that is not a number throws
            // NumberFormatException.
            return new CLocation(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        }

        @Override
        public boolean equals(Object o) {
            // Both coordinates are compared exactly with ==, with no tolerance.
            return o instanceof CLocation && ((CLocation) o).mLatitude == mLatitude && ((CLocation) o).mLongitude == mLongitude;
        }

        @Override
        public int hashCode() {
            return Double.hashCode(mLatitude) * 31 + Double.hashCode(mLongitude);
        }
    }
}
