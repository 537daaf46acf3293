/*
 * Drives the start screen. On initialization it checks the stored machine identifier and shows the
 * environment label. When the identifier is missing or 32 characters long, it registers a new one
 * through a background Servicos task. The button handlers hand navigation to the shared Main
 * instance, while the report action packs the available log files into a zip at a place the user
 * picks. exibirAtividade switches the wait cursor and loading overlay, the service callbacks clear
 * them with an empty text, and results and errors are shown in the mensagem label.
 */
package lannotix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

import lannotix.util.so.SO;

public class ControllerInicio extends VBox implements Initializable {

    private Log log = LogFactory.getLog(ControllerInicio.class);

    @FXML
    private Button btn_sincronizar;

    @FXML
    private Button btn_proximo;

    @FXML
    private Label ambiente;

    @FXML
    private Label mensagem;

    @FXML
    private Label atividade;

    @FXML
    private ImageView carregando;

    @FXML
    private Pane carregandoPane;

    @FXML
    private VBox fundo;

    /**
     * Set in initialize from Main.getInstance(); the handlers and exibirAtividade dereference it,
     * so none of them may run before initialize.
     */
    private Main application;

    /**
     * Exibe uma atividade em andamento para o usuário, normalmente chamado para iniciar/parar
     * indicadores de carregamento.
     *
     * @param msg texto exibido como informação sobre a atividade a ser realizada.
     *            Se for "" o texto não será exibido e a animação de carregamento é ocultada.
     */
    private void exibirAtividade(String msg) {

        // Empty text means the activity ended and restores the default cursor; any other text puts
        // the wait cursor on the whole scene.
        if("".equals(msg)) {
            application.getStage().getScene().setCursor(Cursor.DEFAULT);
        }
        else {
            application.getStage().getScene().setCursor(Cursor.WAIT);
        }

        carregandoPane.setVisible(!"".equals(msg));
        atividade.setText(msg);
        carregando.setVisible(!"".equals(msg));

        // Reordering within the parent keeps the label and the spinner drawn above their sibling
        // nodes.
        atividade.toFront();
        carregando.toFront();
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        application = Main.getInstance();
        String maquinaId = SO.getAtual().getUniqIDMaquina();

        if(maquinaId.length() == 32) {
            // Identificador de máquina no formato antigo
            mensagem.setText("ATENÇÃO: Devido às melhorias realizadas nesta nova versão do SerproID Desktop, " +
                    "será preciso autorizar novamente este computador.");
        }

        // An empty identifier (never registered) and an old 32-character one both need a fresh
        // registration; an identifier of any other length is kept as it is.
        if(maquinaId.length() == 0 || maquinaId.length() == 32) {

            Servicos service = new Servicos();
            service.setServico(Servicos.Servico.NOVA_MAQUINA);
            service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {

                    // The task's value is taken as a JSONObject; its identificador field is stored
                    // as the new machine identifier, and only after that is the Próximo button
                    // revealed.
                    JSONObject obj = (JSONObject) t.getSource().getValue();
                    try {
                        SO.getAtual().setUniqIDMaquina(obj.getString("identificador"));
                        btn_proximo.setVisible(true);
                    }
                    catch (JSONException e) {
                        log.error("Erro ao cadastrar nova máquina.", e);
                        mensagem.setText("Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
                    }
                    finally {
                        // Clearing in finally resets the cursor and overlay whether or not the
                        // response parsed.
                        exibirAtividade("");
                    }
                }
            });

            service.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    log.error("Erro ao cadastrar nova máquina.", t.getSource().getException());
                    mensagem.setText("Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.");
                    exibirAtividade("");
                }
            });

            // start runs the task in the background, and JavaFX calls the success or failure
            // handler on the FX thread, so they can touch the labels directly.
            service.start();
        }

        // These lines run right after start, before the task finishes. With an empty identifier
        // both buttons stay hidden, and only the success handler later shows Próximo; with a
        // 32-character one both are visible at once.
        btn_proximo.setVisible(!"".equals(maquinaId));
        btn_sincronizar.setVisible(!"".equals(maquinaId));

        // Only the codes H, D and T set a label; any other value, null included, leaves the
        // label's default text.
        String tipo_ambiente = SO.getAtual().getAmbiente();
        if("H".equals(tipo_ambiente)) ambiente.setText("AMBIENTE: HOMOLOGAÇÃO");
        else if("D".equals(tipo_ambiente)) ambiente.setText("AMBIENTE: DESENVOLVIMENTO");
        else if("T".equals(tipo_ambiente)) ambiente.setText("AMBIENTE: TESTES");
    }

    /**
     * Método invocado por clique no botão Próximo.
     * Abre processo de associação do identificador de dispositivo
     *
     * @param event
     */
    @FXML
    public void exibirAssociar(ActionEvent event) {
        application.exibirAssociar();
    }

    /**
     * Método invocado por clique no botão Sincronizar certificados.
     * Abre a tela de confirmação
     *
     * @param event
     */
    @FXML
    public void sincronizarCertificados(ActionEvent event) {
        application.exibirConfirmacao();
    }

    /**
     * Método invocado por clique no botão Gerar relato.
     *
     * @param event
     */
    @FXML
    public void gerarRelato(ActionEvent event) {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Informe o local para salvar o arquivo");
        fileChooser.setInitialDirectory(new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()));
        fileChooser.setInitialFileName("Relato SerproID.zip");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Arquivo Zip", "*.zip"));

        File arqZip = fileChooser.showSaveDialog(application.getStage());

        if(arqZip != null) {
            // The chosen folder is checked up front so the user gets a specific message instead of
            // a generic write error.
            if(arqZip.getParentFile().canWrite()) {
                ArrayList<String> arqs = new ArrayList<String>();

                // The candidate logs are the application log in the temp directory and the driver
                // log path from SO. Windows adds the 64-bit self-test log, and adds the 32-bit one
                // only when the platform id is WINDOWS_32.
                arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-desktop.log");
                arqs.add(SO.getAtual().getLocalLogDriver());

                if(SO.isWindows()) {
                    arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-selftest64.log");

                    if(SO.getAtual().getId().equals("WINDOWS_32")) {
                        arqs.add(System.getProperty("java.io.tmpdir") + File.separator + "serproid-selftest32.log");
                    }
                }

                try {
                    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(arqZip));
                    byte[] buffer = new byte[65536];
                    int n;

                    for(String arq : arqs) {
                        File file = new File(arq);

                        // Missing paths and paths that are not regular files are skipped silently;
                        // each entry is named by the bare file name, so folder structure is
                        // dropped.
                        if(file.isFile()) {
                            zip.putNextEntry(new ZipEntry(file.getName()));

                            // Copies in 64 KiB chunks until read returns -1 at the end of the
                            // file.
                            FileInputStream fis = new FileInputStream(arq);
                            while ((n = fis.read(buffer)) > 0) zip.write(buffer, 0, n);

                            fis.close();
                        }
                    }

                    // putNextEntry closes the previous entry itself, so only the last entry needs
                    // closing here. If no log existed, finish throws because a zip needs at least
                    // one entry, and the catch reports the failure.
                    zip.closeEntry();
                    zip.finish();
                    zip.close();
                    // Clearing the message on success removes any earlier error text.
                    mensagem.setText("");
                }
                catch(IOException e) {
                    mensagem.setText("Ocorreu um erro, a geração do relato não foi concluída.");
                    log.error("Erro ao criar arquivo zip", e);
                }
            }
            else {
                mensagem.setText("O local escolhido não permite a criação do arquivo de relato, " +
                        "escolha outro local.");
            }
        }
    }
}
