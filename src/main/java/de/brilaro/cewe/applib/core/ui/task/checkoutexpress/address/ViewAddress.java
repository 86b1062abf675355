/*
 * A form of six single-line text fields, filled from a given address, that builds an address from
 * the user's input and saves it through the order service as the user's address of a given role. A
 * save runs as follows: the caller sets a ListenerSave, then calls onSaveAlterations, which checks
 * the fields, sends the update and reports the saved address or null through notifySaved. Building
 * the form and reading it happen on the view's own fields; the only other shared state is the
 * listener and the latch that marks the end of the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.concurrent.CountDownLatch;

/**
 * A form for one address of the user (name, street, place, country) that saves it to the order
 * server.
 */
public class ViewAddress extends LinearLayout {

    public interface ListenerSave {
        /**
         * After a save attempt: the saved address, or null when it was not saved.
         */
        void onSaved(Address savedAddress);
    }

    private final UIController mController;
    private final AddressType mAddressType;
    private final EditText mFirstName;
    private final EditText mLastName;
    private final EditText mStreet;
    private final EditText mZip;
    private final EditText mCity;
    private final EditText mCountry;
    /**
     * Counted down once, as the constructor's last step, so isFullyLoaded never waits on a view
     * that has been constructed.
     */
    private final CountDownLatch mLoaded = new CountDownLatch(1);
    /**
     * Read only when a save ends, so it must be set before onSaveAlterations; DialogAddress sets
     * it inside the next-button listener right before the save.
     */
    private ListenerSave mListener;

    public ViewAddress(UIController controller, Address address, AddressType addressType) {
        super(controller.getContext());
        mController = controller;
        mAddressType = addressType;
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        // A null address gives a fresh Address, so the same field setup serves both a new and an
        // existing address.
        Address a = address == null ? new Address() : address;
        mFirstName = addField(R.string.checkout_address_first_name, a.getFirstname(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mLastName = addField(R.string.checkout_address_last_name, a.getLastname(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mStreet = addField(R.string.checkout_address_street, a.getStreet(), InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        mZip = addField(R.string.checkout_address_zip, a.getZip(), InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        mCity = addField(R.string.checkout_address_city, a.getCity(), InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // The country field takes the ISO country code, with the cap-characters flag so the
        // keyboard offers capitals.
        mCountry = addField(R.string.checkout_address_country, a.getIsoCountry(), InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        mLoaded.countDown();
    }

    /**
     * Adds one full-width field below the earlier ones; the order of the calls in the constructor
     * is the order on screen, and a null value shows as an empty field.
     */
    private EditText addField(int hint, String value, int variation) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setText(value == null ? "" : value);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public AddressType getAddressType() {
        return mAddressType;
    }

    public void setListener(ListenerSave listener) {
        mListener = listener;
    }

    /**
     * Blocks until the form is built.
     */
    public boolean isFullyLoaded() throws InterruptedException {
        mLoaded.await();
        return true;
    }

    /**
     * The address as entered, or null (with the empty fields marked) while a field is empty.
     */
    public Address getEnteredAddress() {
        boolean complete = true;
        // All six fields are checked before returning, so every empty field gets its error mark at
        // once; text of only spaces counts as empty.
        for (EditText field : new EditText[]{mFirstName, mLastName, mStreet, mZip, mCity, mCountry}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getContext().getString(R.string.checkout_address_incomplete));
                complete = false;
            }
        }
        if (!complete) {
            return null;
        }
        Address address = new Address();
        address.setFirstname(mFirstName.getText().toString().trim());
        address.setLastname(mLastName.getText().toString().trim());
        address.setStreet(mStreet.getText().toString().trim());
        address.setZip(mZip.getText().toString().trim());
        address.setCity(mCity.getText().toString().trim());
        // Upper-cased with the root locale so the code does not depend on the device language,
        // e.g. " at " is stored as "AT".
        address.setIsoCountry(mCountry.getText().toString().trim().toUpperCase(java.util.Locale.ROOT));
        return address;
    }

    /**
     * Saves the entered address as the user's address of the given role; the listener hears the
     * outcome (null when the form is incomplete or the server refused it).
     */
    public void onSaveAlterations(AddressEnums.Type type, FutureManager futureManager) {
        // An incomplete form reports null at once, without a server call; the fields already carry
        // their error marks.
        final Address address = getEnteredAddress();
        if (address == null) {
            notifySaved(null);
            return;
        }
        // The update is attached to the given FutureManager; on success the listener gets the
        // address built from the form, not a reply from the server, so its id is whatever the new
        // Address holds.
        futureManager.prepare(mController.getCEWE().getModule(CWMXTCIService.class).getXTCI()
                .updateAddressAsync(type, address)).attach().addCallback(new PostFutureCallback<Void>() {
            @Override
            protected void onCompleted(Void result) {
                notifySaved(address);
            }

            @Override
            protected void onFailed(Throwable t) {
                notifySaved(null);
            }
        });
    }

    /**
     * Without a listener the outcome is dropped.
     */
    private void notifySaved(Address address) {
        if (mListener != null) {
            mListener.onSaved(address);
        }
    }
}
