package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWCCustomization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.LoggerFactory;

/**
 * The web analytics: events that a rule of the {@link FilterRuleFile} matches are not sent.
 */
public class AnalyticsOmniture extends AbsAnalyticsCewe {

    protected AnalyticsOmniture(String environment) {
        super(environment);
    }

    @Override
    protected boolean accept(Event event) {
        return !FilterRuleFile.filters(event);
    }

    /**
     * The rules that keep events from being sent: a text file in the app's files folder with one
     * regular expression per line (empty lines and lines starting with '#' are skipped). An event
     * is not sent if a rule finds a match in its text form, e.g. "editor{action=SNAP_ON,
     * screen=UIS_Editor}". Without the file all events are sent.
     */
    public static class FilterRuleFile {
        static final String FILE       = "omniture_filter.rules";
        static final String DEBUG_FILE = "omniture_filter_debug.rules";
        /**
         * The customization's switch for the debug rule file.
         */
        static final String DEBUG_KEY  = "CUSTOMIZATION_DEBUG_OMNITURE_FILTER";

        private static          File          sActive;
        private static volatile List<Pattern> sRules = Collections.emptyList();

        public static void manageOmnitureRules(Context context, CWCCustomization customization) {
            manageOmnitureRules(context, customization, false);
        }

        /**
         * Applies the rule file that the customization picks: the debug one while its debug filter
         * is on. The file is read again only if another one is picked or if forced.
         */
        public static void manageOmnitureRules(Context context, CWCCustomization customization, boolean force) {
            boolean debug = customization.getEntry(DEBUG_KEY).getBoolean(false);
            File file = new File(context.getFilesDir(), debug ? DEBUG_FILE : FILE);
            synchronized (FilterRuleFile.class) {
                if (!force && file.equals(sActive)) {
                    return;
                }
                sRules = read(file);
                sActive = file;
            }
        }

        private static List<Pattern> read(File file) {
            List<Pattern> rules = new ArrayList<>();
            if (!file.exists()) {
                LoggerFactory.getLogger(FilterRuleFile.class).info("no analytics filter rules in {}", file);
                return rules;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    try {
                        rules.add(Pattern.compile(line));
                    } catch (PatternSyntaxException e) {
                        LoggerFactory.getLogger(FilterRuleFile.class).warn("analytics filter rule skipped: {}", line, e);
                    }
                }
            } catch (IOException e) {
                LoggerFactory.getLogger(FilterRuleFile.class).warn("analytics filter rules not read from {}", file, e);
            }
            LoggerFactory.getLogger(FilterRuleFile.class).info("{} analytics filter rules from {}", rules.size(), file);
            return rules;
        }

        static boolean filters(Event event) {
            String text = event.toString();
            for (Pattern rule : sRules) {
                if (rule.matcher(text).find()) {
                    return true;
                }
            }
            return false;
        }
    }
}
