/*
 * Supplies the Linux behaviour of SO, keeping files under ~/.config and storing each user
 * certificate as a decoded .cer file in a folder the constructor creates. After the superclass
 * step, CA certificates are also added to the user's shared NSS database with certutil, but only
 * if that database exists. Configuration goes through the superclass's file-based helpers.
 */
package lannotix.util.so;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lannotix.util.Execucao;

public class Unix extends SO {

	private static final Log log = LogFactory.getLog(Unix.class);
	
	private static final String DIR_NEOID = System.getProperty("user.home") + "/.config/serproid/";
	
	private static final String DIR_CERTIFICADOS = DIR_NEOID + "certificados/";
	
	public Unix() {
		File dir = new File(DIR_CERTIFICADOS);

		if (!dir.exists()) {
			log.info("criando diretórios do SerproID");
			dir.mkdirs();
		}
	}

	@Override
	public void instalarCertUsuario(String id, String certUsuario) throws IOException {
		FileOutputStream out = new FileOutputStream(DIR_CERTIFICADOS + id + ".cer");
		out.write(Base64.decodeBase64(certUsuario));
		out.close();
	}

	@Override
	public void removerCertsUsuario() throws IOException {
		File diretorioCertificados = new File(DIR_CERTIFICADOS);
		for (File certificado : diretorioCertificados.listFiles()) {
			if (!certificado.isDirectory()) {
				Files.delete(certificado.toPath());	
			}
		}
	}

	@Override
	public String getLocalLogDriver() {
		return DIR_NEOID + "serproid.log";
	}

	@Override
	public String getId() {
		return "LINUX_" + System.getProperty("sun.arch.data.model");
	}
	
	@Override
	protected String getDirNeoid(){
		return DIR_NEOID;
	}
	
	@Override
	protected String getConfiguracao(String nome) {
		return getConfiguracaoArquivo(nome);
	}

	@Override
	protected void setConfiguracao(String nome, String valor) {
		setConfiguracaoArquivo(nome, valor);
	}
	
	@Override
	public String getDirConfigFirefox(){
		// Uses the HOME environment variable rather than the user.home property.
		return System.getenv("HOME") + "/.mozilla/firefox/";
	}

	@Override
	public String getLocalLibPkcs11() {
		return "library=/usr/lib/libserproidp11.so";
	}
	
	@Override
	public void instalarCertAC(int posicao, String nomeAC, String localArqCert){
		super.instalarCertAC(posicao, nomeAC, localArqCert);
		
		try {
			String nssdb = System.getenv("HOME") + "/.pki/nssdb";
			
			// With no ~/.pki/nssdb, the NSS step is skipped without any log entry.
			if (new File(nssdb).exists()) {
				// The "sql:" prefix tells certutil to open the SQLite-format NSS database.
				String dirPerfil = "sql:" + nssdb;
				
				// -A adds the certificate under nickname nomeAC; trust "CT,C,C" makes it a trusted
				// CA for SSL (also trusted for client authentication), email and code signing.
				Execucao execucao = executarComando(
						"certutil", 
						"-A", 
						"-n", nomeAC, 
						"-d", dirPerfil, 
						"-t", "CT,C,C",
						"-i", localArqCert);
				
				if (execucao.resultadoInt != 0) {
					// A nonzero exit is logged with the command's output but not thrown.
					log.error(String.format("Erro certutil ## %s ## %s ## %s ## %s", nomeAC, dirPerfil, localArqCert, execucao.resultadoString));
				}
			}
		} catch (IOException ex) {
			log.error("Erro ao instalar certificado de AC", ex);
		}
	}

	@Override
	public File getDirTrabalhoCertutil() {
		return null;
	}

	@Override
	public String getChamadaCertutil() {
		// A bare command name, unlike the relative "./certutil" on macOS.
		return "certutil";
	}

	@Override
	public Boolean configurarSafari() {
		return null;
	}

	@Override
	public Boolean configurarIE() {
		return null;
	}
}
