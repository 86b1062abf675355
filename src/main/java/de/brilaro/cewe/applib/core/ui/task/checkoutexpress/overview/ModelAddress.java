/*
 * Wraps an address for the checkout overview and turns it into multi-line text: getFlatAddress
 * runs the static format on a background executor and delivers the text as a task result. format
 * drops empty parts, because join adds the space only when both parts have text and appendLine
 * skips blank lines.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.Address;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * An address of the user as the checkout overview shows it.
 */
public class ModelAddress {

    private final Address mAddress;

    public ModelAddress(Address address) {
        mAddress = address;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * The address as lines of text (name, street, place, country); built in the background.
     */
    public Task<String> getFlatAddress() {
        return Task.create(Exec.inBackground(), () -> Result.ok(format(mAddress)));
    }

    static String format(Address a) {
        // A missing address gives empty text, not an error.
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, join(a.getFirstname(), a.getLastname()));
        appendLine(sb, a.getStreet());
        // The joins are nested: zip 12345, city Berlin and no city part give "12345 Berlin", and
        // with no zip the line is just "Berlin".
        appendLine(sb, join(a.getZip(), join(a.getCity(), a.getCityPart())));
        appendLine(sb, a.getStateProvince());
        appendLine(sb, a.getCountry());
        return sb.toString();
    }

    private static String join(String first, String second) {
        // Returns second unchanged, even when it is null or blank; appendLine then drops it.
        if (first == null || first.trim().isEmpty()) {
            return second;
        }
        if (second == null || second.trim().isEmpty()) {
            return first;
        }
        return first + " " + second;
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (line != null && !line.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line.trim());
        }
    }
}
