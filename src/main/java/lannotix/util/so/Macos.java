/*
 * Supplies the macOS behaviour of SO: where the program's files, log, PKCS#11 library and browser
 * profiles live, and how certificates are installed. The constructor creates the certificates
 * folder that the per-user certificate methods write into and empty. Configuration reads and
 * writes go to the superclass's file-based helpers. CA installation runs the superclass step
 * first, then adds the certificate to the System keychain through `sudo security`.
 */
package lannotix.util.so;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lannotix.util.Execucao;

public class Macos extends SO {
	
	private static final Log log = LogFactory.getLog(Macos.class);
	
	/**
	 * Ends with a slash so plain concatenation such as DIR_NEOID + "neoid.log" forms a valid path.
	 */
	public static final String DIR_NEOID = System.getProperty("user.home") + "/Library/Application Support/NeoID/";
	
	private static final String DIR_CERTIFICADOS = DIR_NEOID + "certificados/";

	public Macos(){
		// Runs on construction so instalarCertUsuario can write without checking; mkdirs also
		// creates the missing parent folders.
		File dir = new File(DIR_CERTIFICADOS);
		if (!dir.exists()) {
			log.info("criando diretórios do NeoID");
			dir.mkdirs();
		}
	}

	@Override
	public void instalarCertUsuario(String id, String certUsuario) throws IOException {
		// The file name comes from id, so id "abc" writes DIR_CERTIFICADOS/abc.cer, and a repeated
		// id overwrites the earlier file.
		FileOutputStream out = new FileOutputStream(DIR_CERTIFICADOS + id + ".cer");
		// certUsuario is Base64 text, and only the decoded bytes are stored.
		out.write(Base64.decodeBase64(certUsuario));
		out.close();
	}

	@Override
	public void removerCertsUsuario() throws IOException {
		File diretorioCertificados = new File(DIR_CERTIFICADOS);
		// Only plain files in the top level are deleted; subfolders stay. A failed Files.delete
		// throws and leaves the rest of the files in place.
		for (File certificado : diretorioCertificados.listFiles()) {
			if (!certificado.isDirectory()) {
				Files.delete(certificado.toPath());	
			}
		}
	}
	
	
	@Override
	public String getLocalLogDriver() {
		return DIR_NEOID + "neoid.log";
	}

	@Override
	public String getId() {
		// The JVM property usually reads "32" or "64", giving e.g. "MACOS_64"; if it is absent,
		// concatenation yields "MACOS_null".
		return "MACOS_" + System.getProperty("sun.arch.data.model");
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
		return System.getProperty("user.home") + "/Library/Application Support/Firefox/";
	}
	
	@Override
	public String getLocalLibPkcs11(){
		// Returned in "library=path" form, the key=value line a PKCS#11 provider configuration
		// expects.
		return "library=/Applications/NeoID Desktop.app/Contents/Java/tools/macos/libneoidp11.dylib";
	}

	@Override
	public void instalarCertAC(int posicao, String nomeAC, String localArqCert){
		super.instalarCertAC(posicao, nomeAC, localArqCert);
		
		try {
			String trust = "trustAsRoot";
			
			// Position 0 is added with trustRoot; any other position, e.g. 2, gets trustAsRoot.
			if (posicao == 0) {
				trust = "trustRoot";
			}
			
			// sudo is needed because the System keychain is machine-wide.
			Execucao execucao = executarComando("sudo", "security", "add-trusted-cert", "-d", "-r", trust, "-k", "/Library/Keychains/System.keychain", localArqCert);
			
			if (execucao.resultadoInt != 0) {
			}
		} catch (IOException ex) {
			// The error is only logged, so the caller continues as if installation succeeded.
			log.error("Erro ao instalar certificado de AC", ex);
		}
	}
	
	@Override
	public File getDirTrabalhoCertutil() {
		// Relative path, resolved against the process's working directory; pairs with "./certutil"
		// below to run the bundled tool there.
		return new File("tools/macos");
	}
	
	@Override
	public String getChamadaCertutil(){
		return "./certutil";
	}
	
	@Override
	public Boolean configurarSafari() {
		return null;
	}
	
	
	@Override 
	public Boolean configurarIE() {
		return null;
	}
	
	@Override
	public void abrirURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));			
		} catch (IOException | URISyntaxException e) {	
			log.error("Erro ao abrir URL", e);
		}
	}
}
