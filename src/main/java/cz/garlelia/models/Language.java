/*
 * Wraps a Locale so it can be found by its English name, shown in the app's current locale, and
 * applied as the app-wide locale.
 */
package cz.garlelia.models;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class Language {
	private Locale locale;

	public Language(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Returns the first available locale whose English display name matches, ignoring case, so
	 * "german" matches the locale named "German". Input that matches nothing, null included,
	 * yields English.
	 */
	public static Language forDisplayLanguage(String displayLanguage) {
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getDisplayName(Locale.ENGLISH).equalsIgnoreCase(displayLanguage)) {
				return new Language(locale);
			}
		}

		return new Language(Locale.ENGLISH);
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@NonNull
	@Override
	public String toString() {
		Locale appLocale = AppCompatDelegate.getApplicationLocales().get(0);
		return appLocale != null ? locale.getDisplayName(appLocale) : locale.getDisplayName();
	}

	public void setCurrent() {
		LocaleListCompat appLocale = LocaleListCompat.forLanguageTags(locale.toLanguageTag());
		AppCompatDelegate.setApplicationLocales(appLocale);
	}
}
