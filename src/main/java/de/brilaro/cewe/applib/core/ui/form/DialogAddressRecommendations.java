package de.brilaro.cewe.applib.core.ui.form;

/**
 * The choice between the address the user entered and the addresses recommended for it.
 */
public final class DialogAddressRecommendations {

    private DialogAddressRecommendations() {
    }

    /**
     * One address to choose; the user may mark it as trusted (to be taken as it is).
     */
    public static class AddressRecommendation {
        private final String mStreet;
        private final String mZip;
        private final String mCity;
        private boolean mTrusted;

        public AddressRecommendation(String street, String zip, String city) {
            mStreet = street;
            mZip = zip;
            mCity = city;
        }

        public String getStreet() {
            return mStreet;
        }

        public String getZip() {
            return mZip;
        }

        public String getCity() {
            return mCity;
        }

        public boolean isTrusted() {
            return mTrusted;
        }

        public void setTrusted(boolean trusted) {
            mTrusted = trusted;
        }
    }
}
