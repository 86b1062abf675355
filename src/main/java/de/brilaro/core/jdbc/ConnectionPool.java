package de.brilaro.core.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reuses JDBC connections to one database: closing a connection from {@link #getConnection()}
 * puts it back (with auto commit on again) instead of closing it.
 */
public class ConnectionPool {
	private final String mUrl;
	private final String mUser;
	private final String mPassword;
	private final Deque<Connection> mIdle = new ArrayDeque<>();
	private boolean mClosed;

	public ConnectionPool(String jdbcUrl, String user, String password) {
		mUrl = jdbcUrl;
		mUser = user;
		mPassword = password;
	}

	public Connection getConnection() throws SQLException {
		Connection c;
		synchronized (this) {
			if (mClosed) {
				throw new SQLException("pool closed");
			}
			c = mIdle.poll();
		}
		if (c == null || c.isClosed()) {
			c = DriverManager.getConnection(mUrl, mUser, mPassword);
		}
		return pooled(c);
	}

	private Connection pooled(final Connection c) {
		final boolean[] returned = {false};
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "close":
					if (!returned[0]) {
						returned[0] = true;
						giveBack(c);
					}
					return null;
				case "isClosed":
					return returned[0] || c.isClosed();
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					if (returned[0]) {
						throw new SQLException("connection already closed");
					}
					try {
						return method.invoke(c, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
			}
		});
	}

	private void giveBack(Connection c) throws SQLException {
		try {
			if (!c.getAutoCommit()) {
				c.rollback();
				c.setAutoCommit(true);
			}
		} catch (SQLException e) {
			try {
				c.close();
			} catch (SQLException closeError) {
				e.addSuppressed(closeError);
			}
			throw e;
		}
		synchronized (this) {
			if (!mClosed) {
				mIdle.push(c);
				return;
			}
		}
		c.close();
	}

	/**
	 * Closes the idle connections; connections in use close when they are given back.
	 */
	public void close() {
		Deque<Connection> idle;
		synchronized (this) {
			mClosed = true;
			idle = new ArrayDeque<>(mIdle);
			mIdle.clear();
		}
		for (Connection c : idle) {
			try {
				c.close();
			} catch (SQLException e) {
				// closing anyway
			}
		}
	}
}
