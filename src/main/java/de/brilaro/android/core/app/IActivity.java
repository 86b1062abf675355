package de.brilaro.android.core.app;

import de.brilaro.android.core.modules.ModuleManagerActivity;

/**
 * An activity with modules (deprecated android module system).
 */
@Deprecated
public interface IActivity {
    ModuleManagerActivity getModuleManager();
}
