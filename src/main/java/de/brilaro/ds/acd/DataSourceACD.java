package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDErrorType;
import de.brilaro.acd.Session;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the cloud drive ("acd"). Transactions are served by
 * {@link DataSourceACDTransaction}; the session exists once a token was handed to the
 * authenticator.
 */
public class DataSourceACD implements DataSource {
    public static final String ID = "acd";

    private final String mId;
    private volatile Session mSession;

    public DataSourceACD() {
        this(ID);
    }

    public DataSourceACD(String id) {
        mId = id;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return function.apply(new DataSourceACDTransaction(this));
    }

    /**
     * The session of the signed-in account, null when no one is signed in.
     */
    public Session getSession() {
        return mSession;
    }

    void setSession(Session session) {
        mSession = session;
    }

    /**
     * The error of the data source for an error of the client: a refused token denies the
     * authentication, a missing node is not found, a failed transfer is a channel error.
     */
    static DSErr toDSErr(ACDErr err) {
        if (err.getType() == ACDErrorType.Http) {
            String message = String.valueOf(err.getMessage());
            return new DSErr(message.startsWith("HTTP Error 401") ? DSErr.DSErrType.AuthenticationDenied
                    : message.startsWith("HTTP Error 404") ? DSErr.DSErrType.ResourceNotFound : DSErr.DSErrType.ServiceUnavailable, err);
        }
        return err.getType() == ACDErrorType.Json ? new DSErr(DSErr.DSErrType.ProtocolError, err) : DSErr.channelIoErr(err);
    }
}
