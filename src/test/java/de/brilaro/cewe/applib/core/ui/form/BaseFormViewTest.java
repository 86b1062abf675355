/*
 * Checks EMAIL_VALIDATION_REGEX using String.matches, which only succeeds when the whole string
 * matches, against sets of addresses that should be accepted and rejected.
 */
package de.brilaro.cewe.applib.core.ui.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseFormViewTest {

    @Test
    public void emailRuleAcceptsAddressesAndRejectsMalformedOnes() {
        for (String ok : new String[]{"anna@example.com", "anna.m+fotos@mail.example.co.uk", "a_b-c@x-y.de"}) {
            assertTrue(ok, ok.matches(BaseFormView.EMAIL_VALIDATION_REGEX));
        }
        // The rejected cases include an empty string, a missing part on either side of the @, a
        // domain without a dot, a one-letter ending, a space, a doubled @ and an empty domain
        // label.
        for (String bad : new String[]{"", "anna", "anna@", "@example.com", "anna@example", "anna@example.c", "an na@example.com",
                "anna@@example.com", "anna@example..com"}) {
            assertFalse(bad, bad.matches(BaseFormView.EMAIL_VALIDATION_REGEX));
        }
    }
}
