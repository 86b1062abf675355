package de.brilaro.ds.onlineassets;

/**
 * Who asks the design element server: the app's client id and version, the language and the key
 * account, and the server address if the default one is not to be used.
 */
public class CWClient {
    private final String mClientId;
    private final String mVersion;
    private final String mLanguage;
    private final String mKeyaccount;
    private final String mAlternateApiLink;

    /**
     * @param alternateApiLink the server's base url (ending with '/'), or null for the default
     */
    public CWClient(String clientId, String version, String language, String keyaccount, String alternateApiLink) {
        mClientId = clientId;
        mVersion = version;
        mLanguage = language;
        mKeyaccount = keyaccount;
        mAlternateApiLink = alternateApiLink;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getKeyaccount() {
        return mKeyaccount;
    }

    public String getAlternateApiLink() {
        return mAlternateApiLink;
    }
}
