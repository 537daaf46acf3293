/*
 * Drives the running program through its screens as a user would, with one JUnit test per task:
 * the start screen, registering the computer, the QR code, association errors, certificate sync
 * and install, browser setup and the report zip. Every test shares the single program instance and
 * the home folder prepared by Tela. So each test first puts in place the config files and server
 * state it needs, then clicks buttons and waits for label texts or list sizes.
 */
package lannotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipFile;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import lannotix.util.so.SO;

/** Os trabalhos do programa, tela a tela, como o usuário os faz */
class FluxoTest extends Tela {

	/**
	 * CA names that the install is expected to add to every NSS database; the browser test looks
	 * for each one in certutil's listing.
	 */
	static final String[] ACS = { "Autoridade Certificadora Raiz Brasileira v1", "Autoridade Certificadora Raiz Brasileira v2",
			"Autoridade Certificadora Raiz Brasileira v5", "Autoridade Certificadora SERPRO v4",
			"Autoridade Certificadora do SERPRO Final v5" };

	@Test
	void abreInicioComVersaoEAmbiente() throws Exception {
		// The expected window title is built from the "versao" entry of neoid.properties, loaded
		// from beside Main.
		Properties prop = new Properties();
		prop.load(Main.class.getResourceAsStream("neoid.properties"));
		assertEquals("SerproID Desktop - versão " + prop.getProperty("versao"), fx(() -> Main.getInstance().getStage().getTitle()));

		// The environment file is written before the start screen is rebuilt, so the label
		// reflects code 3; RegrasTest maps the same code to "T".
		escrever(new File(CONFIG, "ambiente"), "3");
		fx(() -> Main.getInstance().exibirInicio());
		assertEquals("AMBIENTE: TESTES", ((Label) no("ambiente")).getText());
		// Waits until the start screen is ready again, so the next test does not click while it is
		// still loading.
		esperar(() -> visivel("btn_proximo"));
	}

	@Test
	void cadastraComputadorNovoEOAntigo() throws Exception {
		// A fresh registration must leave an identifier of 36 characters.
		assertEquals(36, cadastrar().length());

		// An identifier of another form (32 hex characters) makes the start screen show the
		// warning and then save a new 36-character one.
		escrever(new File(CONFIG, "maquinaId"), "0123456789abcdef0123456789abcdef");
		fx(() -> Main.getInstance().exibirInicio());
		esperarTexto("mensagem", "ATENÇÃO: Devido às melhorias");
		esperar(() -> id().length() == 36);
	}

	@Test
	void exibeQRCodeDoComputador() throws Exception {
		String id = cadastrar();
		fx(() -> Main.getInstance().exibirAssociar());
		// The enabled button is the sign that the QR screen has finished loading.
		esperar(() -> !disabled("btnProximo"));

		ImageView qrcode = (ImageView) no("qrcode");
		// The displayed JavaFX image is converted to a BufferedImage so ZXing can read it; the
		// decoded text is parsed as JSON.
		JSONObject texto = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(SwingFXUtils.fromFXImage(qrcode.getImage(), null))))).getText());
		assertEquals(id, texto.getString("identificador"));
		assertEquals(SO.getAtual().getHostName(), texto.getString("hostname"));
		assertEquals(System.getProperty("user.name"), texto.getString("username"));
	}

	@Test
	void validaAssociacao() throws Exception {
		String id = cadastrar();
		fx(() -> Main.getInstance().exibirAssociar());
		esperar(() -> !disabled("btnProximo"));

		// The computer is registered but not yet authorized, so the first attempt must fail with
		// "not authorized".
		clicar("btnProximo");
		esperarTexto("msg_erro", "Computador ainda não autorizado");

		// Binding to port 0 gets a free port, and closing it leaves a port where nothing listens.
		// An HTTPS proxy pointed there makes the request fail to connect.
		ServerSocket fechada = new ServerSocket(0);
		fechada.close();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(fechada.getLocalPort()));
		try {
			clicar("btnProximo");
			esperarTexto("msg_erro", "Falha de comunicação");
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}

		// An authorization with an empty list is expected to give the "no active certificates"
		// message.
		autorizar(id, "");
		clicar("btnProximo");
		esperarTexto("msg_erro", "Este computador não possui certificados ativos");

		// Main.VERSAO is a static shared by the one program instance, so it is restored in
		// finally.
		String versao = Main.VERSAO;
		Main.VERSAO = "0.9";
		try {
			clicar("btnProximo");
			esperarTexto("msg_erro", "Esta versão do SerproID Desktop está desatualizada");
		} finally {
			Main.VERSAO = versao;
		}

		// Sharing "1,2" must fill the list with 2 items; itens() gives -1 until the list exists.
		autorizar(id, "1,2");
		clicar("btnProximo");
		esperar(() -> itens() == 2);

		clicarTexto("Voltar");
		esperar(() -> visivel("qrcode"));
	}

	@Test
	void instalaSoOsCertificadosMarcados() throws Exception {
		// A leftover file that the install is expected to remove: the final assert wants only
		// 2.cer.
		escrever(new File(CONFIG, "certificados/antigo.cer"), "x");
		sincronizar("1,2");
		assertTrue(visivel("certificadosTitledPane"));
		assertTrue(Main.getCertificadosView().stream().allMatch(c -> c.getSelecionado()));

		// With nothing selected the install button must be disabled. Selecting the second entry
		// enables it again.
		fx(() -> Main.getCertificadosView().forEach(c -> c.setSelecionado(false)));
		assertTrue(disabled("btn_instalar"));
		fx(() -> Main.getCertificadosView().get(1).setSelecionado(true));
		assertFalse(disabled("btn_instalar"));

		clicar("btn_instalar");
		esperarTexto("mensagem", "- Certificado instalado com sucesso.");
		assertEquals(Arrays.asList("2.cer"), Arrays.asList(new File(CONFIG, "certificados").list()));
	}

	@Test
	void instalaCertificadoACsEDriverNosNavegadores() throws Exception {
		// The profile and the NSS database are created before the sync, so that both browser lines
		// appear in the message.
		File perfil = baseNss(perfilFirefox());
		File nssdb = baseNss(new File(CASA, ".pki/nssdb"));

		sincronizar("1");
		clicar("btn_instalar");
		esperarTexto("mensagem", "- Certificado instalado com sucesso.\n- Firefox configurado com sucesso.\n- Chrome configurado com sucesso.\n");

		byte[] der = Files.readAllBytes(new File(CONFIG, "certificados/1.cer").toPath());
		// 0x30 is the DER SEQUENCE tag, so the file was saved as binary DER, not PEM text.
		assertEquals(0x30, der[0]);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(new File(CONFIG, "certificados/1.cer")));
		assertTrue(cert.getSubjectX500Principal().getName().contains("NOME DE TESTE UM"));

		// The module entry must be present and appear exactly once, since indexOf and lastIndexOf
		// agree.
		String pkcs11 = Files.readString(new File(perfil, "pkcs11.txt").toPath());
		assertTrue(pkcs11.contains("library=/usr/lib/libserproidp11.so\nname=SerproID\n"));
		assertEquals(pkcs11.indexOf("name=SerproID"), pkcs11.lastIndexOf("name=SerproID"));
		assertTrue(SO.executarComando("modutil", "-list", "-dbdir", "sql:" + nssdb).resultadoString.contains("SerproID"));
		for (File db : new File[] { perfil, nssdb }) {
			String lista = SO.executarComando("certutil", "-L", "-d", "sql:" + db).resultadoString;
			for (String ac : ACS) {
				assertTrue(lista.contains(ac), ac + " em " + db);
			}
		}
	}

	@Test
	void conclusaoAvisaErroNaConfiguracao() throws Exception {
		// A directory in the place of pkcs11.txt makes writing that file fail. There is no
		// .pki/nssdb either, so no second browser line is expected.
		new File(perfilFirefox(), "pkcs11.txt").mkdirs();

		sincronizar("2");
		// With a single certificate the selection pane is expected to stay hidden.
		assertFalse(visivel("certificadosTitledPane"));
		clicar("btn_instalar");
		esperarTexto("mensagem", "- Certificado instalado com sucesso.\n- ATENÇÃO: Houve um erro na configuração do Firefox.\n");
		esperarTexto("msg_erro", "Ocorreu um erro na instalação");
	}

	@Test
	void geraRelatoComOLog() throws Exception {
		File relato = new File(CASA, "relato.zip");
		fx(() -> Main.getInstance().exibirInicio());
		// clicarTexto does not wait, because the click opens a save dialog that would block the FX
		// thread.
		clicarTexto("Gerar relato");
		// Focuses the dialog titled "Informe o local", replaces its path with relato.zip, and
		// then, in a second command, presses Return.
		SO.executarComando("xdotool", "search", "--sync", "--name", "Informe o local", "windowfocus", "--sync", "%1",
				"key", "--window", "%1", "ctrl+a", "type", "--window", "%1", relato.getPath());
		SO.executarComando("xdotool", "search", "--name", "Informe o local", "key", "--window", "%1", "Return");
		// The test waits until the zip exists with content before opening it.
		esperar(() -> relato.length() > 0);
		try (ZipFile zip = new ZipFile(relato)) {
			assertTrue(zip.getEntry("serproid-desktop.log").getSize() > 0);
		}
	}

	/** Computador autorizado com os certificados indicados; "Sincronizar certificados" no início os obtém */
	static void sincronizar(String certificados) throws Exception {
		// The certificate list held by Main is cleared first, then the start screen is rebuilt and
		// synced. The test waits for one item per id, e.g. "1,2" gives 2.
		autorizar(cadastrar(), certificados);
		Main.setListaCertificados(null);
		fx(() -> Main.getInstance().exibirInicio());
		clicar("btn_sincronizar");
		esperar(() -> itens() == certificados.split(",").length);
	}

	/**
	 * Returns -1 when the list is absent or the lookup fails, so a wait on the count just keeps
	 * polling.
	 */
	static int itens() {
		try {
			ListView<?> lista = (ListView<?>) no("certificadosListView");
			return lista == null ? -1 : lista.getItems().size();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * A missing node counts as disabled, so "!disabled" waits until the node both exists and is
	 * enabled.
	 */
	static boolean disabled(String id) {
		try {
			return no(id).isDisabled();
		} catch (Exception e) {
			return true;
		}
	}
}
