/*
 * Holds the app's setup: language, country and currency codes, partner code, cache and project
 * folder paths, customization id, last system locale and two keyaccount values. It is Serializable
 * with a fixed serialVersionUID, so stored instances stay readable as long as the field set stays
 * compatible. Setters and getters keep the raw strings, while getLocale, getFolderCache and
 * getFolderProjects build a new object from them on each call. pullDebugInformation copies every
 * field as text into a caller's map. equals and hashCode use the same ten fields, so equal objects
 * share a hash.
 */
package de.brilaro.cewe.applib.core.modules.setup.legacy;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class AppSetupData implements Serializable
{
	/**
	 * Changing this value makes earlier serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -2179528511919121873L;

	private String languageISOCode;
	private String countryISOCode;
	private String currencyISOCode;

	private String partnerCode;

	private String folderCache;
	private String folderProjects;

	private String customizationId;

	private String lastSystemLocale;

	/**
	 * Primitive, so it is 0 when never set; keyaccountPartner is an Integer and stays null until
	 * set.
	 */
	private int     keyaccount;
	
	private Integer keyaccountPartner;	
	
	/**
	 * Locale's constructor throws NullPointerException if either code is null, so both must be set
	 * first.
	 */
	public Locale getLocale()
	{
		return new Locale(languageISOCode, countryISOCode);
	}

	/**
	 * new File(null) throws NullPointerException, so the folder path must be set before calling
	 * this; the same holds for getFolderProjects.
	 */
	public File getFolderCache()
	{
		return new File(folderCache);
	}

	public File getFolderProjects()
	{
		return new File(folderProjects);
	}

	public String getLanguageISOCode()
	{
		return languageISOCode;
	}

	public String getCountryISOCode()
	{
		return countryISOCode;
	}

	public String getCurrencyISOCode()
	{
		return currencyISOCode;
	}

	public String getPartnerCode()
	{
		return partnerCode;
	}
	
	public String getCustomizationId()
	{
		return customizationId;
	}

	public void setLanguageISOCode(String languageISOCode)
	{
		this.languageISOCode = languageISOCode;
	}

	public void setCountryISOCode(String countryISOCode)
	{
		this.countryISOCode = countryISOCode;
	}

	public void setCurrencyISOCode(String currencyISOCode)
	{
		this.currencyISOCode = currencyISOCode;
	}

	public void setPartnerCode(String partnerCode)
	{
		this.partnerCode = partnerCode;
	}

	public void setFolderCache(String folderCache)
	{
		this.folderCache = folderCache;
	}

	public void setFolderProjects(String folderProjects)
	{
		this.folderProjects = folderProjects;
	}

	public void setCustomizationId(String customizationId)
	{
		this.customizationId = customizationId;
	}

	public int getKeyaccount()
	{
		return keyaccount;
	}

	public void setKeyaccount(int keyaccount)
	{
		this.keyaccount = keyaccount;
	}

	
	public Integer getKeyaccountPartner()
	{
		return keyaccountPartner;
	}

	public void setKeyaccountPartner(Integer keyaccountPartner)
	{
		this.keyaccountPartner = keyaccountPartner;
	}

	public String getLastSystemLocale()
	{
		return lastSystemLocale;
	}

	public void setLastSystemLocale(String lastSystemLocale)
	{
		this.lastSystemLocale = lastSystemLocale;
	}

	/**
	 * Existing entries under these keys are overwritten. keyaccount + "" gives the decimal text,
	 * so 42 becomes "42". A null keyaccountPartner becomes the string "null", while null string
	 * fields are passed to put as null values.
	 */
	public void pullDebugInformation(Map<String, String> targetMap)
	{
		targetMap.put("languageISOCode", languageISOCode);
		targetMap.put("countryISOCode", countryISOCode);
		targetMap.put("currencyISOCode", currencyISOCode);
		targetMap.put("partnerCode", partnerCode);
		targetMap.put("folderCache", folderCache);
		targetMap.put("folderProjects", folderProjects);
		targetMap.put("customizationId", customizationId);
		targetMap.put("keyaccount", keyaccount + "");
		targetMap.put("keyaccountPartner", keyaccountPartner + "");
		targetMap.put("lastSystemLocale", lastSystemLocale);
	}

	/**
	 * Folds the same ten fields that equals compares with the usual multiplier 31, and a null
	 * field adds 0. Starting from 1, a null countryISOCode gives 31 * 1 + 0 = 31 before the next
	 * field is folded in.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((countryISOCode == null) ? 0 : countryISOCode.hashCode());
		result = prime * result + ((currencyISOCode == null) ? 0 : currencyISOCode.hashCode());
		result = prime * result + ((customizationId == null) ? 0 : customizationId.hashCode());
		result = prime * result + ((folderCache == null) ? 0 : folderCache.hashCode());
		result = prime * result + ((folderProjects == null) ? 0 : folderProjects.hashCode());
		result = prime * result + keyaccount;
		result = prime * result + ((keyaccountPartner == null) ? 0 : keyaccountPartner.hashCode());
		result = prime * result + ((languageISOCode == null) ? 0 : languageISOCode.hashCode());
		result = prime * result + ((partnerCode == null) ? 0 : partnerCode.hashCode());
		result = prime * result + ((lastSystemLocale == null) ? 0 : lastSystemLocale.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// an AppSetupData, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		AppSetupData other = (AppSetupData) obj;
		if (countryISOCode == null)
		{
			if (other.countryISOCode != null)
				return false;
		}
		else if (!countryISOCode.equals(other.countryISOCode))
			return false;
		if (currencyISOCode == null)
		{
			if (other.currencyISOCode != null)
				return false;
		}
		else if (!currencyISOCode.equals(other.currencyISOCode))
			return false;
		if (customizationId == null)
		{
			if (other.customizationId != null)
				return false;
		}
		else if (!customizationId.equals(other.customizationId))
			return false;
		if (folderCache == null)
		{
			if (other.folderCache != null)
				return false;
		}
		else if (!folderCache.equals(other.folderCache))
			return false;
		if (folderProjects == null)
		{
			if (other.folderProjects != null)
				return false;
		}
		else if (!folderProjects.equals(other.folderProjects))
			return false;
		// The primitive keyaccount is compared by value. keyaccountPartner uses equals, so two
		// separately boxed Integers with the same number still match.
		if (keyaccount != other.keyaccount)
			return false;
		if (keyaccountPartner == null)
		{
			if (other.keyaccountPartner != null)
				return false;
		}
		else if (!keyaccountPartner.equals(other.keyaccountPartner))
			return false;		
		if (languageISOCode == null)
		{
			if (other.languageISOCode != null)
				return false;
		}
		else if (!languageISOCode.equals(other.languageISOCode))
			return false;
		if (partnerCode == null)
		{
			if (other.partnerCode != null)
				return false;
		}
		else if (!partnerCode.equals(other.partnerCode))
			return false;
		if (lastSystemLocale == null)
		{
			if (other.lastSystemLocale != null)
				return false;
		}
		else if (!lastSystemLocale.equals(other.lastSystemLocale))
			return false;
		return true;
	}
}
