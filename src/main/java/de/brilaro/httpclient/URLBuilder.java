package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import std.Panic;

/**
 * Builds a well formed URL string, by just adding each path element, query parameter or the fragment.
 * 
 */
public class URLBuilder implements CharSequence {
	private final String mEnc = "UTF-8";
	private StringBuilder mUrl;
	private boolean mHasQuery = false;
	private boolean mHasFragment = false;

	public URLBuilder() {
		mUrl = new StringBuilder();
	}

	public URLBuilder(String url) {
		mUrl = new StringBuilder(url);
		// Detected once from the given string. append() never updates these flags.
		mHasQuery = url.indexOf('?') != -1;
		mHasFragment = url.indexOf('#') != -1;
	}

	public URLBuilder http() {
		return addScheme("http");
	}

	public URLBuilder https() {
		return addScheme("https");
	}

	/**
	 * http, ftp, ...
	 * 
	 * @param scheme
	 * @return
	 */
	public URLBuilder addScheme(String scheme) {
		mUrl.append(scheme).append("://");
		return this;
	}

	public URLBuilder addDomain(String domain) {
		mUrl.append(domain).append('/');
		return this;
	}

	/**
	 * e.g.
	 * 
	 * localhost:800
	 * 
	 * @param port
	 * @return
	 */
	public URLBuilder addPort(int port) {
		// if current mUrl has been modified by add Domain
		// remove '/"

		if (mUrl.charAt(mUrl.length() - 1) == '/') {
			// Drops the '/' added by addDomain: "host/" plus 8080 gives "host:8080/". An empty url
			// makes charAt(-1) throw.
			mUrl.deleteCharAt(mUrl.length() - 1);
		}

		mUrl.append(':').append(port).append('/');
		return this;
	}

	/**
	 * Encoding is used, e.g. foo bar will be foo+bar
	 * 
	 * @param fileOrDir
	 */
	public URLBuilder addPath(Object... fileOrDir) {
		return addPath(true, fileOrDir);
	}

	public URLBuilder append(Object s) {
		if (s == null) {
			return this;
		}
		mUrl.append(s.toString());
		return this;
	}
	
	public URLBuilder addSeparator(){
		// First '?' anywhere in the url, even when what follows is not a valid query.
		int idx = queryBegin();
		if (idx == -1) {
			//we have no query (loose) case
			if (!endsWith('/')) {
				mUrl.append('/');
			}
		} else {
			//we have a query (also a not well formed one, without question mark/additional ampersand)
			if (mUrl.charAt(idx - 1) != '/') {
				// Keeps the path ahead of the query: "a?x=1" becomes "a/?x=1". A '?' at index 0
				// makes charAt(idx - 1) throw.
				mUrl.insert(idx, "/");
			}
		}
		return this;
	}
	
	public URLBuilder removeSeparator() {
		int idx = queryBegin();
		if (idx == -1) {
			//we have no query (loose case)
			if (endsWith('/')) {
				mUrl.deleteCharAt(mUrl.length()-1);
			}
		}else{
			if (mUrl.charAt(idx-1) == '/') {
				mUrl.deleteCharAt(idx-1);
			}
		}
		return this;
	}

	public URLBuilder addPath(boolean encode, Object... fileOrDir) {

		// Guarantees each element starts after a '/'.
		addSeparator();

		try {
			for (Object o : fileOrDir) {
				if (o == null) {
					continue;
				}
				String s;
				if (encode) {
					// Form encoding: a space becomes '+' and '/' becomes %2F, so "a/b" stays one
					// segment.
					s = URLEncoder.encode(o.toString(), mEnc);
				} else {
					s = o.toString();
				}

				int idx = queryBegin();
				if (idx == -1) {
					// we have no query (loose) case

					mUrl.append(s);
					addSeparator();

				} else {
					// With a query present, elements go before the '?': "x/?q=1" plus "p" gives
					// "x/p/?q=1". The path therefore always ends with '/'.
					mUrl.insert(idx, s);
					addSeparator();
				}
			}

			return this;
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}
	}
	
	public URLBuilder setUsernameAndPassword(String username, String password) {
		String user;
		String pass;
		try {
			// null counts as empty; both parts are then encoded.
			user = (username == null) ? "" : username;
			pass = (password == null) ? "" : password;
			user = URLEncoder.encode(user, mEnc);
			pass = URLEncoder.encode(pass, mEnc);
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}

		StringBuilder builder = new StringBuilder();
		builder.append(mUrl.toString().trim());

		String secure = null;
		
		if (pass != null && pass.trim().length() > 0) {
			secure = user + ":" + pass.trim() + "@";
		} else {
			secure = user + "@";
		}

		int spos = 0;
		if (builder.toString().contains("://")) {
			spos = builder.indexOf("://") + 3;
		}

		int aend = spos;
		while (aend < builder.length() && "/?#".indexOf(builder.charAt(aend)) == -1) {
			aend++;
		}
		int at = builder.indexOf("@", spos);
		if (at != -1 && at < aend) {
			int epos = at + 1;
			// Removes earlier userinfo up to its '@', so a second call replaces the first.
			builder.replace(spos, epos, "");
		}

		builder.insert(spos, secure);

		mUrl.setLength(0);
		mUrl.append(builder.toString());
		
		return this;
	}

	/**
	 * Returns the loose / lazy parse case for first occurrence of question mark symbol, not requiring everything after/before being a valid query statement
	 * @return
	 */
	private int queryBegin() {
		return mUrl.indexOf("?");
	}
	
	/**
	 * Adds the query statement name=value with encoding. Note: {@link Object#toString()} will be called to obtain the
	 * result
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public URLBuilder addQuery(Object name, Object value) {
		// No query may follow a fragment; mHasFragment is set only by the constructor and
		// addFragment.
		if (mHasFragment) {
			throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
		}
		try {
			String encodedName = URLEncoder.encode(name.toString(), mEnc);
			Object txt;
			if (value == null) {
				txt = "";
			} else {
				txt = value;
			}
			String encodedValue = URLEncoder.encode(txt.toString(), mEnc);

			// Drops a '/' before the query, so "x/" plus ("a", "b") gives "x?a=b".
			removeSeparator();
			
			if (!mHasQuery) {
				mUrl.append('?');
			} else {
				// no ampersand directly after the question mark
				if (!endsWith('?')) {
					// A url ending in '?', e.g. "x?" from the constructor, gets no '&': "x?a=b".
					mUrl.append('&');
				}
			}
			
			// result should look like:
			// key=value

			mHasQuery = true;
			mUrl.append(encodedName);
			mUrl.append('=');
			mUrl.append(encodedValue);

			return this;
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}
	}

	public boolean endsWith(char c) {
		if (mUrl.length() == 0) {
			return false;
		}
		return mUrl.charAt(mUrl.length() - 1) == c;
	}

	/**
	 * Either removes the old query statement and inserts the query statement name=value or just appends the new query statement. Note: This is an expensive call,
	 * since it requires a lookup and substring operations on the whole url.
	 * @param name
	 * @param value
	 * @return
	 */
	public URLBuilder setQuery(Object name, Object value) {
		return setQuery(true,name,value);
	}
	
	/**
	 * Either removes the old query statement and inserts the query statement name=value or just appends the new query statement. Note: This is an expensive call,
	 * since it requires a lookup and substring operations on the whole url.
	 * @param encode
	 * @param name
	 * @param value
	 * @return
	 */
	private URLBuilder setQuery(boolean encode, Object name, Object value) {
		try {
			String encodedName;
			if (encode) {
				encodedName = URLEncoder.encode(name.toString(), mEnc);
			}else{
				encodedName = name.toString();
			}
			
			if (value != null) {
				if (encode) {
					URLEncoder.encode(value.toString(), mEnc);
				} else {
					value.toString();
				}
			}
		
			// The encoded name is searched as "name=" right after the '?' or an '&'. Example:
			// "x?a=1&b=2" with ("a", 3) deletes "a=1&", giving "x?b=2", then addQuery makes
			// "x?b=2&a=3".
			int q = queryBegin();
			int pos = -1;
			if (q != -1) {
				pos = mUrl.indexOf(encodedName + "=", q + 1);
				while (pos != -1 && mUrl.charAt(pos - 1) != '?' && mUrl.charAt(pos - 1) != '&') {
					pos = mUrl.indexOf(encodedName + "=", pos + 1);
				}
			}
			
			if (pos == -1) {
				return addQuery(name, value);
			}
			
			
			int fin = encodedName.length()+pos;
			int afin = fin;
			while(fin < mUrl.length()){
				if(mUrl.charAt(fin) == '&') {
					afin = fin;
					break;
				}
				else
					afin = fin++;
			}
			
			if (mUrl.charAt(afin) != '&' && mUrl.charAt(pos - 1) == '&') {
				pos--;
			}
			mUrl.delete(pos, afin+1);
			
			return addQuery(name, value);
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}
	}

	/**
	 * Multiple added query statements are allowed.
	 * 
	 * @param encode
	 * @param queryStatement
	 *          either foo=bar or just foo
	 * @return
	 */
	public URLBuilder addQuery(boolean encode, String queryStatement) {
		if (queryStatement == null) {
			return this;
		}

		if (mHasFragment) {
			throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
		}
		try {
			if (encode) {
				// The whole statement is encoded, so '=' becomes %3D; pass false to keep
				// "foo=bar".
				queryStatement = URLEncoder.encode(queryStatement, mEnc);
			}
			// Unlike addQuery(name, value), this neither removes a trailing '/' nor skips the '&'
			// right after a '?'.
			if (!mHasQuery) {
				mUrl.append('?');
			} else {
				mUrl.append('&');
			}

			mHasQuery = true;
			mUrl.append(queryStatement);

			return this;
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}
	}

	/**
	 * Appends the fragment, encoded if requested.
	 * 
	 * @param fragment
	 *          maybe null
	 */
	public URLBuilder addFragment(boolean encode, String fragment) {
		if (fragment == null) {
			return this;
		}

		if (mHasFragment) {
			throw new Panic("builder cannot do that: url has already a fragment " + mUrl);
		}

		mHasFragment = true;
		try {
			String s;
			if (encode) {
				s = URLEncoder.encode(fragment, mEnc);
			} else {
				s = fragment;
			}
			// The fragment is always last; any later addQuery or addFragment throws Panic.
			mUrl.append('#').append(s);

			return this;
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}
	}

	/**
	 * The url is returned just as the builder did build it.
	 */
	public String toString() {
		return mUrl.toString();
	}

	/**
	 * Returns a checked URL from the current built url string
	 * 
	 * @return
	 */
	public URL buildURL() {
		return URL.parse(this.toString()).assertOk().get();
	}

	@Override
	public int length() {
		return mUrl.length();
	}

	@Override
	public char charAt(int index) {
		return mUrl.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return mUrl.subSequence(start, end);
	}
}
