/*
 * JavaFX controller for the final screen, built from the installation result that Main holds. It
 * writes one line for the certificate step and one for each browser whose result is set. Any
 * failed step switches the error label to a request to contact support. The buttons then either
 * open a test page chosen by environment or exit.
 */
package lannotix;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import lannotix.util.so.SO;

public class ControllerConclusao extends AnchorPane implements Initializable {

	@FXML
	private Label mensagem;

	@FXML
	private Label msg_erro;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		StringBuffer texto = new StringBuffer();
		Servicos.ResultadoInstalacao resultado = Main.getInstance().resultadoInstalacao;

		// Set by any step that reports false; it decides which closing texts are shown.
		boolean houveErro = false;

		if (resultado.certificadoInstalado) {
			texto.append("- Certificado instalado com sucesso.\n");
		} else {
			texto.append("- ATENÇÃO: Houve um erro na instalação do certificado.\n");
			houveErro = true;
		}

		// A null Boolean writes no line for that browser. Only an explicit false counts as an
		// error. The null check also guards the unboxing on the next line.
		if (resultado.firefoxConfigurado != null) {
			if (resultado.firefoxConfigurado) {
				texto.append("- Firefox configurado com sucesso.\n");
			} else {
				texto.append("- ATENÇÃO: Houve um erro na configuração do Firefox.\n");
				houveErro = true;
			}
		}

		if (resultado.chromeConfigurado != null) {
			if (resultado.chromeConfigurado) {
				texto.append("- Chrome configurado com sucesso.\n");
			} else {
				texto.append("- ATENÇÃO: Houve um erro na configuração do Chrome.\n");
				houveErro = true;
			}
		}

		if (resultado.safariConfigurado != null) {
			if (resultado.safariConfigurado) {
				texto.append("- Safari configurado com sucesso.\n");
			} else {
				texto.append("- ATENÇÃO: Houve um erro na configuração do Safari.\n");
				houveErro = true;
			}
		}

		if (resultado.ieConfigurado != null) {
			if (resultado.ieConfigurado) {
				texto.append("- Internet Explorer configurado com sucesso.\n");
			} else {
				texto.append("- ATENÇÃO: Houve um erro na configuração do Internet Explorer.\n");
				houveErro = true;
			}
		}

		// On error the success paragraph is left out. Without errors, the error label carries the
		// antivirus notice instead.
		if (houveErro) {
			msg_erro.setText(
					"Ocorreu um erro na instalação, favor gerar um arquivo para relato de erro e entrar em contato com o suporte.");
		} else {
			texto.append(
					"\nSeu computador está habilitado para uso do SerproID.\nApós reiniciar seu navegador, você pode clicar no botão abaixo para realizar um teste.");
			msg_erro.setText(
					"Atenção!\nCaso esteja utilizando um antivírus com proteção para internet (escaneamento HTTPS), inclua o domínio do SerproID (assinatura.example) na lista de exceções.");
		}

		mensagem.setText(texto.toString());

	}

	@FXML
	public void iniciarTeste(ActionEvent event) {
		SO so = SO.getAtual();
		// An environment code of "P" opens the first URL; any other code opens the second. A null
		// code would throw before any URL is opened.
		if (so.getAmbiente().equals("P"))
			so.abrirURL("https://teste.example/testeaqui");
		else
			so.abrirURL("https://homologacao.example/");
		// The JVM exits right after asking the OS to open the page.
		System.exit(0);
	}

	public void fecharApp(ActionEvent event) {
		System.exit(0);
	}

}
