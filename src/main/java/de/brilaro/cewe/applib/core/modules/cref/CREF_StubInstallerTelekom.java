/*
 * Reads a CREF handed over in a private app file named CREF.cw, parses it once and caches it in
 * the instance. getCREF joins the file's lines, parses them with CREF.fromString and deletes the
 * file only after a successful parse. Any failure is logged and leaves the result null, unless an
 * earlier call cached one. deleteCREFFileIfExists removes the file without reading it.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;
import android.util.Log;

import de.brilaro.cewe.xtci.CREF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CREF_StubInstallerTelekom implements CREFProvider
{
	private Context mContext;
	private CREF mCREF;
	
	private static String CREFFile = "CREF.cw";
	
	public CREF_StubInstallerTelekom(Context context)
	{
		mContext = context;
	}

	@Override
	public CREF getCREF() 
	{
		// Once cached, the value is returned without touching the file, which was deleted after
		// the first success.
		if(mCREF != null)
		{
			return mCREF;
		}
		
		FileInputStream fin = null;
		try
		{
			fin = mContext.openFileInput(CREFFile);
			InputStreamReader ir = new InputStreamReader(fin);
			final BufferedReader reader = new BufferedReader(ir);
            final StringBuilder sb = new StringBuilder();
            // Line breaks are dropped, so a file with several lines is parsed as one joined
            // string.
            for (String line = null; (line = reader.readLine()) != null; )
                {
                    sb.append(line);
                }
            
            mCREF = CREF.fromString(sb.toString());
            mContext.deleteFile(CREFFile);
		}
		catch (Exception e)
		{
			// Catches a missing file as well as a parse failure; after a parse failure the file is
			// not deleted, so a later call reads it again.
			Log.e(getClass().getSimpleName(), "Failed to read Stub-Installer CREF");
		}
		finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException e)
				{
					Log.e(getClass().getSimpleName(), "Could not close Stub-Installer CREF");
				}
			}
		}
			
		return mCREF;
	}
	
	public static void deleteCREFFileIfExists(Context context)
	{
		try
		{
			context.deleteFile(CREFFile);
		}
		catch (Exception e)
		{
			Log.e(CREF_StubInstallerTelekom.class.getSimpleName(), "Could not delete Stub-Installer CREF");
		}
	}

}
