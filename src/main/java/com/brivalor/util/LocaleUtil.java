package com.brivalor.util;

import java.util.Locale;

/**
 * Helpers to normalize and display language and country codes.
 *
 * <ul>
 *   <li>Language Code must be 2 lowercase characters (ISO639-1 codes)</li>
 *   <li>Country Code must be 2 uppercase characters (ISO3166-2 codes)</li>
 * </ul>
 *
 * Examples:
 * <ul>
 *   <li>"en_US" for English in the United States</li>
 *   <li>"fr_CA" for French in Canada</li>
 * </ul>
 */
public abstract class LocaleUtil
{
	private static final String TAG = LocaleUtil.class.getSimpleName();


	/**
	 * Normalize the country code to the standard 2 letters ISO Country Code (ISO 3166), uppercased.
	 * @param countryCode Country Code to normalize.
	 * @return Normalized country code or null if an error occurs.
	 */
	public static final String NormalizeCountryCode(String countryCode)
	{
		String normalizedCountryCode = null;

		// Null or empty input fails an assertion and returns null.
		if (StringUtil.isNullOrEmpty(countryCode)) {
			Assert.fail(TAG + ": Country code is empty or null.");
		} else {
			// Only codes longer than 2 characters are trimmed, so " us " becomes "us". The result
			// must then be exactly 2 characters.
			if(countryCode.length() > 2)
				countryCode = countryCode.trim();

			if(countryCode.length() != 2)
				Assert.fail(TAG + ": ISO3166-2 country codes must be exactly 2 characters: \"" + countryCode + "\"");
			else
				normalizedCountryCode = countryCode.toUpperCase(Locale.ENGLISH);
		}

		return normalizedCountryCode;
	}


	/**
	 * Normalize the locale to the standard 2 letters ISO Language Code (ISO 639), lowercased,
	 * and include the country code, if possible.
	 *
	 * @param languageCode Language code to normalize
	 * @return An ISO Locale code as 'ISO 639' and 'ISO 3166' standards
	 */
	public static final String NormalizeLanguage(String languageCode)
	{
		String normalizedLanguage = null;

		if (StringUtil.isNullOrEmpty(languageCode)) {
			Assert.fail(TAG + ": Locale code is empty or null.");
		} else {
			if(languageCode.length() > 2)
				languageCode = languageCode.trim();

		 	// Accepts "en" or a 5-character form. Position 2 is overwritten with '_', so "en-us"
		 	// becomes "en_US".
		 	if(languageCode.length() != 2 && languageCode.length() != 5)
				Assert.fail(TAG + ": ISO639-1 language codes must be exactly 2 or 5 characters: \"" + languageCode + "\"");
			else  {
				StringBuffer normalized = new StringBuffer(languageCode);
				normalized.setCharAt(0, Character.toLowerCase(normalized.charAt(0)));
				normalized.setCharAt(1, Character.toLowerCase(normalized.charAt(1)));
				if(normalized.length() == 5) {
					normalized.setCharAt(2, '_');
					// Uppercase the country code
					normalized.setCharAt(3, Character.toUpperCase(normalized.charAt(3)));
					normalized.setCharAt(4, Character.toUpperCase(normalized.charAt(4)));
				}
				normalizedLanguage = normalized.toString();
			}
		}

		return normalizedLanguage;
	}

	public static final String getLocalizedCountry(String iso3166CountryCode)
	{
		// Returns null for null input. The country name is given in the device's current language.
		if(iso3166CountryCode == null)
			return null;

		Locale displayLocale = new Locale(Locale.getDefault().getLanguage(), iso3166CountryCode);

		return displayLocale.getDisplayCountry();
	}

	public static final String getLocalizedLanguage(String localeCode)
	{
		if(localeCode == null)
			return null;

		// The language name is given in the default locale and its first letter is capitalized,
		// e.g. "français" becomes "Français".
		Locale locale = new Locale(localeCode);
		String localizedLanguage = locale.getDisplayLanguage();

		// If the language starts with a lower case character, force the first letter to be upper case
		if (Character.isLowerCase(localizedLanguage.charAt(0)))
			localizedLanguage = localizedLanguage.substring(0, 1).toUpperCase(Locale.getDefault()) + localizedLanguage.substring(1);

		return localizedLanguage;
	}
}
