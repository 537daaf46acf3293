/*
 * Windows implementation of the platform hooks, keeping configuration in the current user's
 * registry under CHAVE_REG instead of files. Certificate installation and removal run bundled
 * executables resolved from the working directory, and several browser steps return fixed results
 * with no action.
 */
package lannotix.util.so;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lannotix.util.Execucao;

public class Windows extends SO {	
	
	private static final Log log = LogFactory.getLog(Windows.class);
	
	/**
	 * Key under HKEY_CURRENT_USER that holds every configuration value read or written by this
	 * class.
	 */
	public static final String CHAVE_REG = "Software\\LannoTix";
	
	@Override
	public String getLocalLogDriver() {
		return System.getProperty("java.io.tmpdir") + File.separator + "lannotix.log";
	}

	@Override
	public String getId() {
		// Appends the JVM data model, giving e.g. "WINDOWS_64" on a 64-bit JVM.
		return "WINDOWS_" + System.getProperty("sun.arch.data.model");
	}

	@Override
	protected String getDirNeoid() {
		return null;
	}
	
	/**
	 * Returns "" when the key or value is missing. A value that cannot be read as a string is
	 * retried as a DWORD and returned as decimal text, e.g. 1 gives "1".
	 */
	@Override
	protected String getConfiguracao(String nome) {
		String valor = "";
		if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, CHAVE_REG)
				&& Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, CHAVE_REG, nome)) {
			try {
				valor = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, CHAVE_REG, nome);
	        } catch(Exception ex) {
	        	valor = Integer.toString(Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, CHAVE_REG, nome));
	        }
		}
		return valor;
	}
	
	@Override
	protected void setConfiguracao(String nome, String valor) {
		if (!Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, CHAVE_REG)) {
			log.error("Não foi possível criar chave de registro.");
		}
		// Always stored as a string value; getConfiguracao also reads string values first.
		Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, CHAVE_REG, nome, valor);
	}
	
	@Override
	public void instalarCertUsuario(String id, String certUsuario) throws IOException {
		// The provider name passed to the tool comes from the registry, so it is "" when it has
		// not been set.
		Execucao execucao = executarComando(
				new File("tools/addcert.exe").getAbsolutePath(), 
				id, 
				certUsuario, 
				getConfiguracao("providerName"));
		if (execucao.resultadoInt != 0) {
			log.error("Execução do addcert não retornou 0: " + execucao.resultadoString);
		}
	}
	
	@Override
	public void removerCertsUsuario() throws IOException {
		Execucao execucao = executarComando(new File("tools/removecerts.exe").getAbsolutePath());
		if (execucao.resultadoInt != 0) {
			log.error("Execução do removecerts não retornou 0: " + execucao.resultadoString);
		}
	}

	@Override
	public String getDirConfigFirefox() {
		return System.getenv("APPDATA") + "\\Mozilla\\Firefox\\";
	}
	
	@Override
	public String getLocalLibPkcs11(){
		return "library=C:\\windows\\system32\\SerproPKCS11.dll";
	}

	/**
	 * Overrides the shared certutil loop with a no-op, so CA certificates are not written to
	 * Firefox profiles on Windows.
	 */
	@Override
	public void instalarCertAC(int posicao, String nomeAC, String localArqCert){
	}
	
	@Override
	public File getDirTrabalhoCertutil() {
		return new File("tools\\nss\\windows");
	}
	
	@Override
	public String getChamadaCertutil(){
		return new File("tools/nss/windows/certutil.exe").getAbsolutePath();
	}
	
	/**
	 * null marks Safari as not applicable in the true/false/null result of configurarNeoID.
	 */
	@Override
	public Boolean configurarSafari() {
		return null;
	}

	@Override
	public Boolean configurarIE() {
		return true; 
	}
	
	/**
	 * Replaces the NSS/modutil logic of the base class and reports success without running any
	 * command.
	 */
	@Override
	public Boolean configurarChrome() {
		return true;
	}
}
