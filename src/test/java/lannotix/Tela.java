/*
 * Starts the program once per JVM on a daemon thread and gives tests helpers to drive it. Helpers
 * run code on the JavaFX thread and wait for it, poll for conditions, find nodes by id, and click.
 * They also write files under the temporary home, create NSS databases with certutil, and register
 * or authorize the computer against the server. Every screen helper goes through fx, so node
 * lookups and UI changes happen on the FX thread while the test thread blocks.
 */
package lannotix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import lannotix.util.so.SO;

/**
 * Base dos testes: abre o programa (Main) uma vez, sob HOME e user.home temporários (target/casa,
 * ver pom.xml), e o opera pelas telas, contra o servidor substituto de stubs/.
 */
abstract class Tela {

	/**
	 * Read once at class load. Because the home folder is redirected, CONFIG and every path under
	 * it stay inside the temporary home.
	 */
	static final File CASA = new File(System.getProperty("user.home"));
	static final File CONFIG = new File(CASA, ".config/serproid");

	@BeforeAll
	static void abrirPrograma() throws Exception {
		// The check keeps a second test class from launching another program in the same JVM. Only
		// the first launch wipes the home folder and the old log.
		if (Main.getInstance() == null) {
			apagar(CASA);
			new File(System.getProperty("java.io.tmpdir"), "serproid-desktop.log").delete();
			Thread programa = new Thread(() -> Main.main(new String[0]));
			// The thread is a daemon so the JVM can exit after the tests, even though the
			// program's main does not return.
			programa.setDaemon(true);
			programa.start();
			esperar(() -> visivel("btn_proximo"));
		}
	}

	@BeforeEach
	void limparNavegadoresEAmbiente() throws IOException {
		apagar(new File(CASA, ".mozilla"));
		apagar(new File(CASA, ".pki"));
		new File(CONFIG, "ambiente").delete();
	}

	static void apagar(File arq) throws IOException {
		if (arq.exists()) {
			// Paths are deleted in reverse order so children go before their folders, because
			// File.delete fails on a folder that is not empty.
			Files.walk(arq.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
		}
	}

	static void escrever(File arq, String texto) throws IOException {
		arq.getParentFile().mkdirs();
		Files.writeString(arq.toPath(), texto);
	}

	/** Perfil "perfil.default" do Firefox, listado em profiles.ini */
	static File perfilFirefox() throws IOException {
		escrever(new File(CASA, ".mozilla/firefox/profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=perfil.default\n");
		File perfil = new File(CASA, ".mozilla/firefox/perfil.default");
		perfil.mkdirs();
		return perfil;
	}

	/** Base NSS vazia (cert9.db), como a do navegador */
	static File baseNss(File dir) throws IOException {
		dir.mkdirs();
		SO.executarComando("certutil", "-N", "-d", "sql:" + dir, "--empty-password");
		return dir;
	}

	/**
	 * Queues the call on the FX thread and blocks until it returns; failures come back as
	 * ExecutionException. Calling it from the FX thread itself would block that thread forever.
	 */
	static <T> T fx(Callable<T> acao) throws Exception {
		FutureTask<T> tarefa = new FutureTask<>(acao);
		Platform.runLater(tarefa);
		return tarefa.get();
	}

	static void fx(Runnable acao) throws Exception {
		fx(() -> {
			acao.run();
			return null;
		});
	}

	static void esperar(BooleanSupplier condicao) throws Exception {
		// Polls at most 200 times, 100 ms apart, for about 20 s. It then asserts once more, so a
		// condition met during the last sleep still passes.
		for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condicao.getAsBoolean(), "condição não atingida em 20 s");
	}

	static Node no(String id) throws Exception {
		// Returns null when no node has the id.
		return fx(() -> Main.getInstance().getStage().getScene().lookup("#" + id));
	}

	static void esperarTexto(String id, String inicio) throws Exception {
		esperar(() -> {
			try {
				Node no = no(id);
				// Prefix match; a missing node, or one that is not a Label, counts as "not yet".
				return no != null && ((Label) no).getText().startsWith(inicio);
			} catch (Exception e) {
				return false;
			}
		});
	}

	static boolean visivel(String id) {
		try {
			// An absent node throws a NullPointerException here, which counts as not visible.
			return no(id).isVisible();
		} catch (Exception e) {
			return false;
		}
	}

	static void clicar(String id) throws Exception {
		Button botao = (Button) no(id);
		// The node is fetched first, then fired on the FX thread. The call waits only until fire()
		// returns, not for any background work.
		fx(() -> botao.fire());
	}

	/** Clica sem esperar: o botão pode abrir um diálogo */
	static void clicarTexto(String texto) {
		// If no button has that text, get() throws on the FX thread, not in the test.
		Platform.runLater(() -> Main.getInstance().getStage().getScene().getRoot().lookupAll(".button").stream()
				.map(b -> (Button) b).filter(b -> b.getText().equals(texto)).findFirst().get().fire());
	}

	/** Computador novo: a tela de início o cadastra no servidor */
	static String cadastrar() throws Exception {
		// Deleting maquinaId makes the start screen register a new computer; the wait ends when
		// that screen is ready.
		new File(CONFIG, "maquinaId").delete();
		fx(() -> Main.getInstance().exibirInicio());
		esperar(() -> visivel("btn_proximo"));
		return id();
	}

	/** Identificador salvo ("null" enquanto o arquivo é reescrito) */
	static String id() {
		// String.valueOf turns a null id into "null", so length checks wait instead of throwing.
		return String.valueOf(SO.getAtual().getUniqIDMaquina());
	}

	/** O celular lê o QR Code do computador e compartilha com ele os certificados indicados */
	static void autorizar(String id, String certificados) throws IOException {
		// The certificate ids go into the query as given, e.g. "1,2", and an empty string shares
		// none.
		URL url = new URL("https://certapi.example/lannotix-api/api/celular/autorizar?certificados=" + certificados);
		HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
		conexao.setRequestMethod("POST");
		conexao.setDoOutput(true);
		try (OutputStream out = conexao.getOutputStream()) {
			// The JSON body is built by concatenation, the same shape as the QR code's
			// "identificador" field.
			out.write(("{\"identificador\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(conexao.getResponseCode() == 200);
	}
}
