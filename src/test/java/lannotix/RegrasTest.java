/*
 * Checks the rules that the screen flows rely on: the environment code and the file it keeps the
 * identifier in, the error codes the server tasks raise, and that browser setup adds the module
 * only once per profile or database. These tests call SO and Servicos directly instead of clicking
 * through screens, though they still run in the shared program started by Tela.
 */
package lannotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;

import org.junit.jupiter.api.Test;

import lannotix.util.so.SO;

/** Regras e caminhos de erro em que os trabalhos se apoiam */
class RegrasTest extends Tela {

	@Test
	void ambienteEChaveDoIdentificador() throws Exception {
		SO so = SO.getAtual();
		// Each case is environment code, expected letter, and file name. For example, "1" gives
		// "H", and the id is saved in maquinaIdHom.
		String[][] casos = { { "0", "D", "maquinaIdDes" }, { "1", "H", "maquinaIdHom" }, { "3", "T", "maquinaIdTes" },
				{ "9", "P", "maquinaId" } };
		for (String[] caso : casos) {
			escrever(new File(CONFIG, "ambiente"), caso[0]);
			assertEquals(caso[1], so.getAmbiente());
			so.setUniqIDMaquina("id-" + caso[0]);
			assertEquals("id-" + caso[0], Files.readString(new File(CONFIG, caso[2]).toPath()));
		}
	}

	@Test
	void codigosDoServidor() throws Exception {
		// An id the server never registered must raise MAQ-NAO-AUT.
		escrever(new File(CONFIG, "maquinaId"), "desconhecido");
		assertEquals("MAQ-NAO-AUT", erro(Servicos.Servico.LER_CERTIFICADOS));

		String versao = Main.VERSAO;
		try {
			Main.VERSAO = "0.9";
			assertEquals("VERSAO_APP_INCOMPATIVEL", erro(Servicos.Servico.LER_CERTIFICADOS));
			assertEquals("VERSAO_APP_INCOMPATIVEL", erro(Servicos.Servico.NOVA_MAQUINA));
			// A version string with no numbers is expected to give ERR-NAO-TRAT, not the
			// incompatible-version code.
			Main.VERSAO = "desconhecida";
			assertEquals("ERR-NAO-TRAT", erro(Servicos.Servico.LER_CERTIFICADOS));
			assertEquals("ERR-NAO-TRAT", erro(Servicos.Servico.NOVA_MAQUINA));
		} finally {
			Main.VERSAO = versao;
		}
	}

	static String erro(Servicos.Servico servico) {
		Servicos servicos = new Servicos();
		servicos.setServico(servico);
		// run() executes the Task on the test thread. A failure is then kept inside the Task, and
		// get() rethrows it wrapped in an ExecutionException.
		Task<Object> tarefa = servicos.createTask();
		tarefa.run();
		Throwable causa = assertThrows(ExecutionException.class, tarefa::get).getCause();
		assertTrue(causa instanceof LannoTixException);
		return causa.getMessage();
	}

	@Test
	void configuraFirefoxUmaVezPorPerfil() throws Exception {
		// Two profiles: "novo" has a relative path and no pkcs11.txt, while "configurado" has an
		// absolute path and already holds the module entry.
		escrever(new File(CASA, ".mozilla/firefox/profiles.ini"),
				"[Profile0]\nIsRelative=1\nPath=novo\n\n[Profile1]\nIsRelative=0\nPath=" + CASA + "/configurado\n");
		new File(CASA, ".mozilla/firefox/novo").mkdirs();
		File configurado = new File(CASA, "configurado/pkcs11.txt");
		escrever(configurado, "library=/usr/lib/libserproidp11.so\nname=SerproID\n\n");

		// TRUE means a profile was changed. The configured profile's file must stay byte-for-byte
		// the same, and a second call returns null because nothing is left to do.
		assertEquals(Boolean.TRUE, SO.getAtual().configurarFirefox());
		assertEquals("library=/usr/lib/libserproidp11.so\nname=SerproID\n\n",
				Files.readString(new File(CASA, ".mozilla/firefox/novo/pkcs11.txt").toPath()));
		assertEquals("library=/usr/lib/libserproidp11.so\nname=SerproID\n\n", Files.readString(configurado.toPath()));
		assertNull(SO.getAtual().configurarFirefox());
	}

	@Test
	void configuraChromeSemRepetirModulo() throws Exception {
		File nssdb = new File(CASA, ".pki/nssdb");
		// With no NSS database, null is expected. After the database exists, the first call
		// returns TRUE, a repeat returns null, and the module is listed only once.
		assertNull(SO.getAtual().configurarChrome());
		baseNss(nssdb);

		assertEquals(Boolean.TRUE, SO.getAtual().configurarChrome());
		assertNull(SO.getAtual().configurarChrome());
		String lista = SO.executarComando("modutil", "-list", "-dbdir", "sql:" + nssdb).resultadoString;
		assertEquals(lista.indexOf("SerproID"), lista.lastIndexOf("SerproID"));
	}
}
