/*
 * Fetches one legal text. get adds the type's value as an extra path segment, sends the language
 * tag as the "locale" query parameter, marks the call anonymous and parses the body into a
 * CMPFormattedText. Type maps each kind of text to its value and back.
 */
package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.httpclient.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Legal texts (terms and conditions, privacy policy) in a language.
 */
public class FormattedTextsEndpoint extends APIEndpoint {
    public FormattedTextsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<CMPFormattedText, Err> get(@Nonnull Type type, @Nonnull String languageTag) {
        // Example: PRIVACY_POLICY_MOBILE with "en" adds the segment privacyPolicyMobile and the
        // query locale=en.
        return EndpointCall.create(this, Method.GET, type.getValue()).anonymous().query("locale", languageTag).send(CMPFormattedText.factory());
    }

    public enum Type {
        TERMS_AND_CONDITIONS("termsAndConditions"),
        PRIVACY_POLICY_MOBILE("privacyPolicyMobile");

        @Nonnull
        private final String value;

        Type(@Nonnull String value) {
            this.value = value;
        }

        @Nonnull
        public String getValue() {
            return value;
        }

        /**
         * @throws IllegalArgumentException for an unknown text type
         */
        @Nonnull
        public static Type fromValue(String value) {
            // A linear search over both constants that compares exact, case-sensitive values; a
            // null value matches neither and ends in the exception.
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("unknown text type: " + value);
        }
    }
}
