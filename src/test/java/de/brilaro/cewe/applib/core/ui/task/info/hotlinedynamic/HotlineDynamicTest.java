/*
 * Parses small XML strings with the JDK DOM parser and hands the root element to HotlineDynamic,
 * then checks the model it builds: phones with their costs and availability periods, emails and
 * the customer service link. The second test checks that an unknown disclaimer, an empty costs
 * element, an empty availability element and missing email or link parts give null or empty lists
 * rather than failures.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class HotlineDynamicTest {

    /**
     * Encodes the string as UTF-8 and parses it with a default factory, which is not
     * namespace-aware, then returns the model built from the root element.
     */
    private static HotlineDynamic read(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return new HotlineDynamic(root);
    }

    @Test
    public void readsPhonesCostsAvailabilityEmailsAndLink() throws Exception {
        // The mobile cost comes before the landline cost in the markup, so the getters below show
        // costs are chosen by their type attribute, not by position.
        HotlineDynamic hotline = read("<hotline>"
                + "<phone><number>0441 / 123 456</number>"
                + "<costs disclaimer=\"mobile_varying\"><cost type=\"mobile\" unit=\"minute\" currency=\"EUR\">0.42</cost>"
                + "<cost type=\"landline\" unit=\"minute\" currency=\"EUR\">0.14</cost></costs>"
                + "<availability disclaimer=\"extended_xmas\"><period dayFrom=\"1\" dayTo=\"5\" timeFrom=\"800\" timeTo=\"2000\"/>"
                + "<period dayFrom=\"6\" dayTo=\"6\" timeFrom=\"930\" timeTo=\"1400\"/></availability></phone>"
                + "<email><address>service@example.com?subject=x</address><subject>Help</subject></email>"
                + "<linkCustomerService> https://example.com/faq </linkCustomerService>"
                + "</hotline>");

        HotlinePhoneDynamic phone = hotline.getPhones().get(0);
        assertEquals("0441 / 123 456", phone.getNumber());
        HotlineCostsDynamic costs = phone.getHotlineCostsDynamicList().get(0);
        assertEquals(HotlineCostsDynamic.DisclaimerType.MOBILE_VARYING, costs.getDisclaimerType());
        // A delta of 0 works because "0.14" in the markup and the 0.14f literal round to the same
        // float.
        assertEquals(0.14f, costs.getLandlineCosts().getValue(), 0f);
        assertEquals(HotlineCostDynamic.CostUnit.MINUTE, costs.getLandlineCosts().getCostUnit());
        assertEquals(0.42f, costs.getMobileCosts().getValue(), 0f);

        HotlineAvailability availability = phone.getHotlineAvailabilities().get(0);
        // The disclaimer attribute "extended_xmas" maps to the enum constant EXTENDED_XMAS.
        assertEquals(HotlineAvailability.DisclaimerType.EXTENDED_XMAS, availability.getDisclaimerType());
        assertEquals(2, availability.getAvailabilityPeriodList().size());
        // Index 1 is the second period, the one with dayFrom 6.
        HotlineAvailabilityPeriod saturday = availability.getAvailabilityPeriodList().get(1);
        assertEquals(6, saturday.getDayFrom().intValue());
        // The times are plain integers taken from the attributes as written, for example 930 and
        // 1400.
        assertEquals(930, saturday.getTimeFrom());
        assertEquals(1400, saturday.getTimeTo());

        // The query part of the address is kept as written.
        assertEquals("service@example.com?subject=x", hotline.getEmails().get(0).getAddress());
        // The spaces around the link text are trimmed.
        assertEquals("https://example.com/faq", hotline.getLinkCustomerService());
    }

    @Test
    public void missingOrUnknownPartsStayEmptyOrNull() throws Exception {
        // The disclaimer value "whatever" matches no constant, costs and availability have no
        // children, and there is no email or link element.
        HotlineDynamic hotline = read("<hotline><phone><number>1</number><costs disclaimer=\"whatever\"/><availability/></phone></hotline>");

        HotlinePhoneDynamic phone = hotline.getPhones().get(0);
        // An unrecognized disclaimer becomes null rather than an exception.
        assertNull(phone.getHotlineCostsDynamicList().get(0).getDisclaimerType());
        // With no cost element of type landline, the landline cost is null.
        assertNull(phone.getHotlineCostsDynamicList().get(0).getLandlineCosts());
        assertNull(phone.getHotlineAvailabilities().get(0).getDisclaimerType());
        assertTrue(phone.getHotlineAvailabilities().get(0).getAvailabilityPeriodList().isEmpty());
        assertTrue(hotline.getEmails().isEmpty());
        assertNull(hotline.getLinkCustomerService());
    }
}
