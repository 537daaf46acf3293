/*
 * Platform-specific behaviour (configuration storage, certificate setup, browser PKCS#11 setup and
 * command execution) sits behind one abstract base, and getAtual() picks the subclass once from
 * os.name. Shared logic such as Firefox profile discovery, module registration in Firefox and
 * Chrome, and CA installation via certutil is built on abstract hooks each subclass supplies.
 * Almost every external step goes through executarComando, whose Execucao carries combined output
 * text and the exit code. Most failures are logged and turned into a false or null result instead
 * of being thrown.
 */
package lannotix.util.so;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ini4j.Wini;

import lannotix.Main;
import lannotix.Servicos;
import lannotix.util.Execucao;

public abstract class SO {

	private static final Log log = LogFactory.getLog(SO.class);

	/**
	 * Cached result of getAtual(); it stays null until the first call.
	 */
	private static SO atual = null;
	
	public static final String LS = System.lineSeparator();
	
	/**
	 * Lowercased once so the is* checks below can match substrings without regard to case.
	 */
	private static String OS_NAME = System
			.getProperty("os.name").toLowerCase();
	
	public static boolean isWindows() {
        return (OS_NAME.indexOf("win") >= 0);
    }

    public static boolean isMac() {

        return (OS_NAME.indexOf("mac") >= 0);
    }

    public static boolean isUnix() {

        return (OS_NAME.indexOf("nix") >= 0 || OS_NAME.indexOf("nux") >= 0
                    || OS_NAME.indexOf("aix") > 0 );
    }

    public static boolean isSolaris() {

        return (OS_NAME.indexOf("sunos") >= 0);
    }
	
	/**
	 * Windows is tested before Unix and Mac, so the first match wins; if os.name matches none of
	 * the three, null is returned and the next call tests again.
	 */
	public static SO getAtual() {
		
		if (atual == null) {
			if (isWindows()) {
				atual = new Windows();
			} else if (isUnix()) {
				atual = new Unix();
			} else if (isMac()) {
				atual = new Macos();	
			}
		}
		return atual;
	}

	public abstract String getLocalLogDriver();

	public abstract String getId();

	protected abstract String getDirNeoid();
	
	protected abstract String getConfiguracao(String nome);
	
		/**
	 * Efetua a leitura da primeira linha de um arquivo localizado no diretorio
	 * de configuracoes (getDirNeoid()) com o nome passado
	 * 
	 * @param nome  - Identificador da configuracao
	 * 
	 * @return conteudo do arquivo
	 */
	protected String getConfiguracaoArquivo(String nome) {		
		String valor = "";
		BufferedReader reader;
		try {
			// The path is a plain string join, so getDirNeoid() must end with a separator for the
			// file to land inside that directory.
			File arq = new File(getDirNeoid() + nome);
			
			if(arq.exists()){
				reader = new BufferedReader(new FileReader(arq));
				// Only the first line is kept; the result is "" when the file is absent or reading
				// fails.
				valor = reader.readLine();
				reader.close();
			}
		} catch (IOException ex) {
			log.error(
					"Erro ao tentar ler informação no diretório de configurações", ex);
		}
		return valor;
	}
	
	protected abstract void setConfiguracao(String nome, String valor);

	/**
	 * Writes valor as the whole file content, replacing anything already there.
	 */
	protected void setConfiguracaoArquivo(String nome, String valor) {
		try {
			File arq = new File(getDirNeoid() + nome);
			if(!arq.exists()){
				arq.createNewFile();
			}
			
			FileWriter writer = new FileWriter(arq);
			writer.write(valor);
			writer.close();
		} catch (IOException ex) {
			log.error(
					"Erro ao tentar salvar informação no diretório de configurações", ex);
		}
	}
	
	public static Execucao executarComando(String... cmd) throws IOException {
		return executarComando(null, cmd);
	}
	
	/**
	 * Runs the command with its stdout and stderr read together, logging each line and gathering
	 * them into one string. Returns that text and the process exit code.
	 */
	public static Execucao executarComando(File diretorioDeTrabalho, 
			String... cmd) throws IOException {
		Process proc = null;
		log.info(cmd[0]);
		
		if (diretorioDeTrabalho != null) {
			proc = Runtime.getRuntime().exec(cmd, null, diretorioDeTrabalho);
		} else {
			proc = Runtime.getRuntime().exec(cmd);
		}
		
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(
				proc.getInputStream()));

		BufferedReader stdError = new BufferedReader(new InputStreamReader(
				proc.getErrorStream()));

		StringBuffer sb = new StringBuffer();
		try {
			String linhaSaida = "";
			String linhaErro = "";
			int lidoSaida;
			int lidoErro;
			// While the process runs, each pass reads at most one ready character from each
			// stream, so neither pipe is left full and blocking the child while the other is read.
			do {
				if (stdInput.ready() && (lidoSaida = stdInput.read()) != -1) {
					char caractereSaida = (char) lidoSaida;
					// Both CR and LF end a line, so a CRLF pair yields one line and the blank
					// segment between them is skipped.
					if (caractereSaida == '\n' || caractereSaida == '\r') {
						if (linhaSaida != "") {
							log.info(linhaSaida);
							sb.append(linhaSaida);
							linhaSaida = "";
						}
					} else {
						linhaSaida += caractereSaida;
					}
				}

				if (stdError.ready() && (lidoErro = stdError.read()) != -1) {
					char caractereErro = (char) lidoErro;
					if (caractereErro == '\n' || caractereErro == '\r') {
						if (linhaErro != "") {
							log.info(linhaErro);
							sb.append(linhaErro);
							linhaErro = "";
						}
					} else {
						linhaErro += caractereErro;
					}
				}
			} while (proc.isAlive());
			// After exit, whatever is still buffered is drained line by line; stdout lines are
			// joined without separators, while the remaining stderr lines below get a trailing
			// newline.
			while (stdInput.ready()) {
				while ((lidoSaida = stdInput.read()) != -1) {
					char caractereSaida = (char) lidoSaida;
					if (caractereSaida == '\n' || caractereSaida == '\r') {
						break;
					} else {
						linhaSaida += caractereSaida;
					}
				}
				if (linhaSaida != "") {
					log.info(linhaSaida);
					sb.append(linhaSaida);
					linhaSaida = "";
				}
			}
			while (stdError.ready()) {
				while ((lidoErro = stdError.read()) != -1) {
					char caractereErro = (char) lidoErro;
					if (caractereErro == '\n' || caractereErro == '\r') {
						break;
					} else {
						linhaErro += caractereErro;
					}
				}
				if (linhaErro != "") {
					log.error(linhaErro);
					sb.append(linhaErro + '\n');
					linhaErro = "";
				}
			}

			stdInput.close();
			stdError.close();
			proc.waitFor();
		} catch (InterruptedException e) {
			StringBuffer comando = new StringBuffer();
			for (String pedaco : cmd) {
				comando.append(pedaco).append(" ");
			}
			log.error("Erro ao executar comando: " + comando, e);
		}
		// The exit code comes from the process itself, so callers check resultadoInt rather than
		// the text to detect failure.
		return new Execucao(sb.toString(), proc.exitValue());
	}

	/**
	 * Maps the environment letter from getAmbiente() to a separate storage key, e.g. "H" gives
	 * "maquinaIdHom", while "P" keeps "maquinaId".
	 */
	private String getChaveUniqIDMaquina() {
		String chaveUniqId = "maquinaId";
		String ambiente = getAmbiente();
		if (ambiente.equals("D")) {
			chaveUniqId = "maquinaIdDes";
		} else if (ambiente.equals("H")) {
			chaveUniqId = "maquinaIdHom";
		} else if (ambiente.equals("T")) {
			chaveUniqId = "maquinaIdTes";
		}
		return chaveUniqId;
	}

	public String getUniqIDMaquina() {
		return getConfiguracao(getChaveUniqIDMaquina());
	}

	public void setUniqIDMaquina(String id) {
		setConfiguracao(getChaveUniqIDMaquina(), id);
	}

	public String getHostName() {

		String hostname = "";

		try {

			InetAddress addr = InetAddress.getLocalHost();

			// Get hostname
			hostname = addr.getHostName();

		} catch (UnknownHostException e) {
			log.error("Hostname não foi identificado.", e);
		}

		return hostname;
	}
	
	public String getUserName(){
		return System.getProperty("user.name");
	}
	
	/**
	 * Translates the stored code to a letter: "0" gives D, "1" H and "3" T, and any other value,
	 * e.g. "2" or "", falls through to P.
	 */
	public String getAmbiente() {
		String ret = "";

		String ambiente = getConfiguracao("ambiente");

		if (ambiente.equals("0")) {
			ret = "D"; // desenv
		} else if (ambiente.equals("1")) {
			ret = "H"; // Homolog
		} else if (ambiente.equals("3")) {
			ret = "T"; // Teste
		} else {
			ret = "P"; // Producao
		}
		return ret;
	}
	
	/**
	 * Reads profiles.ini from the Firefox configuration directory and returns one directory per
	 * Profile section. When the file is missing, the empty Wini yields an empty list.
	 */
	public List<String> listarPerfisFirefox() {
		List<String> resultado = new ArrayList<String>();
		String dirConfig = getDirConfigFirefox();
		Wini ini;
		try {
			ini = new Wini();
			
			File arqPerfis = new File(dirConfig + "profiles.ini");
			
			if(arqPerfis.exists()){
				ini.load(arqPerfis);
			}else{
				log.info("Arquivo de perfis do Firefox não encontrado");
			}
			
			for (String secao : ini.keySet()) {
				if (secao.startsWith("Profile")) {
					String localPerfil = ini.get(secao, "Path");
					// Relative paths are resolved against dirConfig, e.g. IsRelative=1 with
					// Path=Profiles/x.default gives dirConfig + "Profiles/x.default"; absolute
					// paths are kept as written.
					if (ini.get(secao, "IsRelative").equals("1")) {
						localPerfil = dirConfig + localPerfil;
					}
					resultado.add(localPerfil);
				}
			}
		} catch (IOException e) {
			log.error("Erro ao ler perfis do Firefox", e);
		}
		
		return resultado;
	}
	
	public abstract String getDirConfigFirefox();

	public abstract String getLocalLibPkcs11();
	
	public abstract void instalarCertUsuario(String id, String certUsuario)
			throws IOException;
	
	public abstract void removerCertsUsuario()
			throws IOException;
	
	/**
	 * Records the outcome for each browser in res; each entry is true, false or null as returned
	 * by its configurar method.
	 */
	public void configurarNeoID(Servicos.ResultadoInstalacao res){
		
		res.firefoxConfigurado = configurarFirefox();
		res.chromeConfigurado = configurarChrome();
		res.safariConfigurado = configurarSafari();
		res.ieConfigurado = configurarIE();
				
	}
	
	public abstract Boolean configurarSafari();
	
	public abstract Boolean configurarIE();
	
	/**
	 * Registers the PKCS#11 module in the user's shared NSS database with modutil. Returns null
	 * when the database is absent or a module is already listed, true after a zero exit and false
	 * on a nonzero exit or an I/O error.
	 */
	public Boolean configurarChrome() {
		Boolean resultado = null;
		try {
			String nssdb = System.getenv("HOME") + "/.pki/nssdb";
			
			if (new File(nssdb).exists()) {
				String dbdir = "sql:" + nssdb;
				String list = executarComando("modutil", "-list", "-dbdir", dbdir).resultadoString;
				// The module list text is searched for either known module name, so a database set
				// up under either name is left untouched.
				if ((list.indexOf("SerproID") == -1) && (list.indexOf("NeoID") == -1)) {
					// "-force" keeps modutil from prompting for confirmation, which would
					// otherwise stall the non-interactive run.
					Execucao execucao = executarComando("modutil",  "-force", "-add", "SerproID", "-dbdir", dbdir, "-libfile", "/usr/lib/libserproidp11.so");
					if (execucao.resultadoInt != 0) {
						log.error("Execução de modutil não retornou 0: " + execucao.resultadoString);
						resultado = false; 
					} else {
						resultado = true;
					}
				}
			} else {
				log.info("Diretório de configurações da NSS não foi encontrado.");
			}
		} catch (IOException e) {
			resultado = false;
			log.error("Erro configurando Chrome", e);
		}
		
		
		return resultado;
	}
	
	/**
	 * Tenta inserir a configuração da biblioteca PKCS#11 (getLocalLibPkcs11())
	 * no arquivo pkcs11.txt de cada perfil do Firefox
	 * 
	 *  @return true se algum perfil foi configurado, false em caso de erro,
	 *  null se nenhum perfil foi alterado.
	 */
	public Boolean configurarFirefox() {
		// The result is overwritten per profile, so the last profile that changes it decides, e.g.
		// a failed first profile (false) followed by an appended second one gives true.
		Boolean resultado = null;
		List<String> diretorios = listarPerfisFirefox();
			for (String dirPerfil : diretorios) {
				String localArqPkcs11 = dirPerfil + File.separator + "pkcs11.txt";
				
				File arqPkcs11 = new File(localArqPkcs11);
				
				try {
					if(!arqPkcs11.exists()){
						log.info("perfil " + dirPerfil + " não tem pkcs11.txt e será criado");
						arqPkcs11.createNewFile();
						log.info("pkcs11.txt foi criado no perfil " + dirPerfil);
					}
					
					BufferedReader reader = new BufferedReader(new FileReader(arqPkcs11));
					
					boolean foiConfigurado = false;
					
					String linha;
					// The profile counts as set up when any line matches either module name in any
					// letter case.
					while((linha = reader.readLine()) != null){
						if(linha.equalsIgnoreCase("name=NeoID")  || linha.equalsIgnoreCase("name=SerproID")){
							foiConfigurado = true;
							break;
						}
					}
					
					reader.close();
					
					if (!foiConfigurado) {
						log.info("configurando perfil " + dirPerfil);
						
						// A library line, a name line and a blank line form one module entry; the
						// trailing blank line separates it from any entry appended later.
						String config = getLocalLibPkcs11() + LS + "name=SerproID" + LS+LS;
						// APPEND leaves existing module entries in the file intact.
						Files.write(Paths.get(localArqPkcs11), config.getBytes(), StandardOpenOption.APPEND);
						resultado =  true;
					} else {
						log.info("perfil " + dirPerfil + " já foi configurado");
					}
				}catch(IOException e){
					log.error("Erro configurando perfil do Firefox", e);
					resultado = false;
				}
			}
		return resultado;
	}

	/**
	 * Tenta instalar um certificado de AC nos arquivos cert8.db ou cert9.db 
	 * encontrados nos perfis do Firefox através do certutil.
	 */
	public void instalarCertAC(int posicao, String nomeAC, String localArqCert){
		try {
			List<String> diretorios = listarPerfisFirefox();
			for (String dirPerfil : diretorios) {
				// Legacy DBM databases (cert8.db) are addressed by the bare profile directory.
				if (new File(dirPerfil + File.separator + "cert8.db").exists()) {
					Execucao execucao = executarComando(
							getDirTrabalhoCertutil(),
							getChamadaCertutil(), 
							"-A", 
							"-n", nomeAC, 
							"-d", dirPerfil, 
							"-t","CT,C,C", 
							"-i", localArqCert);
					
					if (execucao.resultadoInt != 0) {
						// A failed certutil run is only logged, and the loop goes on with the
						// other profiles.
						log.error(String.format("Erro certutil ## %s ## %s ## %s ## %s", nomeAC, dirPerfil, localArqCert, execucao.resultadoString));
					}
				}
				
				// SQLite databases (cert9.db) need the "sql:" prefix; a profile holding both files
				// receives the certificate in each.
				if (new File(dirPerfil + File.separator + "cert9.db").exists()) {
					Execucao execucao = executarComando(
							getDirTrabalhoCertutil(),
							getChamadaCertutil(), 
							"-A", 
							"-n", nomeAC, 
							"-d", "sql:"+ dirPerfil, 
							"-t", "CT,C,C", 
							"-i", localArqCert);
					if (execucao.resultadoInt != 0) {
						log.error(String.format("Erro certutil ## %s ## %s ## %s ## %s", nomeAC, dirPerfil, localArqCert, execucao.resultadoString));
					}
				}
			}
		} catch (IOException ex) {
			log.error("Erro ao instalar certificado de AC", ex);
		}
	}
	
	public abstract File getDirTrabalhoCertutil();
	
	public abstract String getChamadaCertutil();
	
	/**
	 * Opens the URL through the application's HostServices; if that path throws
	 * NullPointerException, it falls back to running the platform's opener command with the URL as
	 * its argument.
	 */
	public void abrirURL(String url) {
		try {
			Main.getInstance().getHostServices().showDocument(url);
		} catch(NullPointerException nullPointerError) {
			log.error("Erro ao tentar abrir url usando HostServices: ", nullPointerError);
			
			//fallback caso não consiga abrir pelo HostServices
			try {
				Runtime.getRuntime().exec(new String[] { getOpenPrograma(), url });
			} catch (IOException ioError) {
				log.error("Erro ao tentar abrir url usando linha de comando: ", ioError);
			}
		} 
	}
	
	private String getOpenCmd(String url) throws IOException {
		return String.format("%s %s", getOpenPrograma(), url);
	}
	
	/**
	 * Picks the desktop opener by platform; any other system raises IOException, which abrirURL
	 * logs.
	 */
	private String getOpenPrograma() throws IOException {
		if (isWindows()){
			return "explorer";
		} else if (isMac()){
			return "open";
		} else if (isUnix()) {
			return "xdg-open";
		} else {
			throw new IOException("Sistema Operacional não suportado."); 
		}
	}
} //fim abstract class SO
