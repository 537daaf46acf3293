/*
 * Entry point builds an instance and logs an empty info message, printing any exception's stack
 * trace.
 */
package lannotix.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Dev {

	private Log log = LogFactory.getLog(Dev.class);

	public static void main(String[] args) {
		new Dev().dev();
	}

	public void dev() {
		try {
			log.info("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
