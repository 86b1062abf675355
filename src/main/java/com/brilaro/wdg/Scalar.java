/*
 * Models a physical quantity as a double plus a unit constant from one of three enum families:
 * density, length and time. Instances are created only through each family's static factory or
 * parser, or by a conversion. Parsers split text such as "12.5mm" into number and suffix.
 * Conversion runs through getAs, which hands the scalar to the target unit's convertFrom, so each
 * unit family decides which conversions it supports and throws on the rest.
 */
package com.brilaro.wdg;

/**
 * A scalar physical value with its unit. A scalar may be interpreted as normal
 * number via {@link Number}. To convert a scalar between its compatible
 * units, the units need to implement UnitConverter and the Scalar.getAs
 * method needs to be called for it to be converted.
 *
 */
public class Scalar<Unit extends Scalar.UnitConverter<Unit>> extends Number {

    /**
     * Number is Serializable, so this fixes the stream identity of the class.
     */
    private static final long serialVersionUID = -4784629013769065877L;
    private final Unit mUnit;
    private final double mValue;

    /**
     * Private so that each scalar comes from a factory, parser or conversion, which always
     * supplies a unit from the matching family.
     */
    private Scalar(double v, Unit unit) {
        mValue = v;
        mUnit = unit;
    }

    /**
     * The narrowing casts truncate toward zero, so 2.9 mm gives 2 and -2.9 gives -2.
     */
    public int intValue() {
        return (int) mValue;
    }

    public long longValue() {
        return (long) mValue;
    }

    public float floatValue() {
        return (float) mValue;
    }

    public double doubleValue() {
        return mValue;
    }

    public Unit getUnit() {
        return mUnit;
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Double dispatch: the target unit does the work, e.g. a 2.5 mm scalar asked for
     * TenthsOfAMillimeter becomes 25.
     */
    public Scalar<Unit> getAs(Unit otherUnits) {
        return otherUnits.convertFrom(this);
    }

    /**
     * Appends the suffix straight after the number, e.g. "12.5mm", which parseLength reads back;
     * UNSPECIFIED yields just "12.5".
     */
    public String toString() {
        return mValue + mUnit.toString();
    }

    public static interface UnitConverter<Unit extends UnitConverter<Unit>> {
        public Scalar<Unit> convertFrom(Scalar<Unit> s);
    }

    public enum UnitDensity implements UnitConverter<UnitDensity> {
        DotsPerMillimeter("dpmm"), DotsPerTenthsOfAMillimeter("dpthmm"), DotsPerInch(
                "dpi"), UNSPECIFIED("");

        private final String ext;

        private UnitDensity(String ext) {
            this.ext = ext;
        }

        public String getExt() {
            return ext;
        }

        public static UnitDensity getUnit(String str) {
            if (str == null) {
                return null;
            }

            // Values are tried in declaration order, and UNSPECIFIED, whose suffix is empty,
            // matches every string, so non-null input never reaches the null return.
            final String ls = str.toLowerCase();
            for (UnitDensity l : values()) {
                if (ls.endsWith(l.ext)) {
                    return l;
                }
            }

            return null;
        }

        public static Scalar<UnitDensity> parseDensity(String text) {
            final UnitDensity unit = getUnit(text);
            // Since getUnit falls back to UNSPECIFIED, this throws only for null text; "300"
            // parses as 300 with no unit.
            if (unit == null) {
                throw new IllegalArgumentException("cannot parse density of "
                        + text);
            }

            // Strips the suffix length from the original text, e.g. "254dpi" leaves "254"; a
            // non-numeric remainder makes parseDouble throw NumberFormatException.
            return density(
                    Double.parseDouble(text.substring(0,
                            text.length() - unit.getExt().length())), unit);
        }

        public static Scalar<UnitDensity> density(double value,
                UnitDensity unit) {
            return new Scalar<UnitDensity>(value, unit);
        }

        @Override
        public Scalar<UnitDensity> convertFrom(Scalar<UnitDensity> s) {
            if (s.getUnit() == this) {
                return s;
            }

            switch (s.getUnit()) {
            case DotsPerMillimeter:
                switch (this) {
                case DotsPerInch:
                    // One inch is 25.4 mm, so 10 dpmm becomes 254 dpi.
                    return new Scalar<Scalar.UnitDensity>(s.getValue() * 25.4,
                            this);
                case DotsPerMillimeter:
                    return s;
                case DotsPerTenthsOfAMillimeter:
                    return new Scalar<Scalar.UnitDensity>(s.getValue() * 10,
                            this);
                }
            case DotsPerTenthsOfAMillimeter:
                switch (this) {
                case DotsPerMillimeter:
                    return new Scalar<Scalar.UnitDensity>(s.getValue() / 10,
                            this);
                case DotsPerInch:
                    final double d = 25.4;
                    // Goes through dots per millimetre first: 50 dpthmm is 5 dpmm, which is 127
                    // dpi.
                    return new Scalar<Scalar.UnitDensity>(s.getValue() / 10
                            * d, this);
                }
            default:
                break;
            }

            throw new RuntimeException("implement this conversion "
                    + s.getUnit() + "->" + this);
        }
    }

    public enum UnitLength implements UnitConverter<UnitLength> {
        /**
         * The two tenths and hundredths suffixes also end in "mm", so they must stay ahead of
         * Milimeter for getUnit to pick them.
         */
        TenthsOfAMillimeter("'1/10mm"), HundredthsOfAMillimeter("'1/100mm"), Milimeter(
                "mm"), Point("pt"), Pixel("px"), DIP("dp"), Inch("in"), UNSPECIFIED(
                "");

        private final String ext;

        private UnitLength(String ext) {
            this.ext = ext;
        }

        public String getExt() {
            return ext;
        }

        public static UnitLength getUnit(String str) {
            if (str == null) {
                return null;
            }

            final String ls = str.toLowerCase();
            // Same suffix scan as for density; "5'1/100mm" fails the tenths suffix and matches
            // hundredths, while "3mm" reaches Milimeter.
            for (UnitLength l : sValues) {
                if (ls.endsWith(l.ext)) {
                    return l;
                }
            }

            return null;
        }

        /**
         * A cached copy, because values() builds a new array on each call.
         */
        private final static UnitLength[] sValues = values();

        @Override
        public Scalar<UnitLength> convertFrom(Scalar<UnitLength> s) {
            if (s.getUnit() == this) {
                return s;
            }

            switch (s.getUnit()) {
            // An unspecified length is passed through as is and keeps its UNSPECIFIED unit,
            // whatever the target.
            case UNSPECIFIED:
                return s;
            case Milimeter:
                switch (this) {
                case TenthsOfAMillimeter:
                    // The only real length conversion: 2.5 mm becomes 25 tenths of a millimetre;
                    // every other pair throws below.
                    return new Scalar<Scalar.UnitLength>(s.getValue() * 10,
                            TenthsOfAMillimeter);
                default:
                    break;
                }
            default:
                break;
            }

            throw new RuntimeException("implement this conversion "
                    + s.getUnit() + "->" + this);
        }

        public static Scalar<UnitLength> parseLength(String text) {
            final UnitLength unit = getUnit(text);
            if (unit == null) {
                throw new IllegalArgumentException(
                        "cannot parse length of " + text);
            }

            // "12.5mm" leaves "12.5" once the two-character suffix is cut off.
            return length(
                    Double.parseDouble(text.substring(0,
                            text.length() - unit.getExt().length())), unit);
        }

        public static Scalar<UnitLength> length(double d, UnitLength unit) {
            return new Scalar<UnitLength>(d, unit);
        }

    }

    public enum UnitTime implements UnitConverter<UnitTime> {
        NANOSECONDS, MICROSECONDS, MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS;

        /**
         * Basic time unit used to calculate conversions
         */
        public static double toNanoseconds(final Scalar<UnitTime> t) {
            // Every unit maps to nanoseconds, so each conversion needs one factor per unit rather
            // than one per pair.
            switch (t.getUnit()) {
            case NANOSECONDS:
                return t.mValue;
            case MICROSECONDS:
                return t.mValue * 1000.0;
            case MILLISECONDS:
                return t.mValue * 1E06;
            case SECONDS:
                return t.mValue * 1E09;
            case MINUTES:
                return t.mValue * 6E10;
            case HOURS:
                return t.mValue * 3.6E12;
            case DAYS:
                return t.mValue * 8.64E13;
            default:
                throw new InternalError();
            }
        }

        @Override
        public Scalar<UnitTime> convertFrom(Scalar<UnitTime> s) {
            // Converts to nanoseconds, then divides by this unit's factor: 90 seconds is 9E10 ns,
            // divided by 6E10 gives 1.5 minutes.
            switch (this) {
            case NANOSECONDS:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s),
                        this);
            case MICROSECONDS:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s) / 1000.0,
                        this);
            case MILLISECONDS:
                return new Scalar<Scalar.UnitTime>(
                        toNanoseconds(s) / 1E06, this);
            case SECONDS:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s) / 1E09,
                        this);
            case MINUTES:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s) / 6E10,
                        this);
            case HOURS:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s) / 3.6E12,
                        this);
            case DAYS:
                return new Scalar<Scalar.UnitTime>(toNanoseconds(s) / 8.64E13,
                        this);
            default:
                throw new InternalError();
            }
        }

        public static Scalar<UnitTime> time(double d, UnitTime unit) {
            return new Scalar<UnitTime>(d, unit);
        }
    }

    /**
     * Converts density independent pixels to typographic points.
     */
    public static float dipToPt(float dip) {
        // Uses 160 dip and 72 points per inch, so 160 dip gives 72 pt.
        return dip * 72.0f / 160.0f;
    }

    /**
     * The inverse of dipToPt: 72 pt gives 160 dip.
     */
    public static float ptToDip(float pt) {
        return pt * 160.0f / 72.0f;
    }
}
