/*
 * Drives the certificate confirmation screen, where the user ticks certificates in a checkbox list
 * and starts their installation. On initialize it either builds the list from the JSON array
 * cached in Main or, if none is cached yet, runs a background Servicos task to read the
 * certificates, stores a non-empty result in Main and calls application.exibirConfirmacao. The
 * install button runs a second task whose result is stored on the application before the
 * conclusion screen is shown. Each CertificadoView re-enables or disables the install button from
 * the selection count that Main computes over the shared view list.
 */
package lannotix;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerConfirmacao extends AnchorPane implements Initializable {

	private Log log = LogFactory.getLog(ControllerConfirmacao.class);

	@FXML
	private Label msg_erro;

	@FXML
	private Label atividade;

	@FXML
	private ImageView carregando;

	@FXML
	private Button btn_instalar;

	@FXML
	private ListView<CertificadoView> certificadosListView = new ListView<>();

	@FXML
	private TitledPane certificadosTitledPane;

	@FXML
	private Pane carregandoPane;

	private Main application;

	/**
	 * An empty string hides the overlay and spinner and restores the default cursor. Any other
	 * text shows the wait cursor, the overlay and the message. toFront keeps the label and spinner
	 * drawn above their sibling nodes.
	 */
	private void exibirAtividade(String msg) {
		if("".equals(msg)) {
			application.getStage().getScene().setCursor(Cursor.DEFAULT);
		} else {
			application.getStage().getScene().setCursor(Cursor.WAIT);
		}
		carregandoPane.setVisible(!"".equals(msg));
		atividade.setText(msg);
		carregando.setVisible(!"".equals(msg));
		atividade.toFront();
		carregando.toFront();
	}

	public void initialize(URL url, ResourceBundle rb) {
		application = Main.getInstance();

		// A fresh list is registered in Main before it is bound to the ListView, so
		// toCertificadoView and the selection count both read the same list the user sees.
		ObservableList<CertificadoView> certificadosView = FXCollections.observableArrayList();
		Main.setCertificadosView(certificadosView);
		certificadosListView.setItems(Main.getCertificadosView());
		// This ties each cell's checkbox to the item's selection property, so ticking a box writes
		// the value back into the CertificadoView.
		Callback<CertificadoView, ObservableValue<Boolean>> getProperty = new Callback<CertificadoView, ObservableValue<Boolean>>() {
			@Override
			public BooleanProperty call(CertificadoView certificadoView) {
				return certificadoView.selectedProperty();
			}
		};
		Callback<ListView<CertificadoView>, ListCell<CertificadoView>> forListView = CheckBoxListCell
				.forListView(getProperty);
		certificadosListView.setCellFactory(forListView);

		// The titled pane is shown only for two or more certificates. A single certificate is
		// still added and pre-selected, but the pane stays hidden.
		if (Main.getListaCertificados() != null) {
			if (Main.getListaCertificados().length() > 1)
				certificadosTitledPane.setVisible(true);
			toCertificadoView(Main.getListaCertificados());
		}

		if (Main.getListaCertificados() == null) {

			exibirAtividade("Obtendo os certificados...");

			Servicos service = new Servicos();
			service.setServico(Servicos.Servico.LER_CERTIFICADOS);
			service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent t) {
					exibirAtividade("");
					JSONArray certificados = (JSONArray) t.getSource().getValue();
					// An empty array is never stored, so Main's list stays null and the error text
					// stays on screen.
					if (certificados.length() == 0) {
						msg_erro.setText(
								"Este computador não possui certificados ativos associados. Acrescente seus certificados no aplicativo.");
					} else {
						Main.setListaCertificados(certificados);
						if (Main.getListaCertificados().length() > 1)
							certificadosTitledPane.setVisible(true);
						application.exibirConfirmacao();
					}
				}
			});
			service.setOnFailed(new EventHandler<WorkerStateEvent>() {
				@Override
				public void handle(WorkerStateEvent t) {
					exibirAtividade("");
					Throwable ex = t.getSource().getException();
					// Server codes arrive as the exception message and are checked before the
					// IOException test. An IOException carrying one of these codes therefore gets
					// the code-specific text.
					if ("MAQ-NAO-AUT".equals(ex.getMessage())) {
						msg_erro.setText(
								"Computador ainda não autorizado. Conclua os passos no aplicativo antes de prosseguir.");
					} else if ("VERSAO_APP_INCOMPATIVEL".equals(ex.getMessage())) {
						log.info("Código VERSAO_APP_INCOMPATIVEL enquanto validava associação de computador.", ex);
						msg_erro.setText(
								"Esta versão do NeoID Desktop está desatualizada, para continuar será preciso instalar a nova versão.");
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
	}

	public void voltar(ActionEvent event) {
		application.exibirAssociar();
	}

	/**
	 * Every entry is added pre-selected. An entry that cannot be read as a JSONObject is logged
	 * and skipped, and the loop continues with the next index. The ChangeListener fires only on
	 * later toggles, so adding items does not recompute the button state.
	 */
	public void toCertificadoView(JSONArray certificados) {
		for (int i = 0; i < certificados.length(); i++) {

			try {

				JSONObject certificadoJSON = certificados.getJSONObject(i);
				Main.getCertificadosView().add(new CertificadoView(true, certificadoJSON));

			} catch (JSONException e) {
				log.error("Erro ao ler os certificados", e);
			}

		}
	}

	/**
	 * The overlay blocks the screen until either handler clears it with an empty message.
	 */
	@FXML
	public void instalarCertificados(ActionEvent event) {

		exibirAtividade("Instalando certificados...");
		Servicos service = new Servicos();
		service.setServico(Servicos.Servico.INSTALAR_CERTIFICADOS);
		service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				exibirAtividade("");
				// The cast assumes the INSTALAR_CERTIFICADOS task yields a ResultadoInstalacao.
				// The result is stored first, so it is already set when exibirConclusao runs.
				application.resultadoInstalacao = (Servicos.ResultadoInstalacao) t.getSource().getValue();
				application.exibirConclusao();
			}
		});
		service.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				exibirAtividade("");
				// Every install failure shows one generic message, whatever the exception.
				log.error("Erro ao instalar certificados.", t.getSource().getException());
				msg_erro.setText(
						"Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
			}
		});

		service.start();

	}

	/**
	 * An inner class, so its listener can reach btn_instalar and the outer log.
	 */
	class CertificadoView {
		private final SimpleBooleanProperty selecionado;
		private final SimpleObjectProperty<JSONObject> certificado;

		public CertificadoView(boolean selecionado, JSONObject certificado) {
			this.selecionado = new SimpleBooleanProperty(selecionado);
			this.certificado = new SimpleObjectProperty<JSONObject>(certificado);
			// Field initializers run before the constructor body, so listener is already assigned
			// here even though it is declared further down.
			this.selecionado.addListener(listener);
		}

		public boolean getSelecionado() {
			return selecionado.get();
		}

		public void setSelecionado(boolean selecionado) {
			this.selecionado.set(selecionado);
		}

		public SimpleBooleanProperty selectedProperty() {
			return selecionado;
		}

		public SimpleObjectProperty<JSONObject> getCertificado() {
			return certificado;
		}

		@Override
		public String toString() {
			try {
				// The list label is the certificate's "nome" value. A missing key is logged and
				// yields an empty label.
				return certificado.get().getString("nome");
			} catch (JSONException e) {
				log.error("Erro ao ler o certificado", e);
				return "";
			}
		}

		// Desabilita o botão Instalar enquanto nenhum certificado estiver marcado
		private ChangeListener<Boolean> listener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// This counts selections across Main's whole list, not just this item, so
				// unticking one box leaves the button enabled while any other box is still ticked.
				btn_instalar.setDisable(Main.getCertificadosSelecionadosJSONArray().length() == 0);
			}
		};
	}

}
