/*
 * Loads java.util.logging settings from a logging.properties resource when constructed; a failure
 * is logged and otherwise ignored.
 */
package lannotix;

import java.io.IOException;
import java.util.logging.LogManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuração de informações de diagnóstico
 *
 */
public class LogConfig {

    private Log log = LogFactory.getLog(LogConfig.class);

    public LogConfig() {
        try {
            // The relative name is resolved against this class's package, so the file must sit
            // beside LogConfig in the lannotix resources.
            LogManager.getLogManager().readConfiguration(getClass().getResourceAsStream("logging.properties"));
        } catch (SecurityException | IOException e) {
            log.error("Erro ao configurar o mecanismo de log.", e);
        }
    }
}
