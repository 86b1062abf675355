package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

/**
 * What the user does with a project in the shopping cart.
 */
public interface ProjectActionCallback {
    void onQuantityChange(ModelProject project, int quantity);

    void onOrderEdit(ModelProject project);

    void onAddRecipient(ModelProject project);

    void onOrderRemove(ModelProject project);

    void onProjectDuplicate(ModelProject project);
}
