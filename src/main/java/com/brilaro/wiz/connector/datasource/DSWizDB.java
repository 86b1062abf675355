package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.relational.WizDBTransaction;

/**
 * The tables of a wiz data source transaction.
 */
public interface DSWizDB {
    WizDBTransaction getTransaction();
}
