/*
 * Supplies the services check with its dialog title and description from string resources, and
 * with its list of constraints. getListConstraint reads the ordering-data services from the
 * article provider and picks a constraint class by each service's type string. It then always
 * appends the Places API check.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.ConstraintValidator;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * Überprüft die Zugänge der App zu den Diensten der Bestelldaten (CEWE MYPHOTOS, Dropbox, Picasa,
 * Amazon Cloud Drive) mit dem App-Default-Keyaccount und der App-Default-ClientId, dazu die
 * Places-API.
 */
public class ServicesCheck extends ConstraintValidator {

    public ServicesCheck(UIController controller) {
        super(controller);
    }

    @Override
    protected TextRes getDialogTitle() {
        return TextRes.from(R.string.constraint_services_title);
    }

    @Override
    protected int getDialogDescription() {
        return R.string.constraint_services_description;
    }

    /**
     * One constraint per service of the ordering data (services of unknown type are left out);
     * when the services cannot be read, only the Places-API is checked.
     */
    @Override
    protected List<CheckConstraint> getListConstraint() {
        List<CheckConstraint> constraints = new ArrayList<>();
        // Both values start empty and are passed unchanged to every service constraint.
        Optional<Integer> keyaccount = Optional.none();
        Optional<Integer> clientId = Optional.none();
        // Catches any exception from resolving the module, factory or provider, or from building a
        // constraint. Constraints added before the failure are kept, and the Places check is still
        // reached.
        try {
            for (ServiceApiResource service : getController().getCEWE().getModule(CWMResources.class).getFactory()
                    .getArticleProvider().getServiceApiResources()) {
                // Matching is by exact, case-sensitive string; for example, "Dropbox" falls to
                // default and that service is skipped.
                switch (service.getServiceType()) {
                    case "myphotos":
                        // Only this constraint receives the controller; the other three receive
                        // the context.
                        constraints.add(new ConstraintServiceCMP(service, getController(), keyaccount, clientId));
                        break;
                    case "dropbox":
                        constraints.add(new ConstraintServiceDropbox(service, getContext(), keyaccount, clientId));
                        break;
                    case "picasa":
                        constraints.add(new ConstraintServicePicasa(service, getContext(), keyaccount, clientId));
                        break;
                    case "amazon":
                        constraints.add(new ConstraintServiceACD(service, getContext(), keyaccount, clientId));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("cannot read the services", e);
        }
        // This is added after the try block, so the list is never empty: when no services can be
        // read, it holds just this check.
        constraints.add(new ConstraintPlacesAPI(getController()));
        return constraints;
    }
}
