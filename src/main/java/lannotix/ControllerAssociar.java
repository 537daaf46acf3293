/*
 * JavaFX controller for the screen that pairs this computer with a mobile app through a QR code.
 * When the view loads, if the OS layer reports a non-empty machine ID, a background Servicos task
 * builds the QR image; showing it enables the next button. The next button runs a second task that
 * reads the certificates linked to the machine, stores them in Main and moves to the confirmation
 * screen. Every task callback calls exibirAtividade with an empty string, so the busy overlay and
 * wait cursor are cleared whether the task succeeds or fails.
 */
package lannotix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;

import lannotix.util.so.SO;

public class ControllerAssociar extends AnchorPane implements Initializable {

	private Log log = LogFactory.getLog(ControllerAssociar.class);

	@FXML
	private ImageView qrcode;

	@FXML
	private ImageView carregando;

	@FXML
	private Label msg_erro;

	@FXML
	private Label mensagem;

	@FXML
	private Label atividade;

	@FXML
	private Button btnProximo;

	@FXML
	private Pane carregandoPane;

	private Main application;

	/**
	 * An empty message means idle: default cursor, overlay and spinner hidden. Any other text
	 * shows the overlay, the spinner and the wait cursor. Needs application, which is set in
	 * initialize.
	 */
	private void exibirAtividade(String msg) {
		if ("".equals(msg)) {
			application.getStage().getScene().setCursor(Cursor.DEFAULT);
		} else {
			application.getStage().getScene().setCursor(Cursor.WAIT);
		}
		carregandoPane.setVisible(!"".equals(msg));
		atividade.setText(msg);
		carregando.setVisible(!"".equals(msg));
		// Brings the label and spinner above their siblings so other controls cannot cover them.
		atividade.toFront();
		carregando.toFront();
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		application = Main.getInstance();

		String maquinaId = SO.getAtual().getUniqIDMaquina();
		// With an empty machine ID no task starts and the screen keeps its initial state.
		if (maquinaId.length() != 0) {
			exibirAtividade("Gerando QR Code...");

			Servicos service = new Servicos();
			service.setServico(Servicos.Servico.GERAR_QRCODE);
			service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent t) {
					// The cast assumes the GERAR_QRCODE task returns a BufferedImage, which is
					// converted to a JavaFX image.
					qrcode.setImage(SwingFXUtils.toFXImage((BufferedImage) t.getSource().getValue(), null));
					mensagem.setText(
							"Inicie o SerproID no celular ou tablet, acesse a opção Computadores, toque na opção para adicionar, e faça a leitura do QR Code ao lado.");
					exibirAtividade("");
					// In the shown code, this is the only place the next button is enabled, after
					// the QR code is on screen.
					btnProximo.setDisable(false);
				}
			});
			service.setOnFailed(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent t) {
					log.error("Erro ao cadastrar nova máquina.", t.getSource().getException());
					msg_erro.setText(
							"Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
					exibirAtividade("");
				}
			});

			// The handlers are attached before start so the task's outcome is not missed.
			service.start();

		}

	}

	@FXML
	public void validarAssociacao(ActionEvent event) {

		exibirAtividade("Validando a associação do dispositivo...");
		Servicos service = new Servicos();
		service.setServico(Servicos.Servico.LER_CERTIFICADOS);
		service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				exibirAtividade("");
				JSONArray certificados = (JSONArray) t.getSource().getValue();
				// An empty array keeps the user on this screen with an error. Otherwise the list
				// is stored in Main before switching screens.
				if (certificados.length() == 0) {
					msg_erro.setText(
							"Este computador não possui certificados ativos associados. Acrescente seus certificados no aplicativo.");
				} else {
					Main.setListaCertificados(certificados);
					application.exibirConfirmacao();
				}
			}
		});
		service.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				exibirAtividade("");
				Throwable ex = t.getSource().getException();
				// Message codes are checked before the exception type. For example, an IOException
				// whose message is "MAQ-NAO-AUT" shows the not-authorized text, not the connection
				// text. "ERR-NAO-TRAT" and the final fallback show the same generic text.
				if ("MAQ-NAO-AUT".equals(ex.getMessage())) {
					msg_erro.setText(
							"Computador ainda não autorizado. Conclua os passos no aplicativo antes de prosseguir.");
				} else if ("VERSAO_APP_INCOMPATIVEL".equals(ex.getMessage())) {
					log.info("Código VERSAO_APP_INCOMPATIVEL enquanto validava associação de computador.", ex);
					msg_erro.setText(
							"Esta versão do SerproID Desktop está desatualizada, para continuar será preciso instalar a nova versão.");
				} else if ("ERR-NAO-TRAT".equals(ex.getMessage())) {
					log.error("Erro ao validar associação.", ex);
					msg_erro.setText(
							"Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
				} else if (ex instanceof IOException) {
					log.error("Erro ao validar associação.", ex);
					msg_erro.setText(
							"Falha de comunicação. Verifique sua conexão com a internet e tente novamente.");
				} else {
					log.error("Erro ao validar associação.", ex);
					msg_erro.setText(
							"Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
				}
			}
		});

		service.start();

	}

	public void voltar(ActionEvent event) {
		application.exibirInicio();
	}

}
