/*
 * Loads the widget's texts once, in the constructor, from a zip in the app's assets, and then
 * serves them by key. Every entry becomes a Properties table keyed by its file name. One language
 * is chosen from the requested or the device locale, falling back to English, and only that table
 * is kept for getString.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The texts the widget shows, from a resource bundle in the app's assets: a zip with one text file
 * a language (en.txt, es.txt, ...), each of key=value lines.
 */
public class WidgetResourceManager {
    private static final String DEFAULT_LANGUAGE = "en";

    private final String language;
    private final Properties texts;

    /** A null locale means the device's. */
    public WidgetResourceManager(String path, String locale, Context context) throws WidgetException {
        Map<String, Properties> languages = new HashMap<>();
        // Properties.load reads the ZipInputStream until the current entry ends, so each entry's
        // table holds only its own lines. If two entries give the same language name, the later
        // one wins.
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(path))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Properties properties = new Properties();
                properties.load(new InputStreamReader(zip, StandardCharsets.UTF_8));
                // Only the ".txt" text is removed from the name, so an entry inside a folder keeps
                // its folder path and will never match a language code.
                languages.put(entry.getName().replace(".txt", ""), properties);
            }
        } catch (IOException e) {
            // A missing asset or an unreadable zip ends up as an UnexpectedError that keeps the
            // IOException as its cause.
            throw new WidgetException("Can't open the resource bundle " + path, e);
        }
        // Only the language part of the tag is used, in lower case, so "pt-BR" becomes "pt" and
        // "es_ES" becomes "es". An empty tag matches no entry and therefore falls back to English.
        String wanted = (locale != null ? locale : Locale.getDefault().getLanguage()).split("[-_]")[0].toLowerCase(Locale.ROOT);
        language = languages.containsKey(wanted) ? wanted : DEFAULT_LANGUAGE;
        // When the bundle has no English entry either, the table is empty and every getString
        // returns null.
        texts = languages.containsKey(language) ? languages.get(language) : new Properties();
    }

    public String getLanguage() {
        return language;
    }

    /** The text under key in the language in use, or null when the bundle has none. */
    public String getString(String key) {
        return texts.getProperty(key);
    }
}
