/*
 * Obtains a CREF from a token that another app's content provider exposes at a fixed URI. getCREF
 * reads the token column of the first row and accepts it only if it starts with a fixed prefix,
 * then parses it with CREF.fromString and caches the result. A null or empty cursor, or a token
 * without the prefix, yields null, and the next call queries again. The cursor is closed on every
 * path.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.xtci.CREF;

import org.slf4j.LoggerFactory;

public class CREF_Telekom implements CREFProvider
{
	private Context mContext;
	private CWCCustomization mCustomization;
	private CWMConfiguration mConfiguration;
	private CREF mCREF;
	
	public CREF_Telekom(Context context, CWCCustomization customization, CWMConfiguration configuration)
	{
		mContext = context;
		mCustomization = customization;
		mConfiguration = configuration;
	}

	@Override
	public CREF getCREF() throws Exception 
	{
		if(mCREF != null)
		{
			return mCREF;
		}
		
		final Uri uri = Uri.parse("content://de.telekom.tsc.tokenprovider/token");
		Cursor cursor = null;
		try
		{
			// Exceptions from the query are not caught here; they reach the caller through
			// getCREF's throws clause.
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
		    LoggerFactory.getLogger(CREF_Telekom.class).info("Cursor is null: " + (cursor == null));
		    if(cursor != null && cursor.moveToFirst())
		    {
		    	String value =  cursor.getString(cursor.getColumnIndex("token"));
		    	LoggerFactory.getLogger(CREF_Telekom.class).info("Cursor: " + value);
		    	// Only a token with this prefix is parsed and cached; any other token returns null
		    	// without caching.
		    	if(!value.startsWith("fix_coop_preinst_telekom"))
		    	{
		    		return null;
		    	}
		    	else
		    	{
		    		mCREF = CREF.fromString(value);
		    		return mCREF;
		    	}
		    }
		    return null;
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

}
