package de.brilaro.cewe.applib.core.utils;

/**
 * Support requests of the user.
 */
public final class Supportiety {
    private Supportiety() {
    }

    /**
     * A support request, known by the id that the support desk gave it.
     */
    public static final class Ticket {
        private final String mId;

        public Ticket(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
