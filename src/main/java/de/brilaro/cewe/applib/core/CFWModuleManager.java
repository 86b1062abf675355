package de.brilaro.cewe.applib.core;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.lang.Objects;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The app's module manager: a module that fails during startup is reported to the screen
 * controller ({@link CWStartupFailService}), which tells the user and, for a missing connection,
 * lets the module be created again.
 */
public class CFWModuleManager extends CWModuleManager {

    /**
     * Told when the startup cannot go on.
     */
    public interface CWStartupFailService {
        /**
         * A module could not reach a server. Blocks until the user asks to retry.
         */
        void onInternetFailed(Throwable t);

        /**
         * A module reported a critical failure.
         */
        void onCriticalError(Throwable t);

        /**
         * The server refuses this client.
         */
        void onClientDisabled(Throwable e);

        /**
         * Any other failure of a module.
         */
        void onCrash(Thread thread, Throwable e);
    }

    public CFWModuleManager(ExecutorService exec, List<CWModule> modules) {
        super(exec, modules);
    }

    /**
     * A module that could not reach its server is created again once the user asked to retry
     * (the fail service blocks until then); other failures are reported and stop the startup.
     */
    @Override
    protected boolean onModuleFailed(CWModule module, Throwable cause) {
        CWStartupFailService service = UIController.getInstance(null);
        if (service == null) {
            return false;
        }
        if (XTCIException.isNetworkException(cause) || Objects.traceContains(cause, UnknownHostException.class)
                || Objects.traceContains(cause, ConnectException.class) || Objects.traceContains(cause, SocketTimeoutException.class)) {
            service.onInternetFailed(cause);
            return true;
        }
        if (Objects.traceContains(cause, CriticalModuleException.class)) {
            service.onCriticalError(cause);
        } else {
            service.onCrash(Thread.currentThread(), cause);
        }
        return false;
    }
}
